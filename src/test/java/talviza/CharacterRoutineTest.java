package talviza;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Characters 5, 8 and 10, whose routines (GuardAi, MonkAi, AbbotAi) the game step sends them to. */
class CharacterRoutineTest {
    @BeforeAll
    static void load() throws Exception {
        GameHarness.startPlaying();
    }

    @BeforeEach
    void newGame() {
        GameHarness.newGame();
    }

    /** Steps character n once at the given hour, as the game step does, and returns its goal. */
    private static int goalAt(int n, int step) {
        StageTimer.step = step;
        Talviza.currentActor = Talviza.sprites[n];
        Talviza.currentState = Talviza.spriteStates[n];
        GameHarness.game.stepCharacter();
        Talviza.currentActor = Talviza.focus;
        return Talviza.sprites[n].startY;
    }

    @Test
    void charactersFiveEightAndTenGoToTheirCellAtNightAndToTheRefectoryAtSext() {
        StageTimer.stage = 2;
        for (int n : new int[] { 5, 8, 10 }) {
            assertEquals(3, goalAt(n, 0), "character " + n + " at night");
            assertEquals(1, goalAt(n, 3), "character " + n + " at sext");
        }
    }

    @Test
    void onDayFourPrimeCharacterFiveReportsAndTheAbbotMovesOn() {
        StageTimer.stage = 4;
        StageTimer.step = 1;
        SpriteObject.setActorState(Talviza.sprites[5], 141, 203, 0, 0);
        GameHarness.framesUntil(() -> Talviza.sprites[5].speedX == 2, 3000);
        // The report runs, and the abbot (character 3) waits for it.
        assertTrue(Dialogue.speaking);
        assertEquals(14, Talviza.sprites[3].speedX);
        GameHarness.framesUntil(() -> Talviza.sprites[3].speedX == 32, 3000);
        assertEquals(11, Talviza.sprites[3].startY);
        assertTrue(Dialogue.speaking);
    }
}
