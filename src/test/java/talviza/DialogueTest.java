package talviza;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What characters say: a line started by the game's own callers, its save, and the rules of say, sayNow and saySequence. */
class DialogueTest {
    @BeforeAll
    static void load() throws Exception {
        GameHarness.startPlaying();
    }

    /** The dialogue record as SaveState writes it. */
    private static byte[] record() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Dialogue.save(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The running line's index: the record starts with the flag, then the line. */
    private static int line() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record()));
            in.readBoolean();
            return in.readInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the dialogue steps until the running line changes or the flag drops. */
    private static void runLine() {
        int running = line();
        for (int i = 0; i < 1000 && Dialogue.speaking && line() == running; i++) {
            Dialogue.update();
        }
    }

    @Test
    void aTriggerZoneStartsItsLineWhichRunsToItsEnd() {
        GameHarness.newGame();
        // Zone table entry 21: (194, 164, 0), facing mode 0, range 3, on any day and hour.
        SpriteObject.setActorState(Talviza.sprites[0], 194, 164, 0, 0);
        GameHarness.framesUntil(() -> Dialogue.speaking && line() == Dialogue.PHRASE_ZONE21, 3000);
        // One character per game step, a step every other frame, then the strip scrolls empty.
        int frames = GameHarness.framesUntil(() -> !Dialogue.speaking, 3000);
        assertTrue(frames > 2 * EnglishTexts.dialogueLines[Dialogue.PHRASE_ZONE21].length(), "ended after " + frames + " frames");
    }

    @Test
    void aSaveMadeWhileALineRunsLoadsItBack() {
        GameHarness.newGame();
        Dialogue.sayNow(Dialogue.PHRASE_ZONE21);
        GameHarness.frames(30);
        SaveState.saveBuffer = null;
        MainMenu.activeSlot = 0;
        SaveState.saveGame();
        // Two frames hold one game step, and so do the two frames that load: each side moves the
        // line on by one step from the saved state.
        GameHarness.frames(2);
        byte[] afterSave = record();
        GameHarness.framesUntil(() -> !Dialogue.speaking, 3000);
        Talviza.loadRequested = true;
        Talviza.needsRestart = true;
        GameHarness.frames(2);
        assertTrue(Dialogue.speaking);
        assertArrayEquals(afterSave, record());
    }

    @Test
    void sayWaitsForTheRunningLineASequenceSpeaksInOrderAndSayNowCutsInDroppingTheQueue() {
        Talviza.language = 1;
        Dialogue.init();
        Dialogue.sayNow(Dialogue.PHRASE_ZONE21);
        assertFalse(Dialogue.say(Dialogue.PHRASE_ZONE22));
        assertEquals(Dialogue.PHRASE_ZONE21, line());
        runLine();
        assertFalse(Dialogue.speaking);
        Dialogue.saySequence(new int[] { Dialogue.PHRASE_ZONE22, Dialogue.PHRASE_ZONE23 });
        assertEquals(Dialogue.PHRASE_ZONE22, line());
        runLine();
        assertTrue(Dialogue.speaking, "busy between the lines of a sequence");
        assertEquals(Dialogue.PHRASE_ZONE23, line());
        Dialogue.saySequence(new int[] { Dialogue.PHRASE_ZONE22 });
        Dialogue.sayNow(Dialogue.PHRASE_ZONE21);
        assertEquals(Dialogue.PHRASE_ZONE21, line());
        runLine();
        assertFalse(Dialogue.speaking, "the queued line still runs");
        assertTrue(Dialogue.say(Dialogue.PHRASE_ZONE21));
    }
}
