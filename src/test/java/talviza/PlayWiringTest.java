package talviza;

import static org.junit.jupiter.api.Assertions.*;
import static talviza.GameHarness.count;
import static talviza.GameHarness.pixel;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Set;
import javax.sound.sampled.Clip;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import talviza.audio.SoundBank;
import talviza.scene.OpeningSequence;

/**
 * The parts of play that keys, the clock and the end of a game start, each driven through
 * GameWindow.render from a new game (day I, hour 2) in the outdoor start room.
 */
class PlayWiringTest {
    @BeforeAll
    static void load() throws Exception {
        GameHarness.startPlaying();
    }

    @BeforeEach
    void newGame() {
        GameHarness.newGame();
    }

    @AfterEach
    void putBack() {
        GameHarness.releaseAll();
        DebugOverlay.visible = DebugOverlay.active = false;
        Talviza.mapShown = false;
        // A failed test may leave a screen up that waits for keys.
        Talviza.messageActive = Talviza.mapLoading = false;
        ParchmentText.soundToPlay = -1;
    }

    private static int r(int rgb) {
        return rgb >> 16 & 0xFF;
    }

    private static int g(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    private static int b(int rgb) {
        return rgb & 0xFF;
    }

    @Test
    void aHeldDigitShowsItsCharacterAndAnArrowBringsThePlayerBack() {
        int playerRoom = Talviza.roomIndex;
        // Digit 1 is character 5 (slotOrder).
        GameHarness.press(KeyEvent.VK_1);
        GameHarness.frames(2);
        assertSame(Talviza.sprites[5], Talviza.focus);
        assertNotEquals(playerRoom, Talviza.roomIndex);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(2);
        assertSame(Talviza.sprites[0], Talviza.focus);
        assertEquals(playerRoom, Talviza.roomIndex);
        GameHarness.release(KeyEvent.VK_UP);
        GameHarness.release(KeyEvent.VK_1);
        // Digit 4 is character 7, who has no place yet on day I: the camera stays.
        GameHarness.press(KeyEvent.VK_4);
        GameHarness.frames(2);
        assertSame(Talviza.sprites[0], Talviza.focus);
    }

    /** Types the opening parchment again and returns the frames it takes; it then waits for Space. */
    private static int parchment(boolean ctrl) {
        ParchmentText.textData = ParchmentText.pageData1;
        ParchmentText.soundToPlay = 0;
        if (ctrl) {
            GameHarness.press(KeyEvent.VK_CONTROL);
        }
        int frames = GameHarness.framesUntil(() -> ParchmentText.soundToPlay == -1, 5000);
        if (ctrl) {
            assertEquals(Talviza.baseFrameDelay / 4, Talviza.frameDelay);
            GameHarness.release(KeyEvent.VK_CONTROL);
        }
        int step = Talviza.animTick;
        GameHarness.frames(3);
        assertTrue(Talviza.messageActive);
        assertEquals(step, Talviza.animTick, "play went on under the parchment");
        GameHarness.tap(KeyEvent.VK_SPACE, 1);
        GameHarness.framesUntil(() -> !Talviza.messageActive, 1000);
        return frames;
    }

    @Test
    void ctrlTypesTheParchmentFasterAndCtrlOrShiftSetThePaceOfPlay() {
        int plain = parchment(false);
        int fast = parchment(true);
        assertTrue(fast < plain, fast + " frames with Ctrl, " + plain + " without");
        GameHarness.press(KeyEvent.VK_CONTROL);
        GameHarness.frames(2);
        assertEquals(Talviza.ctrlDelay, Talviza.frameDelay);
        GameHarness.press(KeyEvent.VK_SHIFT);
        GameHarness.frames(2);
        assertEquals(Talviza.shiftDelay, Talviza.frameDelay);
        GameHarness.release(KeyEvent.VK_CONTROL);
        GameHarness.release(KeyEvent.VK_SHIFT);
        GameHarness.frames(2);
        assertEquals(Talviza.normalDelay, Talviza.frameDelay);
    }

    @Test
    void theOutdoorRoomRainsOnDayTwoPrimeAndSnowsOnDayThree() {
        assertTrue(GameState.isBlockingType(Talviza.roomIndex), "the start room is outdoors");
        // Rain drops are green and snow flakes purple over the grey placeholder room.
        java.util.function.IntPredicate rain = c -> g(c) - b(c) > 8 && g(c) - r(c) > 8;
        java.util.function.IntPredicate snow = c -> r(c) - g(c) > 8 && b(c) - g(c) > 8;
        assertEquals(0, count(rain));
        assertEquals(0, count(snow));
        GameHarness.hour(2, 1);
        assertTrue(count(rain) > 20, "rain drawn");
        assertNotNull(GameHarness.stream("/res/sound/lluvia.ogg"));
        GameHarness.hour(3, 2);
        assertEquals(0, count(rain));
        assertTrue(count(snow) > 20, "snow drawn");
        assertNotNull(GameHarness.stream("/res/sound/viento.ogg"));
    }

    @Test
    void footstepsSoundAsThePlayerWalks() {
        GameHarness.tap(KeyEvent.VK_LEFT, 2);
        SoundBank.stopSound(SoundBank.SOUND_STEP_1);
        SoundBank.stopSound(SoundBank.SOUND_STEP_2);
        int x = Talviza.sprites[0].posX;
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.frames(24);
        assertNotEquals(x, Talviza.sprites[0].posX, "the player walked");
        Set<Clip> steps = GameHarness.clipsPlaying();
        SoundBank.stopSound(SoundBank.SOUND_STEP_1);
        SoundBank.stopSound(SoundBank.SOUND_STEP_2);
        steps.removeAll(GameHarness.clipsPlaying());
        assertFalse(steps.isEmpty(), "no footstep clip was playing");
    }

    /** Puts the player and the companion in a dark room of the top floor at night and renders it. */
    private static BufferedImage darkRoom(boolean lamp) {
        StageTimer.step = StageTimer.handledStep = 0;
        SpriteObject.setActorState(Talviza.sprites[0], 34, 108, 24, 2);
        SpriteObject.setActorState(Talviza.sprites[1], 36, 108, 24, 2);
        if (lamp) {
            Talviza.sprites[1].objects |= 0x80;
        } else {
            Talviza.sprites[1].objects &= ~0x80;
        }
        GameHarness.frames(6);
        assertFalse(Talviza.roomChanged, "the room is dark");
        BufferedImage copy = new BufferedImage(320, 208, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(GameHarness.game.roomBuffer, 0, 0, null);
        return copy;
    }

    @Test
    void aDarkRoomAtNightShowsOnlyTheLampsLight() {
        BufferedImage dark = darkRoom(false);
        BufferedImage lamp = darkRoom(true);
        ActorState light = Talviza.spriteStates[54];
        assertTrue(light.active);
        int left = (light.screenX << 2) + light.pixelOffsetX;
        int top = light.screenY - 32 + light.pixelOffsetY;
        int lit = 0;
        // Rows 16 to 159 lie between the bands a script fades in.
        for (int y = 16; y < 160; y++) {
            for (int x = 0; x < 320; x++) {
                assertEquals(dark.getRGB(0, 16), dark.getRGB(x, y), "the dark room is not all dark");
                boolean inLight = x >= left && x < left + SpriteObject.lightWidth && y >= top && y < top + SpriteObject.lightHeight;
                if (!inLight) {
                    assertEquals(dark.getRGB(x, y), lamp.getRGB(x, y), "seen outside the light at " + x + "," + y);
                } else if (dark.getRGB(x, y) != lamp.getRGB(x, y)) {
                    lit++;
                }
            }
        }
        assertTrue(lit > 0, "nothing seen in the light");
    }

    @Test
    void enterOpensTheMapOfTheRoomsVisitedWithTheCompanionWhileHeHoldsIt() {
        GameHarness.tap(KeyEvent.VK_ENTER, 1);
        assertFalse(Talviza.mapShown, "a map opened without the map");
        Talviza.sprites[1].objects |= 65536;
        SpriteObject.setActorState(Talviza.sprites[0], 100, 100, 0, 1);
        SpriteObject.setActorState(Talviza.sprites[1], 102, 102, 0, 1);
        GameHarness.frames(6);
        GameHarness.tap(KeyEvent.VK_ENTER, 1);
        assertTrue(Talviza.mapShown);
        // Ground-floor rooms are 16-pixel cells from (16, 16) on the parchment; the visited one is
        // (6, 6).
        int parchment = pixel(40, 40);
        assertNotEquals(parchment, pixel(16 + 6 * 16, 18 + 6 * 16), "the visited room is not shown");
        assertEquals(parchment, pixel(16 + 2 * 16, 18 + 2 * 16));
        int step = Talviza.animTick;
        GameHarness.frames(4);
        assertEquals(step, Talviza.animTick, "play went on under the map");
        GameHarness.tap(KeyEvent.VK_ENTER, 1);
        assertFalse(Talviza.mapShown);
    }

    @Test
    void f2ShowsTheCameraTargetsDataAndLightsTheTopFloor() {
        java.util.function.IntPredicate white = c -> c == 0xFFFFFF;
        assertEquals(0, count(white));
        GameHarness.tap(KeyEvent.VK_F2, 1);
        assertTrue(count(white) > 100, "no text drawn");
        SpriteObject.setActorState(Talviza.sprites[0], 34, 108, 24, 2);
        GameHarness.frames(4);
        assertTrue(Talviza.roomChanged, "the dark room stays dark");
        GameHarness.tap(KeyEvent.VK_F2, 1);
        assertEquals(0, count(white));
    }

    @Test
    void energyBelowZeroEndsInThePercentageScreenAndSpaceStartsANewGameEachTime() {
        // The second time, the fade the first Space started must not cut the screen short.
        for (int game = 1; game <= 2; game++) {
            SpriteObject player = Talviza.sprites[0];
            // The abbot stands by the player, and a reminder takes the last of the energy.
            SpriteObject.setActorState(Talviza.sprites[3], player.posX + 2, player.posY, player.posZ, 2);
            Talviza.energyWidth = 1;
            HudRenderer.drawHealthBar(2);
            GameHarness.framesUntil(() -> Talviza.messageActive, 2000);
            assertTrue(Talviza.inGame);
            assertTrue(count(c -> c != 0) > 0, "no score lines");
            GameHarness.frames(4);
            assertTrue(Talviza.messageActive, "game " + game + ": the screen did not wait for Space");
            GameHarness.tap(KeyEvent.VK_SPACE, 2);
            GameHarness.framesUntil(() -> !Talviza.needsRestart, 100);
            assertFalse(Talviza.messageActive);
            assertFalse(Talviza.inGame);
            assertEquals(46, Talviza.energyWidth);
            assertEquals(1, StageTimer.stage);
            GameHarness.untilHourBegun();
        }
    }

    /** Day 7 night, with the final sequence started as the hour's actions start it, at the given step. */
    private static void finalSequenceAt(int step) {
        StageTimer.stage = 7;
        StageTimer.step = StageTimer.handledStep = 0;
        OpeningSequence.start();
        Talviza.sprites[6].speedX = step;
    }

    @Test
    void afterTheFireTheKeysLeadThePlayerSouthAndTheFinalSequenceRunsToItsEnd() {
        // Step 9 hands the player back to the keys at his goal 16, on the top floor.
        finalSequenceAt(9);
        SpriteObject player = Talviza.sprites[0];
        SpriteObject.setActorState(player, 30, 52, 24, 3);
        // The companion carries object 6, which opens the doors of the way down to the player.
        Talviza.sprites[1].objects |= 0x40;
        // Day II prime has removed character 9, whose night round would end the hour.
        talviza.scene.ScriptoriumScene.start();
        GameHarness.framesUntil(() -> Talviza.sprites[6].speedX == 11, 1000);
        GameHarness.press(KeyEvent.VK_UP);
        GameHarness.framesUntil(() -> Talviza.sprites[6].speedX == 12, 1000);
        GameHarness.release(KeyEvent.VK_UP);
        GameHarness.framesUntil(() -> Talviza.gameCompleted, 20000);
    }

    @Test
    void holdingObjectZeroWithoutObjectOneEndsTheGameWithTheTrapLine() {
        Talviza.sprites[0].objects |= 1;
        GameHarness.framesUntil(() -> Dialogue.speaking && (int) GameHarness.field(Dialogue.class, "line") == Dialogue.timeoutMessage, 2000);
        assertTrue(Talviza.inGame);
        GameHarness.framesUntil(() -> Talviza.messageActive, 5000);
        assertTrue(count(c -> c != 0) > 0, "no score lines");
    }

    @Test
    void theWinEndsInTheClosingParchmentTheLabyrinthTheIntroAndANewGame() {
        // The last step of the final sequence.
        finalSequenceAt(20);
        GameHarness.framesUntil(() -> ParchmentText.soundToPlay != -1, 2000);
        assertSame(ParchmentText.pageData2, ParchmentText.textData);
        GameHarness.tap(KeyEvent.VK_SPACE, 2);
        assertNotEquals(-1, ParchmentText.soundToPlay, "Space cut the closing parchment");
        GameHarness.framesUntil(() -> Talviza.messageActive, 5000);
        GameHarness.tap(KeyEvent.VK_SPACE, 2);
        assertTrue(Talviza.mapLoading, "no labyrinth screen");
        GameHarness.frames(200);
        GameHarness.tap(KeyEvent.VK_SPACE, 2);
        GameHarness.framesUntil(() -> !Talviza.mapLoading, 500);
        // The intro and the opening parchment run again, then the new game begins.
        assertSame(ParchmentText.pageData1, ParchmentText.textData);
        assertEquals(0, ParchmentText.soundToPlay);
        for (int i = 0; i < 3000 && (Talviza.needsRestart || ParchmentText.soundToPlay != -1 || Talviza.messageActive); i++) {
            GameHarness.tap(KeyEvent.VK_SPACE, 1);
        }
        assertFalse(Talviza.needsRestart);
        assertFalse(Talviza.inGame);
        assertEquals(1, StageTimer.stage);
    }
}
