package talviza;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.swing.JPanel;

/**
 * Test helper: loads the game headless the way Talviza.main does (loadAssets) and drives
 * GameWindow.render, which joins every part of play, on an off-screen picture.
 */
final class GameHarness {
    static Talviza game;
    static GameWindow window;
    static final BufferedImage screen = new BufferedImage(1296, 832, BufferedImage.TYPE_INT_RGB);
    private static final JPanel source = new JPanel();

    private GameHarness() {
    }

    /** Loads the assets for a language and builds a window object without showing it. */
    static void start(int language) throws Exception {
        Talviza.language = language;
        game = new Talviza();
        Talviza.instance = game;
        talviza.audio.MusicManager music = Talviza.music;
        game.loadAssets();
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

    static void press(int keyCode) {
        KeyInput.onKeyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    static void release(int keyCode) {
        KeyInput.onKeyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Holds a key for n frames, as a user holds it, then lets it go for one frame. */
    static void tap(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
        frames(1);
    }
}
