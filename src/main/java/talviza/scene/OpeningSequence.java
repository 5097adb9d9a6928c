/*
 * Plays a scripted sequence from stage 6 on, tied to actor 6. reset() restores the actor and
 * leaves it unselected, start() places and selects it at step 0, and update() then moves
 * currentActor.speedX forward one case at a time. Each case polls one condition, such as dialogue
 * being idle, a fade having ended, overlay animation ticks, the room code or actor 0's position.
 * Most cases then act once and advance, so the pace is set by dialogue, fades and animations. The
 * shared tick counts calls within step 5, and the last step sets gameCompleted and inGame.
 */
package talviza.scene;

import talviza.DoorManager;
import talviza.Talviza;
import talviza.SpriteObject;
import talviza.ActorState;
import talviza.AnimationOverlay;
import talviza.Dialogue;
import talviza.GameState;
import talviza.GrowableByteArray;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.audio.MusicManager;

/**
 * Scripted opening sequence. Talviza.currentActor.speedX is the step number: each case waits for its
 * condition, does its work once, then increments speedX, so the cases must stay in this order.
 * Steps past 20 fall into the default and do nothing.
 */
public final class OpeningSequence extends RoutineBase {

    /**
     * tick is zeroed by reset() and at the end of step 4, then counted up to 40 in step 5.
     */
    public static int tick;

    /**
     * Restores actor 6 to its defaults and attaches pathData as its path. The actor is left
     * unselected until start() runs.
     */
    public static void reset() {
        Talviza.sprites[6].posX          = 0;
        Talviza.sprites[6].posY          = 0;
        Talviza.sprites[6].posZ          = 0;
        Talviza.sprites[6].wantedObjects         = 0;
        Talviza.sprites[6].doorMask     = 0x1FFF;
        tick                     = 0;
        Talviza.sprites[6].height        = 5;
        Talviza.sprites[6].pathPoints    = pathData;
        Talviza.sprites[6].selected      = false;
    }

