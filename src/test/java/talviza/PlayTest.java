package talviza;

import static org.junit.jupiter.api.Assertions.*;
import static talviza.GameHarness.at;
import static talviza.GameHarness.pixel;

import java.awt.event.KeyEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of play, each through GameWindow.render from a new game (day I, hour 2). The shipped
 * ground floor is flat but for its stairs and a few raised places, so a test that needs a step of
 * its own shapes the heights of the room it uses; the next new game puts them back.
 */
class PlayTest {
    @BeforeAll
    static void load() throws Exception {
        GameHarness.startPlaying();
    }

    @BeforeEach
    void newGame() {
        GameHarness.newGame();
    }

    @AfterEach
    void letGo() {
        GameHarness.releaseAll();
    }

    @Test
    void upWalksThePlayerOnUpAStepOfOneAndAStepOfTwoStopsHim() {
        SpriteObject player = Talviza.sprites[0];
        // Columns from 17 (x 141) one unit up, from 20 (x 144) three units up.
        GameHarness.shapeRoom(player.posX, player.posY, (column, row) -> column >= 20 ? 3 : column >= 17 ? 1 : 0);
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        assertEquals(0, player.mode);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(120);
        assertEquals("143,203,1", at(player));
    }

    @Test
    void theCompanionKeepsUpBehindThePlayerAsHeWalksAway() {
        SpriteObject player = Talviza.sprites[0];
        SpriteObject companion = Talviza.sprites[1];
        // North out of the cell, the way through the rooms.
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(360);
        assertTrue(player.posY <= 160, at(player));
        int gap = companion.posY - player.posY;
        assertTrue(gap > 0 && gap <= 4 && Math.abs(companion.posX - player.posX) <= 2, at(player) + " / " + at(companion));
    }

    @Test
    void aCharacterOfTheDaysScheduleReachesTheHoursGoal() {
        // At hour 2 actor 11 makes his round of posts, the first at (166, 161). A new game does
        // not reset his place in the round (startY), so the round is put back at that post.
        SpriteObject porter = Talviza.sprites[11];
        porter.startY = 0;
        GameHarness.framesUntil(() -> porter.resumeGoal == 0, 1000);
        assertEquals("166,161,0", at(porter));
    }

    @Test
    void aCharacterUpstairsTakesTheStairsDownToHisGoalOnTheGroundFloor() {
        // On day II at sext character 4 goes to the refectory, (39, 65) on the ground floor. He
        // is put on the first floor (z 15) at the head of the stairs down, west of the abbey.
        SpriteObject monk = Talviza.sprites[4];
        SpriteObject.setActorState(monk, 20, 100, 15, 0);
        StageTimer.stage = 2;
        StageTimer.step = 3;
        GameHarness.framesUntil(() -> monk.startY == 1 && monk.resumeGoal == 1, 2000);
        assertEquals("39,65,0", at(monk));
    }

    @Test
    void theOuterWallStopsThePlayer() {
        // West of the player's cell (block 8, 12) there is no room.
        SpriteObject player = Talviza.sprites[0];
        SpriteObject.setActorState(player, 137, 203, 0, 2);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(200);
        assertEquals("129,203,0", at(player));
    }

    @Test
    void westOfBlockFourElevenThePlayerStepsOutOfTheAbbeyOnlySoFarThatHeAndAFollowerWalkBack() {
        // Room type 121's west margin is open for the hospital; at (4, 11) it opens onto the void (3, 11).
        SpriteObject player = Talviza.sprites[0];
        SpriteObject.setActorState(player, 70, 184, 0, 2);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(200);
        assertEquals("63,184,0", at(player));
        GameHarness.release(KeyEvent.VK_UP);
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.framesUntil(() -> player.posX >= 72, 200);
        // Character 8, who follows the player at the start, plans his way out of the void too.
        SpriteObject follower = Talviza.sprites[8];
        SpriteObject.setActorState(follower, 63, 185, 0, 2);
        GameHarness.framesUntil(() -> follower.posX >= 64, 200);
    }

    @Test
    void anObjectTwoStepsAheadGoesIntoItsHudBox() {
        SpriteObject player = Talviza.sprites[0];
        assertEquals(0, pixel(159, 196));
        // Object 10, which the player wants, put down two steps ahead of him.
        SlotTable.setSlotPosition(10, player.posX + 2 * Talviza.directionSteps[player.mode << 1],
                player.posY + 2 * Talviza.directionSteps[(player.mode << 1) + 1], player.posZ);
        GameHarness.frames(4);
        assertTrue(SlotTable.hasObjects(0, 1 << 10));
        assertNotEquals(0, pixel(159, 196));
    }

    @Test
    void aDoorStaysShutForThePlayerWithoutItsKeyAndOpensWhenHeCarriesIt() {
        // Door 2 at (94, 136) takes key bit 4, which holding object 8 gives.
        SpriteObject door = DoorManager.doors[2];
        SpriteObject.setActorState(Talviza.sprites[0], 94, 138, 0, 1);
        GameHarness.frames(6);
        assertFalse(door.open);
        assertEquals(1, door.mode);
        Talviza.sprites[0].objects |= 1 << 8;
        GameHarness.frames(6);
        assertTrue(door.open);
        assertEquals(2, door.mode);
    }

    @Test
    void theHourChangesAndItsNameScrollsIntoTheHud() {
        // The sixth letter cell of the hour name: a letter in TERCE, a blank in SEXT.
        GameHarness.framesUntil(() -> HudRenderer.scrollTimer == 0, 100);
        int letter = pixel(48, 200);
        StageTimer.timer = 2;
        GameHarness.framesUntil(() -> StageTimer.step == 3, 3000);
        assertEquals(1, StageTimer.stage);
        GameHarness.framesUntil(() -> HudRenderer.scrollTimer == 0, 100);
        assertNotEquals(letter, pixel(48, 200));
    }

