package talviza;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.Clip;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import talviza.audio.SoundBank;
import talviza.scene.MonkAiController;

/**
 * The ten entries of the in-game menu, each chosen as a user does: Esc opens the menu during
 * play, the arrow keys move the red bar and Space chooses. The game saves next to its classes
 * folder, where a user's own save may lie: it is kept aside while these tests run and put back.
 * FULL SCREEN needs a shown window, which a headless test has not.
 */
class MainMenuTest {
    private static File save;
    private static byte[] usersSave;

    @BeforeAll
    static void keepTheUsersSave() throws Exception {
        // MainMenu.saveDirectory: the folder that holds the classes folder (or the jar).
        save = new File(new File(Talviza.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), "savedata.bin");
        usersSave = save.exists() ? Files.readAllBytes(save.toPath()) : null;
        Files.deleteIfExists(save.toPath());
    }

    @AfterAll
    static void putTheUsersSaveBack() throws Exception {
        Files.deleteIfExists(save.toPath());
        if (usersSave != null) {
            Files.write(save.toPath(), usersSave);
        }
    }

    @BeforeEach
    void newGame() throws Exception {
        if (GameHarness.game == null) {
            GameHarness.startPlaying();
        }
        // The settings the menu changes, as a new run starts them.
        Talviza.interactive = MainMenu.soundEnabled = true;
        SoundBank.effectsEnabled = SoundBank.soundsEnabled = SoundBank.musicEnabled = true;
        SoundBank.loadedCount = 0;
        newGameUntilPlay();
    }

    @AfterEach
    void leaveTheMenu() {
        GameHarness.release(KeyEvent.VK_UP);
        GameHarness.release(KeyEvent.VK_DOWN);
        if (Talviza.menuOpen) {
            GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        }
    }

    /** Starts a new game and runs frames until it is set up and the hour's wipe, during which Esc is not read, is over. */
    static void newGameUntilPlay() {
        Talviza.needsRestart = true;
        for (int i = 0; i < 1000 && (Talviza.needsRestart || ScreenWipeEffect.active); i++) {
            GameHarness.frames(1);
        }
        assertFalse(Talviza.needsRestart || ScreenWipeEffect.active);
    }