    public static void update(Talviza game) {
        // While on a detour or while the actor is unselected, no step advances, and an unselected actor
        // plans no route (mayPlanRoute).
        if (isOnDetour()) return;

        if (!Talviza.currentActor.selected) {
            Talviza.mayPlanRoute = false;
            return;
        }

        // Before stage 6 no step runs: the switch on StageTimer.step has only a default case, so
        // update returns with nothing changed.
        if (StageTimer.stage < 6) {
            switch (StageTimer.step) {
                default:
                    break;
            }
            return;
        }

        // Actors 0 and 1 are read and moved by several steps below.
        SpriteObject adso = Talviza.sprites[0];
        SpriteObject jorge = Talviza.sprites[1];

        switch (Talviza.currentActor.speedX) {
            case 0:
                Talviza.currentActor.startY = 3;
                // Goal 3 is rewritten on every call. The sequence starts only when the room's code
                // is 115, and on that one call it forces state 0x0F, enables the flag, speaks the
                // opening line, advances and starts the incidental track.
                if (GameState.toCode(Talviza.roomIndex) == 115) {
                    MonkAiController.forceState(0x0F);
                    GrowableByteArray.enableFlag();
                    Dialogue.sayNow(Dialogue.openingLine);
                    Talviza.currentActor.speedX++;
                    Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                }
                break;

            case 1:
                // On every step-1 call, FollowerController.finished follows actor 0's ammo: above
                // 10 it is set and actor 1 gets goal 0x03EE. This repeats until the opening line
                // ends and slot 0 is placed at (20, 105, 27).
                if (adso.ammo > 10) {
                    FollowerController.finished = true;
                    jorge.startY = 0x03EE;
                } else {
                    FollowerController.finished = false;
                }
                if (!Dialogue.speaking) {
                    SlotTable.setSlotPosition(0, 20, 105, 27);
                    Talviza.currentActor.speedX++;
                }
                break;

            case 2:
                // Step 2 waits for slot 0 to hold object bit 1 before queuing the follow line.
                // stepDone is cleared on every call, whether or not the step advanced.
                if (SlotTable.hasObjects(0, 1)) {
                    Dialogue.say(Dialogue.followLine);
                    Talviza.currentActor.speedX++;
                }
                Talviza.stepDone = false;
                break;
            // Until slot 0 has flag 2, this step only drives SlotTable.tick. The value is 1
            // while the dialog is busy and key 0x70 is not held, and 0xFF otherwise. When a skip
            // is requested, tick is left unchanged. The step advances only once the flag is
            // set and the dialog is idle.
            case 3:
                if (!SlotTable.hasObjects(0, 2)) {
                    if (!Talviza.gameCompleted) {
                        if ((Talviza.roomIndex != 0x70) && Dialogue.speaking) {
                            SlotTable.tick = 1;
                            break;
                        }
                        SlotTable.tick = 0xFF;
                        break;
                    } else {
                        break;
                    }
                }

                if (!Dialogue.speaking) {
                    Dialogue.say(Dialogue.waitLine);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 4:
                // tick is zeroed on the same call that advances, so step 5's first call makes it
                // 1.
                if (!Dialogue.speaking) {
                    tick = 0;
                    Talviza.currentActor.speedX++;
                    Dialogue.say(Dialogue.resumeLine);
                }
                Talviza.stepDone = false;
                break;

            case 5:
                // The work runs on exactly the 40th call of step 5. Because speedX advances on
                // that call, the test is never repeated.
                if (++tick == 40) {
                    Talviza.clearScreen();
                    Talviza.currentActor.startY = 1;
                    MonkAiController.autoMove = false;
                    SlotTable.removeObjects(0, 1);
                    SlotTable.drawSlots(adso.objects);
                    SlotTable.setSlotPosition(0, 0, 0, 0);
                    Talviza.currentActor.speedX++;
                    MonkAiController.clearTarget();
                    StageTimer.lampTicks = 0x1001;
                }
                break;
            case 6:
                // The key code 103, currentActor.resumeGoal 1 and adjacency must all hold on the same call.
                // Otherwise the step retries on the next call.
                if (GameState.toCode(Talviza.roomIndex) == 103) {
                    // The HUD is made visible on every call in room code 103, even while the other
                    // two conditions still fail.
                    Talviza.hud.visible = true;
                    if (Talviza.currentActor.resumeGoal == 1) {
                        if (Talviza.instance.isPlayerAdjacent()) {
                            FollowerController.finished = true;
                            jorge.startY = 0x03EE;
                            AnimationOverlay.loadAnimation(5, 160);
                            Talviza.currentActor.speedX++;
                        }
                    }
                }
                break;
            case 7:
                // Waits until getAnimTicks() reads 0 after animation 5 was loaded with 160 in step
                // 6.
                if (AnimationOverlay.getAnimTicks() == 0) {
                    Dialogue.sayNow(Dialogue.closingLine);
                    Talviza.currentActor.speedX++;
                }
                break;

            case 8:
                // While the closing line plays, each call on which actor 1 is at its target forces
                // state 0x03EE. The fade-in and the advance wait only for silence, not for actor
                // 1.
                if (spriteAtTarget(1)) {
                    MonkAiController.forceState(0x03EE);
                }
                if (!Dialogue.speaking) {
                    SpriteObject.startFadeIn(0x00F04000, 4);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 9:
                // Once the step-8 fade has ended, actor 1's route is cleared, automatic movement
                // is turned back on, the pending item is cleared, the fade-out and start line
                // begin and door 5 is held, all on one call.
                if (!SpriteObject.isFadeRunning()) {
                    MonkAiController.forceState(0x10);
                    Talviza.clearRoute(1);
                    ActorState.freeze();
                    MonkAiController.autoMove = true;
                    Talviza.pendingItem = -1;
                    SpriteObject.startFadeOut(0x00F04000, 4);
                    Dialogue.say(Dialogue.startLine);
                    Talviza.currentActor.speedX++;
                    DoorManager.holdDoor5Open();
                }
                break;
            case 10:
                // FollowerController.finished is cleared as soon as actor 0's x passes 0x14,
                // independently of the fade.
                if (adso.posX > 0x14) {
                    FollowerController.finished = false;
                }
                if (!SpriteObject.isFadeRunning()) {
                    SpriteObject.stopFade();
                    Talviza.currentActor.speedX++;
                }
                break;
            case 11:
                if (adso.posY > 0x38) {
                    SpriteObject.startFadeIn(0, 2);
                    Talviza.music.fadeOut(0.01);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 12:
                if (!SpriteObject.isFadeRunning()) {
                    SpriteObject.startFadeOut(0, 2);
                    // Both routes are cleared before actors 0 and 1 are placed side by side at x
                    // 0x48 and 0x46, each at y 0x24 and z 0x18.
                    Talviza.clearRoute(0);
                    Talviza.clearRoute(1);
                    SpriteObject.setActorState(adso, 0x48, 0x24, 0x18, 0);
                    SpriteObject.setActorState(jorge, 0x46, 0x24, 0x18, 0);
                    MonkAiController.forceState(0x11);
                    FollowerController.finished = false;
                    Talviza.currentActor.speedX++;
                    DoorManager.holdDoor5Open();
                    // A value of -1 sets every bit of triggerMask.
                    Talviza.triggerMask = -1;
                }
                break;
            case 13:
                // Steps 13 and 14 need actor 0 to pass x 0x5F first and then fall below 0x38, in
                // that order.
                if (Talviza.sprites[0].posX > 0x5F) {
                    Dialogue.say(Dialogue.riseLine);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 14:
                if (Talviza.sprites[0].posX < 0x38) {
                    Dialogue.say(Dialogue.dropLine);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 15:
                // Advances once actor 0's resumeGoal equals its startY.
                if (adso.startY == adso.resumeGoal) {
                    SpriteObject.startFadeIn(0, 1);
                    Dialogue.say(Dialogue.settleLine);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 16:
                if (!SpriteObject.isFadeRunning()) {
                    SpriteObject.startFadeOut(0, 2);
                    // Steps 16 to 19 alternate: when a fade ends, an animation is loaded with 600,
                    // and once getAnimTicks() drops below 200 a fade-in starts. Animation 6 is
                    // followed by animation 7.
                    AnimationOverlay.loadAnimation(6, 600);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 17:
                if (AnimationOverlay.getAnimTicks() < 200) {
                    SpriteObject.startFadeIn(0, 2);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 18:
                if (!SpriteObject.isFadeRunning()) {
                    SpriteObject.startFadeOut(0, 2);
                    AnimationOverlay.loadAnimation(7, 600);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 19:
                if (AnimationOverlay.getAnimTicks() < 200) {
                    SpriteObject.startFadeIn(0, 2);
                    Talviza.currentActor.speedX++;
                }
                break;
            case 20:
                if (!SpriteObject.isFadeRunning()) {
                    // This last step sets gameCompleted and inGame once the final fade has
                    // finished.
                    Talviza.gameCompleted = true;
                    Talviza.inGame = true;
                    Talviza.currentActor.speedX++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Places actor 6 at (20, 107, 24), the same values as the last row of pathData, selects
     * it and restarts its step counter at 0.
     */
    public static void start() {
        SpriteObject.setActorState(Talviza.sprites[6],
                20, 107, 24, 1);
        Talviza.sprites[6].selected = true;
        Talviza.sprites[6].speedX = 0;
    }

    // Path points for actor 6
    private static int[] pathData = new int[] {
            0,                  188   , 0x15  , 2,
            0,                  0x12  , 36    , 24,
            0,                  0x3D  , 51    , 15,
            1,                  20    , 107   , 24
    };
}
