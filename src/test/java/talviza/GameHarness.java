package talviza;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.IntBinaryOperator;
import java.util.function.IntPredicate;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.swing.JPanel;
import talviza.audio.SoundBank;

/**
 * Test helper: loads the game headless the way Talviza.main does (loadAssets) and drives
 * GameWindow.render, which joins every part of play, on an off-screen picture.
 */
final class GameHarness {
    static Talviza game;
    static GameWindow window;
    /** A window that holds the 320x208 picture once, with a margin around it: scale 1, as ResizeHandler sets it there. */
    static final BufferedImage screen = new BufferedImage(336, 224, BufferedImage.TYPE_INT_RGB);
    private static final JPanel source = new JPanel();
    private static final Set<Integer> held = new HashSet<>();
    private static byte[] shippedHeights;

    private GameHarness() {
    }

    /** Loads the assets for a language and builds a window object without showing it. */
    static void start(int language) throws Exception {
        Talviza.language = language;
        // What another test class left on the screen waits for keys that a new game does not send.
        Talviza.menuOpen = Talviza.messageActive = Talviza.mapLoading = Talviza.mapShown = false;
        game = new Talviza();
        Talviza.instance = game;
        talviza.audio.MusicManager music = Talviza.music;
        game.loadAssets();
        shippedHeights = null;
        // A later start in the same run keeps the first music player (the intro loads the music
        // once per run), and drops what the last game left running: it starts a new game.
        if (music != null) {
            Talviza.music = music;
        }
        ScreenWipeEffect.active = false;
        Talviza.needsRestart = true;
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        window = (GameWindow) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, GameWindow.class);
        Field gameField = GameWindow.class.getDeclaredField("game");
        gameField.setAccessible(true);
        gameField.set(window, game);
        window.width = screen.getWidth();
        window.height = screen.getHeight();
        Talviza.scale = 1;
        Talviza.frame = window;
    }

    /** Starts the game and passes the intro and the parchment with Space, up to the first frame of play. */
    static void startPlaying() throws Exception {
        start(1);
        for (int i = 0; i < 5000 && (Talviza.focus == null || ParchmentText.soundToPlay != -1); i++) {
            tap(KeyEvent.VK_SPACE, 1);
        }
        frames(2);
    }

    /**
     * Starts a new game (day I, hour 2) as the menu's RESTART does, puts back the room heights a
     * test shaped, and runs frames until play goes on.
     */
    static void newGame() {
        if (shippedHeights != null) {
            System.arraycopy(shippedHeights, 0, heights(), 0, shippedHeights.length);
            shippedHeights = null;
        }
        Talviza.needsRestart = true;
        framesUntil(() -> !Talviza.needsRestart, 1000);
        untilHourBegun();
    }

    /** Runs frames until the hour's actions have run and its spiral wipe, which holds play and Esc, is over. */
    static void untilHourBegun() {
        framesUntil(() -> StageTimer.handledStep == StageTimer.step, 100);
        framesUntil(() -> !ScreenWipeEffect.active, 1000);
    }

    /** Moves the clock on to the given day and hour as the end of an hour does, and waits out the wipe. */
    static void hour(int day, int step) {
        StageTimer.stage = day;
        StageTimer.step = step - 1;
        StageTimer.nextStep();
        untilHourBegun();
        frames(2);
    }

    /** Renders n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Graphics g = screen.getGraphics();
            window.render(g);
            g.dispose();
        }
    }

    /** Renders frames until the condition holds, at most max; returns how many it took. */
    static int framesUntil(java.util.function.BooleanSupplier condition, int max) {
        int n = 0;
        while (!condition.getAsBoolean()) {
            if (n++ == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            frames(1);
        }
        return n;
    }

    /** The colour shown at a point of the 320x208 game picture. */
    static int pixel(int x, int y) {
        return screen.getRGB((window.width - 320) / 2 + x, (window.height - 208) / 2 + y) & 0xFFFFFF;
    }

    /** Counts the points of the play area (320x176, above the HUD) whose colour passes the test. */
    static int count(IntPredicate colour) {
        int n = 0;
        for (int y = 0; y < 176; y++) {
            for (int x = 0; x < 320; x++) {
                if (colour.test(pixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A place as a test compares it: x, y, z. */
    static String at(SpriteObject s) {
        return s.posX + "," + s.posY + "," + s.posZ;
    }

    /** A private field: a static one of a class, or one of an object. */
    static Object field(Object owner, String name) {
        try {
            boolean isStatic = owner instanceof Class;
            Field field = (isStatic ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(isStatic ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The room heights the game reads (Talviza.altitudeData), 576 a room. */
    private static byte[] heights() {
        return (byte[]) field(game, "altitudeData");
    }

    /**
     * Gives each cell of the height block of the room at (x, y), margins included and in all its
     * variants, the height the function gives its column and row (0 to 23). The next newGame
     * puts the shipped heights back.
     */
    static void shapeRoom(int x, int y, IntBinaryOperator height) {
        byte[] heights = heights();
        if (shippedHeights == null) {
            shippedHeights = heights.clone();
        }
        for (int code = GameState.tileCodeAt(x / 16, y / 16, 0) % 150; (code + 1) * 576 <= heights.length; code += 150) {
            for (int cell = 0; cell < 576; cell++) {
                heights[code * 576 + cell] = (byte) height.applyAsInt(cell % 24, cell / 24);
            }
        }
    }

    /** The effect and voice clips playing on the sound device now. */
    static Set<Clip> clipsPlaying() {
        Set<Clip> clips = new HashSet<>();
        for (Line line : AudioSystem.getMixer(null).getSourceLines()) {
            if (line instanceof Clip && ((Clip) line).isRunning()) {
                clips.add((Clip) line);
            }
        }
        return clips;
    }

    /** Plays the effect of slot 1 as the game does, stops it, and returns the clips it had set running. */
    static Set<Clip> playAndStopAnEffect() throws InterruptedException {
        Set<Clip> before = clipsPlaying();
        Set<Clip> started = new HashSet<>();
        SoundBank.playSound(SoundBank.SOUND_STEP_1);
        // A clip counts as running once its device thread has begun.
        for (int i = 0; i < 1000 && started.isEmpty(); i++) {
            Thread.sleep(1);
            started = clipsPlaying();
            started.removeAll(before);
        }
        SoundBank.stopSound(SoundBank.SOUND_STEP_1);
        return started;
    }

    /** The threads that stream music and ambient loops now: each playing clip has one, named "Audio " and its file. */
    static Set<Thread> streams() {
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Audio ") && t.isAlive()) {
                threads.add(t);
            }
        }
        return threads;
    }

    /** The thread that streams a file whose path starts so, or null. */
    static Thread stream(String path) {
        for (Thread t : streams()) {
            if (t.getName().startsWith("Audio " + path)) {
                return t;
            }
        }
        return null;
    }

    static void press(int keyCode) {
        held.add(keyCode);
        KeyInput.onKeyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    static void release(int keyCode) {
        held.remove(keyCode);
        KeyInput.onKeyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Lets go of every key a test still holds. */
    static void releaseAll() {
        for (int key : held.toArray(new Integer[0])) {
            release(key);
        }
    }

    /** Holds a key for n frames, as a user holds it, then lets it go for one frame. */
    static void tap(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
        frames(1);
    }
}