    @Test
    void theEnergyBarShrinksWhileThePlayerIsOutOfHisCellAtNight() {
        // Actor 3 starts on a raised place at height 2; the player is put outside his cell (the
        // room of actor 3's start) at hour 5, and the hour runs out.
        SpriteObject.setActorState(Talviza.sprites[0], 165, 45, 0, 1);
        StageTimer.step = 5;
        StageTimer.timer = 2;
        assertEquals(0x900000, pixel(309, 195));
        GameHarness.framesUntil(() -> Talviza.energyWidth != 46, 4000);
        assertEquals(6, StageTimer.step);
        assertEquals(43, Talviza.energyWidth);
        assertEquals(0x500000, pixel(309, 195));
    }

    @Test
    void theRaisedPlaceBeforeTheLibraryDoorLetsThePlayerDownNorthBesideTheDoor() {
        // Zone 5's place, x 93-97, y 39-43 on the first floor: the shut door holds column 95 and
        // the librarian at his desk the west step, so its north step must also take column 94.
        SpriteObject player = Talviza.sprites[0];
        SpriteObject.setActorState(player, 94, 41, 17, 1);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(80);
        assertTrue(player.posY <= 37, at(player));
        assertEquals(15, player.posZ);
    }

    @Test
    void theCompanionFollowsThePlayerUpTheStairsFromTheGroundFloorIntoTheScriptorium() {
        // Trigger 0x10000 sends the companion to the way up of block (6, 2); its stairs must
        // land him in the scriptorium's block (5, 2), which the library door walls off from (6, 2).
        SpriteObject player = Talviza.sprites[0];
        SpriteObject companion = Talviza.sprites[1];
        SpriteObject.setActorState(player, 118, 45, 0, 2);
        SpriteObject.setActorState(companion, 124, 60, 0, 2);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.framesUntil(() -> player.posX <= 80, 600);
        GameHarness.release(KeyEvent.VK_UP);
        assertEquals(15, player.posZ);
        GameHarness.framesUntil(() -> companion.posZ == 15 && Math.abs(companion.posX - player.posX) <= 2, 1000);
    }

    @Test
    void theCompanionClimbsOntoTheChurchFromTheSouthWestToHisSpotAtPrime() {
        // A walker who turns on a step may then climb only the way he stepped on, so no 2 by 2
        // patch of a step may stand where he can step on and turn to climb sideways.
        GameHarness.hour(3, 1);
        SpriteObject companion = Talviza.sprites[1];
        SpriteObject.setActorState(Talviza.sprites[0], 131, 71, 2, 0);
        SpriteObject.setActorState(companion, 128, 79, 0, 1);
        GameHarness.framesUntil(() -> at(companion).equals("131,73,2"), 1000);
    }

    @Test
    void afterDayFourTerceTheCompanionLeavesTheHospitalWestForTheRefectoryAtSext() {
        // Day 4 terce leaves him at (85, 187) in block (5, 11), which then takes room type 121,
        // the type of block (4, 11) west of it; the hospital doors keep him from going north or
        // east, so that room must let him out west.
        GameState.setSecondarySetting(3);
        GameHarness.hour(4, 3);
        SpriteObject companion = Talviza.sprites[1];
        SpriteObject.setActorState(companion, 85, 187, 0, 1);
        GameHarness.framesUntil(() -> at(companion).equals("37,79,0"), 2000);
    }

    @Test
    void aTriggerZoneFiresOnceWhileThePlayerStaysInItAndAgainWhenHeComesBack() {
        // Zone 30 at (88, 96), facing 1, puts the companion at (90, 95). A zone fires only while
        // no one speaks, and a step outside all zones first frees the latch the last game left.
        SpriteObject companion = Talviza.sprites[1];
        GameHarness.frames(2);
        SpriteObject.setActorState(Talviza.sprites[0], 88, 96, 0, 1);
        GameHarness.framesUntil(() -> at(companion).equals("90,95,0"), 2000);
        SpriteObject.setActorState(companion, 60, 96, 0, 0);
        for (int f = 0; f < 600; f++) {
            GameHarness.frames(1);
            assertNotEquals("90,95,0", at(companion));
        }
        GameHarness.tap(KeyEvent.VK_LEFT, 8);
        GameHarness.frames(8);
        assertEquals(2, Talviza.sprites[0].mode);
        GameHarness.tap(KeyEvent.VK_RIGHT, 8);
        GameHarness.frames(8);
        assertEquals(1, Talviza.sprites[0].mode);
        GameHarness.framesUntil(() -> at(companion).equals("90,95,0"), 2000);
    }

    @Test
    void theBellTalkLeavesThePairTheKeyOfDoor4() {
        // Day II, hour 4: actor 14 at his post 9 with the player next to him starts the talk, and
        // its end gives the player and the companion key bit 0x10.
        StageTimer.stage = 2;
        StageTimer.step = 4;
        SpriteObject.setActorState(Talviza.sprites[14], 79, 69, 15, 2);
        SpriteObject.setActorState(Talviza.sprites[0], 77, 69, 15, 0);
        GameHarness.framesUntil(() -> TriggerFlags.isSet(TriggerFlags.flagSlot14), 4000);
        GameHarness.frames(20);
        assertEquals(0x10, Talviza.sprites[0].doorMask & 0x10);
        assertEquals(0x10, Talviza.sprites[1].doorMask & 0x10);
        SpriteObject.setActorState(Talviza.sprites[0], 128, 42, 0, 1);
        GameHarness.frames(6);
        assertTrue(DoorManager.doors[4].open);
    }
}
