package talviza;

import static org.junit.jupiter.api.Assertions.*;
import static talviza.GameHarness.at;
import static talviza.GameHarness.pixel;

import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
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
    static void keepTheUsersSaveAndStart() throws Exception {
        // MainMenu.saveDirectory: the folder that holds the classes folder (or the jar).
        save = new File(new File(Talviza.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(), "savedata.bin");
        usersSave = save.exists() ? Files.readAllBytes(save.toPath()) : null;
        Files.deleteIfExists(save.toPath());
        GameHarness.startPlaying();
    }

    @AfterAll
    static void putTheUsersSaveBack() throws Exception {
        Files.deleteIfExists(save.toPath());
        if (usersSave != null) {
            Files.write(save.toPath(), usersSave);
        }
    }

    @BeforeEach
    void newGame() {
        // The settings the menu changes, as a new run starts them.
        Talviza.classicControls = MainMenu.extrasEnabled = true;
        SoundBank.voicesEnabled = SoundBank.soundsEnabled = SoundBank.musicEnabled = true;
        SoundBank.soundMode = 0;
        GameHarness.newGame();
    }

    @AfterEach
    void leaveTheMenu() {
        GameHarness.releaseAll();
        if (Talviza.menuOpen) {
            GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        }
    }

    private static Object menu(String name) {
        return GameHarness.field(MainMenu.class, name);
    }

    /** Opens the menu if it is closed, moves the red bar to the row as a user does, and chooses it with Space. */
    static void choose(int row) {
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

    /** The HUD as shown: the 320x32 band below the play area. */
    private static int[] hud() {
        int[] hud = new int[320 * 32];
        for (int i = 0; i < hud.length; i++) {
            hud[i] = pixel(i % 320, 176 + i / 320);
        }
        return hud;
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
            assertEquals(0, GameHarness.count(c -> c == parchment), "the room is drawn again over the menu");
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
        GameHarness.tap(KeyEvent.VK_UP, 30);
        String saved = at(player) + " mode " + player.mode;
        choose(1);
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
        GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        GameHarness.tap(KeyEvent.VK_UP, 60);
        assertNotEquals(saved, at(player) + " mode " + player.mode);
        choose(2);
        GameHarness.tap(KeyEvent.VK_SPACE, 3);
        assertFalse(Talviza.menuOpen);
        assertFalse(Talviza.needsRestart || Talviza.loadRequested);
        assertEquals(saved, at(player) + " mode " + player.mode);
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
            MonkAiController.alertSounded = MonkAiController.paused = true;
            Talviza.playing = Talviza.sceneFlag = Talviza.eventFlag = Talviza.stateFlag = true;
            Talviza.sceneTicks = Talviza.stateValue = 77;
            MainMenu.activeSlot = 0;
            SaveState.saveGame();
            GameHarness.newGame();
            MonkAiController.alertSounded = MonkAiController.paused = false;
            Talviza.playing = Talviza.sceneFlag = Talviza.eventFlag = Talviza.stateFlag = false;
            Talviza.sceneTicks = Talviza.stateValue = 0;
            SpriteObject.loadGame();
            assertArrayEquals(new boolean[] {true, true, true, true, true, true}, new boolean[] {MonkAiController.alertSounded,
                    MonkAiController.paused, Talviza.playing, Talviza.sceneFlag, Talviza.eventFlag, Talviza.stateFlag});
            assertEquals(77, Talviza.sceneTicks);
            assertEquals(77, Talviza.stateValue);
            MainMenu.activeSlot = 1;
            SaveState.saveGame();
            assertArrayEquals(record(0), record(1));
        } finally {
            // Only a load sets these; a new game leaves them as they are.
            MonkAiController.alertSounded = MonkAiController.paused = false;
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

    @Test
    void aSaveFileShorterThanItsSlotRowIsReportedCorruptOnLoad() throws Exception {
        Files.write(save.toPath(), new byte[] {1, 2, 3});
        try {
            // Headless, the message box that reports the corrupt file throws.
            assertThrows(HeadlessException.class, () -> choose(2));
            assertNull(SaveState.saveBuffer);
        } finally {
            Files.delete(save.toPath());
        }
    }

    private static boolean anEffectStarts() throws InterruptedException {
        return !GameHarness.playAndStopAnEffect().isEmpty();
    }

    @Test
    void soundShowsTheThreeModesInTurnAndSilenceSilencesEffects() throws Exception {
        choose(3);
        assertEquals(1, SoundBank.soundMode);
        assertFalse(SoundBank.voicesEnabled);
        assertTrue(SoundBank.soundsEnabled);
        choose(3);
        assertEquals(2, SoundBank.soundMode);
        assertFalse(SoundBank.soundsEnabled);
        assertFalse(anEffectStarts(), "an effect plays in SILENCE");
        choose(3);
        assertEquals(0, SoundBank.soundMode);
        assertTrue(SoundBank.voicesEnabled && SoundBank.soundsEnabled);
        assertTrue(anEffectStarts());
    }

    private static Thread musicStream() {
        return GameHarness.stream("/res/sound/bgm/");
    }

    @Test
    void musicStopsTheTrackAndStartsItAgain() throws Exception {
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
    void controlMakesDownWalkDownTheScreenInDirectionalAndNotInClassic() throws Exception {
        SpriteObject player = Talviza.sprites[0];
        String start = at(player);
        choose(5);
        GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        assertFalse(Talviza.classicControls);
        // The first step in DIRECTIONAL drops the keys held, as it does after a click; the user presses again.
        GameHarness.tap(KeyEvent.VK_DOWN, 3);
        GameHarness.tap(KeyEvent.VK_DOWN, 40);
        assertNotEquals(start, at(player), "DIRECTIONAL walks down the screen");
        start = at(player);
        choose(5);
        GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
        assertTrue(Talviza.classicControls);
        GameHarness.tap(KeyEvent.VK_DOWN, 40);
        assertEquals(start, at(player), "CLASSIC walks with Up alone");
    }

    @Test
    void extrasSwitchesTheSideStepAroundAPillarEdge() throws Exception {
        SpriteObject player = Talviza.sprites[0];
        for (boolean extras : new boolean[] {false, true}) {
            if (extras) {
                GameHarness.newGame();
            }
            // A pillar ahead of the player from column 17 on, down to the row of his upper half.
            GameHarness.shapeRoom(player.posX, player.posY, (column, row) -> column >= 17 && row <= 14 ? 15 : 0);
            choose(7);
            GameHarness.tap(KeyEvent.VK_ESCAPE, 3);
            assertEquals(extras, MainMenu.extrasEnabled);
            GameHarness.tap(KeyEvent.VK_RIGHT, 8);
            GameHarness.tap(KeyEvent.VK_UP, 150);
            // Without extras the player stops at the pillar; with them he steps aside and passes it.
            assertEquals(extras ? "154,204,0" : "140,203,0", at(player));
        }
    }

    @Test
    void restartGivesDayOneAgainAtTheStart() throws Exception {
        SpriteObject player = Talviza.sprites[0];
        String start = at(player);
        StageTimer.stage = 3;
        StageTimer.step = 5;
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        GameHarness.tap(KeyEvent.VK_UP, 60);
        assertNotEquals(start, at(player));
        choose(8);
        assertFalse(Talviza.menuOpen || Talviza.needsRestart);
        assertEquals("day 1 hour 2 at " + start, "day " + StageTimer.stage + " hour " + StageTimer.step + " at " + at(player));
    }

    /** Run in a JVM of its own: EXIT, or with an argument the window's close, must end it with 0. */
    static final class Quit {
        public static void main(String[] args) throws Exception {
            GameHarness.startPlaying();
            GameHarness.newGame();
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
        // The two ways run side by side.
        Process[] processes = new Process[2];
        String[] ways = {"", "close"};
        for (int i = 0; i < 2; i++) {
            processes[i] = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-cp", System.getProperty("java.class.path"), Quit.class.getName(), ways[i]).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        }
        for (int i = 0; i < 2; i++) {
            assertTrue(processes[i].waitFor(60, TimeUnit.SECONDS), ways[i]);
            assertEquals(0, processes[i].exitValue(), ways[i]);
        }
    }
}