    private static Object menu(String name) throws Exception {
        Field field = MainMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Opens the menu if it is closed, moves the red bar to the row as a user does, and chooses it with Space. */
    static void choose(int row) throws Exception {
        if (!Talviza.menuOpen) {
            GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
            assertTrue(Talviza.menuOpen, "Esc opens the menu");
        }
        for (int i = 0; i < 10 && (int) menu("selectedIndex") != row; i++) {
            GameHarness.tap((int) menu("selectedIndex") > row ? KeyEvent.VK_UP : KeyEvent.VK_DOWN, 3);
        }
        assertEquals(row, (int) menu("selectedIndex"));
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
    }

    /** Holds Up for n frames: in CLASSIC the player walks ahead. */
    private static void walk(int frames) {
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(frames);
        GameHarness.release(KeyEvent.VK_UP);
    }

    private static int pixel(int x, int y) {
        return ((BufferedImage) GameHarness.game.roomBuffer).getRGB(x, y);
    }

    private static int[] hud() {
        return ((BufferedImage) GameHarness.game.roomBuffer).getRGB(0, 176, 320, 32, null, 0, 320);
    }

    private static int pixelsOf(int colour) {
        int n = 0;
        for (int rgb : ((BufferedImage) GameHarness.game.roomBuffer).getRGB(0, 0, 320, 176, null, 0, 320)) {
            n += rgb == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    void escOpensTheMenuAndEscOrContinueReturnToPlayWithTheHudIntact() throws Exception {
        // The HUD is drawn in over the first frames of a game.
        GameHarness.frames(20);
        int[] hud = hud();
        int room = pixel(160, 20);
        for (int close : new int[] {KeyEvent.VK_ESCAPE, KeyEvent.VK_SPACE}) {
            GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
            assertTrue(Talviza.menuOpen);
            int parchment = pixel(160, 20);
            assertNotEquals(room, parchment);
            // Space chooses CONTINUE, the first row, where the bar stands.
            GameHarness.tap(close, 3);
            GameHarness.frames(2);
            assertFalse(Talviza.menuOpen);
            assertEquals(0, pixelsOf(parchment), "the room is drawn again over the menu");
            assertSame(HudRenderer.fontImage, HudRenderer.activeFont);
            assertArrayEquals(hud, hud());
        }
    }

    @Test
    void saveInSlotOneWritesTheFileAndItsRowThenShowsTheDayAndHour() throws Exception {
        Files.deleteIfExists(save.toPath());
        choose(1);
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
        byte[] file = Files.readAllBytes(save.toPath());
        int record = SaveState.saveBuffer.length / 7;
        assertEquals(7 * record + 7, file.length);
        // Day 1 in the high nibble, hour 2 in the low one.
        assertEquals(0x12, file[7 * record]);
        choose(1);
        String[] rows = (String[]) menu("slotLabels");
        assertEquals("DAY 1  TERCE ", rows[0]);
        assertEquals("EMPTY", rows[1]);
    }

    @Test
    void loadSlotOnePutsThePlayerBackWhereHeSaved() throws Exception {
        SpriteObject player = Talviza.sprites[0];
        // Away from where a new game puts him, so that a restart without the load fails.
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        walk(30);
        int x = player.posX;
        int y = player.posY;
        int mode = player.mode;
        choose(1);
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
        GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        walk(60);
        assertNotEquals(x + "," + y, player.posX + "," + player.posY);
        choose(2);
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
        assertFalse(Talviza.menuOpen);
        assertFalse(Talviza.needsRestart || Talviza.loadRequested);
        assertEquals(x + "," + y + " mode " + mode, player.posX + "," + player.posY + " mode " + player.mode);
    }

    private static byte[] record(int slot) {
        int length = SaveState.saveBuffer.length / 7;
        return Arrays.copyOfRange(SaveState.saveBuffer, slot * length, (slot + 1) * length);
    }

    /**
     * A record read back and written again is the same record, also after a new game in between;
     * the fields the reader once read under other names than the writer wrote come back as saved.
     */
    @Test
    void aRecordIsReadBackIntoTheFieldsItWasWrittenFrom() {
        try {
            for (boolean saved : new boolean[] {true, false}) {
                MonkAiController.alertSounded = MonkAiController.paused = saved;
                Talviza.playing = Talviza.sceneFlag = Talviza.eventFlag = Talviza.stateFlag = saved;
                Talviza.sceneTicks = Talviza.stateValue = saved ? 77 : 5;
                MainMenu.activeSlot = 0;
                SaveState.saveGame();
                newGameUntilPlay();
                MonkAiController.alertSounded = MonkAiController.paused = !saved;
                Talviza.playing = Talviza.sceneFlag = Talviza.eventFlag = Talviza.stateFlag = !saved;
                Talviza.sceneTicks = Talviza.stateValue = 0;
                SpriteObject.loadGame();
                boolean[] flags = {MonkAiController.alertSounded, MonkAiController.paused, Talviza.playing, Talviza.sceneFlag, Talviza.eventFlag, Talviza.stateFlag};
                for (boolean flag : flags) {
                    assertEquals(saved, flag);
                }
                assertEquals(saved ? 77 : 5, Talviza.sceneTicks);
                assertEquals(saved ? 77 : 5, Talviza.stateValue);
                MainMenu.activeSlot = 1;
                SaveState.saveGame();
                assertArrayEquals(record(0), record(1));
            }
        } finally {
            // Only a load sets these; a new game leaves them as they are.
            Talviza.playing = Talviza.sceneFlag = Talviza.eventFlag = Talviza.stateFlag = false;
            Talviza.sceneTicks = Talviza.stateValue = 0;
        }
    }

    @Test
    void anEmptySlotGoesBackToTheMenuOnLoad() throws Exception {
        choose(2);
        // The tests never save in the last slot.
        GameHarness.tap(KeyEvent.VK_UP, 3);
        assertEquals("EMPTY", ((String[]) menu("slotLabels"))[6]);
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
        assertTrue(Talviza.menuOpen);
        assertFalse(Talviza.needsRestart || Talviza.loadRequested);
        assertEquals(0, (int) menu("menuState"));
        assertEquals(2, (int) menu("selectedIndex"));
    }


    private static boolean anEffectStarts() throws InterruptedException {
        Set<Clip> before = GameHarness.clipsPlaying();
        SoundBank.playSound(SoundBank.SOUND_SLOT_1);
        Set<Clip> started = new HashSet<>();
        for (int i = 0; i < 500 && started.isEmpty(); i++) {
            Thread.sleep(1);
            started = GameHarness.clipsPlaying();
            started.removeAll(before);
        }
        SoundBank.stopSound(SoundBank.SOUND_SLOT_1);
        return !started.isEmpty();
    }

    @Test
    void soundShowsTheThreeModesInTurnAndSilenceSilencesEffects() throws Exception {
        choose(3);
        assertEquals(1, SoundBank.loadedCount);
        assertFalse(SoundBank.effectsEnabled);
        assertTrue(SoundBank.soundsEnabled);
        choose(3);
        assertEquals(2, SoundBank.loadedCount);
        assertFalse(SoundBank.soundsEnabled);
        assertFalse(anEffectStarts(), "an effect plays in SILENCE");
        choose(3);
        assertEquals(0, SoundBank.loadedCount);
        assertTrue(SoundBank.effectsEnabled && SoundBank.soundsEnabled);
        assertTrue(anEffectStarts());
    }

    private static Thread musicStream() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Audio /res/sound/bgm/") && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    @Test
    void musicStopsAndStartsAgain() throws Exception {
        try {
            Talviza.music.resumeCurrent();
            Thread playing = musicStream();
            assertNotNull(playing);
            choose(4);
            assertFalse(SoundBank.musicEnabled);
            playing.join(5000);
            assertNull(musicStream());
            choose(4);
            assertTrue(SoundBank.musicEnabled);
            assertNotNull(musicStream());
        } finally {
            Talviza.music.stop();
        }
    }

    @Test
    void controlSwitchesDownBetweenNothingAndAWalk() throws Exception {
        SpriteObject player = Talviza.sprites[0];
        int x = player.posX;
        int y = player.posY;
        choose(5);
        GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        assertFalse(Talviza.interactive);
        // The first step in DIRECTIONAL drops the keys held, as it does after a click; the user presses again.
        GameHarness.tap(KeyEvent.VK_DOWN, 3);
        GameHarness.press(KeyEvent.VK_DOWN);
        GameHarness.frames(40);
        GameHarness.release(KeyEvent.VK_DOWN);
        assertNotEquals(x + "," + y, player.posX + "," + player.posY, "DIRECTIONAL walks down the screen");
        x = player.posX;
        y = player.posY;
        choose(5);
        GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        assertTrue(Talviza.interactive);
        GameHarness.press(KeyEvent.VK_DOWN);
        GameHarness.frames(40);
        GameHarness.release(KeyEvent.VK_DOWN);
        assertEquals(x + "," + y, player.posX + "," + player.posY, "CLASSIC walks with Up alone");
    }

    @Test
    void extrasSwitchesTheSideStepAroundAPillarEdge() throws Exception {
        Field field = Talviza.class.getDeclaredField("altitudeData");
        field.setAccessible(true);
        byte[] heights = (byte[]) field.get(GameHarness.game);
        byte[] kept = heights.clone();
        SpriteObject player = Talviza.sprites[0];
        // A pillar ahead of the player from column 17 on, down to the row of his upper half.
        for (int variant = GameState.tileCodeAt(player.posX / 16, player.posY / 16, 0) % 150; (variant + 1) * 576 <= heights.length; variant += 150) {
            for (int cell = 0; cell < 576; cell++) {
                heights[variant * 576 + cell] = (byte) (cell % 24 >= 17 && cell / 24 <= 14 ? 15 : 0);
            }
        }
        try {
            for (boolean extras : new boolean[] {false, true}) {
                newGameUntilPlay();
                choose(7);
                GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
                assertEquals(extras, MainMenu.soundEnabled);
                GameHarness.tap(KeyEvent.VK_RIGHT, 8);
                walk(150);
                // Without extras the player stops at the pillar; with them he steps aside and passes it.
                assertEquals(extras ? "154,204" : "140,203", player.posX + "," + player.posY);
            }
        } finally {
            System.arraycopy(kept, 0, heights, 0, heights.length);
        }
    }

    @Test
    void restartGivesDayOneAgainAtTheStart() throws Exception {
        SpriteObject player = Talviza.sprites[0];
        int x = player.posX;
        int y = player.posY;
        StageTimer.stage = 3;
        StageTimer.step = 5;
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        walk(60);
        assertNotEquals(x + "," + y, player.posX + "," + player.posY);
        choose(8);
        assertFalse(Talviza.menuOpen || Talviza.needsRestart);
        assertEquals("day 1 hour 2 at " + x + "," + y, "day " + StageTimer.stage + " hour " + StageTimer.step + " at " + player.posX + "," + player.posY);
    }

    /** Run in a JVM of its own: EXIT, or with an argument the window's close, must end it with 0. */
    static final class Quit {
        public static void main(String[] args) throws Exception {
            GameHarness.startPlaying();
            newGameUntilPlay();
            if (args[0].isEmpty()) {
                choose(9);
            } else {
                new ClosingHandler(GameHarness.window).windowClosing(new WindowEvent(GameHarness.window, WindowEvent.WINDOW_CLOSING));
            }
            System.exit(3);
        }
    }

    @Test
    void exitAndClosingTheWindowEndTheProcessWithZero() throws Exception {
        for (String how : new String[] {"", "close"}) {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-cp", System.getProperty("java.class.path"), Quit.class.getName(), how).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, process.exitValue(), how);
        }
    }
}
