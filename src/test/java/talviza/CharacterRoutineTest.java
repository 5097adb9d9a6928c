package talviza;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import talviza.scene.FollowerController;
import talviza.scene.MonkAiController;

/** Characters 5, 8, 10 and 14, whose routines (GuardAi, MonkAi, AbbotAi, RoomEventHandler) the game step sends them to. */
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

    /** Whether the given dialogue line is being said. */
    private static boolean saying(int line) {
        return Dialogue.speaking && (int) GameHarness.field(Dialogue.class, "line") == line;
    }

    /** Puts the player two units west of character n, facing him. */
    private static void playerBeside(int n) {
        SpriteObject s = Talviza.sprites[n];
        SpriteObject.setActorState(Talviza.sprites[0], s.posX - 2, s.posY, s.posZ, 0);
    }

    @Test
    void onDayOneTerceCharacterFiveShowsTheLowerFloorAndTheHourEnds() {
        SpriteObject herbalist = Talviza.sprites[5];
        TriggerFlags.setFlag(TriggerFlags.flagSlot01);
        playerBeside(5);
        GameHarness.framesUntil(() -> saying(55), 500);
        for (int line : new int[] { 57, 58 }) {
            // A player who follows him is not led through room 13, where the abbot dismisses him.
            GameHarness.framesUntil(() -> {
                assertNotEquals(13, GameState.tileCodeAt(herbalist.posX >> 4, herbalist.posY >> 4, 0));
                return !Dialogue.speaking && herbalist.resumeGoal == herbalist.startY && herbalist.startY != 1000;
            }, 20000);
            playerBeside(5);
            GameHarness.framesUntil(() -> saying(line), 500);
        }
        GameHarness.framesUntil(() -> StageTimer.step == 3, 20000);
    }

    @Test
    void onDayOneNoneTheScriptoriumVisitThenCharacterFourteensTalkEndTheHour() {
        SpriteObject glazier = Talviza.sprites[14];
        StageTimer.step = 4;
        GameHarness.frames(400);
        assertEquals(7, glazier.startY);
        // Idle and unselected, character 6 plans no route: no failed routes pile up to send him
        // on a random detour once the visit calls him.
        assertEquals(0, Talviza.sprites[6].ammo);
        // The player waits in the scriptorium (room 72) for character 4, who brings character 6
        // (idle until then) to him.
        SpriteObject.setActorState(Talviza.sprites[0], 72, 42, 15, 0);
        GameHarness.framesUntil(() -> TriggerFlags.isSet(TriggerFlags.flagSlot03), 20000);
        GameHarness.framesUntil(() -> saying(63), 5000);
        GameHarness.framesUntil(() -> glazier.speedX == 4, 20000);
        playerBeside(14);
        GameHarness.framesUntil(() -> StageTimer.step == 5, 20000);
    }

    @Test
    void onDayTwoTerceTheAutopsyTalkEndsTheHour() {
        TriggerFlags.setFlag(TriggerFlags.flagSlot05);
        StageTimer.stage = 2;
        // Prime is over: its pause ends at the next step, and terce opens.
        StageTimer.step = StageTimer.handledStep = 1;
        StageTimer.paused = true;
        GameHarness.framesUntil(() -> saying(69), 2000);
        assertTrue(FollowerController.waiting);
        GameHarness.framesUntil(() -> StageTimer.step == 3, 20000);
    }

    @Test
    void onDayFourTerceTheStainsTalkAfterThePrimeReportEndsTheHour() {
        TriggerFlags.setFlag(TriggerFlags.flagSlot19);
        StageTimer.stage = 4;
        StageTimer.step = StageTimer.handledStep = 1;
        // Prime's report is over: it leaves character 5 in phase 2, and the pause ends the hour.
        Talviza.sprites[5].speedX = 2;
        StageTimer.paused = true;
        GameHarness.framesUntil(() -> saying(95), 2000);
        GameHarness.framesUntil(() -> StageTimer.step == 3, 20000);
        assertFalse(FollowerController.waiting);
    }

    @Test
    void onDayFourNoneObjectTwelveBroughtBeforeTheClothEndsTheHourOnceCharacterFiveGivesTheCloth() {
        GameHarness.hour(4, 4);
        // Object 12 goes to character 14 first: his talk ends, and without the cloth no timer.
        Talviza.sprites[0].objects |= 0x1000;
        GameHarness.framesUntil(() -> Talviza.sprites[14].speedX == 1, 20000);
        playerBeside(14);
        GameHarness.framesUntil(() -> saying(98), 500);
        GameHarness.framesUntil(() -> TriggerFlags.isSet(TriggerFlags.flagSlot21), 5000);
        assertEquals(0, StageTimer.timer);
        // Then the hot water (object 14 after the oven) to character 5 at the hospital.
        Talviza.sprites[0].objects |= 0x4000;
        TriggerFlags.setFlag(TriggerFlags.flagSlot24);
        SpriteObject herbalist = Talviza.sprites[5];
        GameHarness.framesUntil(() -> herbalist.posX == 87 && herbalist.posY == 183, 20000);
        playerBeside(5);
        GameHarness.framesUntil(() -> saying(107), 2000);
        GameHarness.framesUntil(() -> StageTimer.step == 5, 20000);
    }

    @Test
    void atPrimeAndVespersTheCharactersTheAbbotWaitsForReachTheChurchAndHeCallsThePlayer() {
        // Day 3 prime waits for characters 1, 2, 5, 8, 10, 13 and 14; day 1 vespers also for 4 and 9.
        for (int[] hour : new int[][] {{3, 1}, {1, 5}}) {
            GameHarness.newGame();
            StageTimer.stage = hour[0];
            StageTimer.step = StageTimer.handledStep = hour[1] - 1;
            StageTimer.paused = true;
            GameHarness.framesUntil(() -> StageTimer.step == hour[1], 1000);
            GameHarness.untilHourBegun();
            SpriteObject.setActorState(Talviza.sprites[0], 131, 71, 2, 0);
            GameHarness.framesUntil(() -> saying(Dialogue.defaultSummonLine), 20000);
        }
    }

    @Test
    void onDaySixTerceTheAbbotWalksThePlayerToTheRaisedPlacesByZoneTwentyFiveAndTheHourEnds() {
        StageTimer.stage = 6;
        StageTimer.step = StageTimer.handledStep = 1;
        StageTimer.paused = true;
        GameHarness.untilHourBegun();
        // The talk is over and he is at his goal 13, south of zone 25; the player carries the
        // objects that end the hour once flag 30 is set.
        SpriteObject abbot = Talviza.sprites[3];
        SpriteObject.setActorState(abbot, 129, 89, 2, 2);
        abbot.speedX = 16;
        Talviza.sprites[0].objects |= 0x120;
        // The player keeps within his sight (8 units) by stepping in behind him.
        int[][] behind = {{-3, 0}, {0, 3}, {3, 0}, {0, -3}};
        GameHarness.framesUntil(() -> {
            SpriteObject player = Talviza.sprites[0];
            if (MonkAiController.autoMove && Math.max(Math.abs(player.posX - abbot.posX), Math.abs(player.posY - abbot.posY)) > 6) {
                int[] d = behind[abbot.mode & 3];
                SpriteObject.setActorState(player, abbot.posX + d[0], abbot.posY + d[1], abbot.posZ, abbot.mode);
            }
            return saying(Dialogue.stage6TargetLine);
        }, 20000);
        GameHarness.framesUntil(() -> StageTimer.step == 3, 20000);
    }

    @Test
    void onDayFiveVespersCharacterTwoLeavesOnceThePlayerIsInTheChurchAndTheHourEnds() {
        StageTimer.stage = 5;
        StageTimer.step = StageTimer.handledStep = 4;
        StageTimer.paused = true;
        GameHarness.framesUntil(() -> Talviza.sprites[2].speedX == 7, 20000);
        SpriteObject.setActorState(Talviza.sprites[0], 132, 77, 0, 0);
        GameHarness.framesUntil(() -> saying(119), 2000);
        GameHarness.framesUntil(() -> !Talviza.sprites[2].selected, 20000);
        GameHarness.framesUntil(() -> saying(120), 20000);
        GameHarness.framesUntil(() -> StageTimer.step == 6, 40000);
    }
}
