/*
 * Drives actor 2 through a schedule keyed on StageTimer.step and StageTimer.stage. reset() writes
 * sprites[2] directly, while update() and its helpers work on Talviza.currentActor: each case
 * writes a goal into startY, and several sub-steps advance only when resumeGoal comes back equal
 * to that goal. resetIfInterrupted, handleIdle and isPlayerReady all rewrite the same
 * currentActor.speedX and startY, so the order in which update calls them decides the sub-step
 * reached on each call. waitTicks carries a count across calls in step 5. A speedX of 11 on
 * sprites[3], written by sub-step 12, stops all step logic.
 */
package talviza.scene;

import talviza.DoorManager;
import talviza.Talviza;
import talviza.Dialogue;
import talviza.GameState;
import talviza.KeyInput;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TargetSelector;

/**
 * Per-step behaviour tied to actor 2, whose defaults and path are set by reset(). Inside step 5,
 * Talviza.currentActor.speedX serves as the sub-step.
 */
public final class GuardBehavior extends RoutineBase {

    /**
     * tick is only zeroed, by reset(). waitTicks is zeroed on entering sub-step 3 of step 5 and
     * then counts the ready calls made there.
     */
    public static int tick, waitTicks;

    /**
     * Restores actor 2's position to (0x26, 0x26, 0xF), gives it object bit 0x40 and marks the
     * same bit as wanted, sets door mask 0x1FFF, clears coins and attaches pathData. speedX and
     * startY are not touched, so the sub-step in effect before a reset is kept.
     */
    public static void reset() {
        Talviza.sprites[2].posX          = 0x26;
        Talviza.sprites[2].posY          = 0x26;
        Talviza.sprites[2].posZ          = 0xF;
        Talviza.sprites[2].objects     = 0x40;
        Talviza.sprites[2].wantedObjects         = 0x40;
        Talviza.sprites[2].doorMask     = 0x1FFF;
        Talviza.sprites[2].coins         = 0;
        tick                     = 0;
        Talviza.sprites[2].height        = 2;
        Talviza.sprites[2].pathPoints    = pathData;
    }

    public static void update(Talviza game) {

        // A detour takes precedence over every scripted step, including the selected check below.
        if (isOnDetour()) return;

        if (!Talviza.currentActor.selected) {
            Talviza.mayPlanRoute = false;
            return;
        }

        // Sub-step 12 sets Talviza.sprites[3].speedX to 11. While that value stays 11, update returns here
        // before any step logic runs.
        if (Talviza.sprites[3].speedX == 11) {
            Talviza.stepDone = false;
            return;
        }

        // The sub-step in speedX is not cleared when StageTimer.step changes, so a value written
        // in one step is what the next step's cases test.
        switch (StageTimer.step) {
            case 0:
            case 6:
                Talviza.currentActor.startY = 7;
                Talviza.currentActor.speedX = 8;
                break;
            case 1:
                // Sub-step 9 written here is what step 2 tests for its stage-5 branch. The goal is
                // 0, or 9 when actor 11's speedX is 3 in stage 2.
                Talviza.currentActor.speedX = 9;
                Talviza.currentActor.startY = 0;
                if (Talviza.sprites[11].speedX == 3) {
                    if (StageTimer.stage == 2) {
                        Talviza.currentActor.startY = 9;
                    }
                }
                break;
            case 2:
                // resetIfInterrupted runs first so that a sub-step it zeroes sends this same call
                // into the idle handling of handleIdle, which then returns true and ends the step.
                resetIfInterrupted();
                if (handleIdle()) {
                    break;
                }
                // Only stage 5 with sub-step 9 leads to goal 8. Once this actor reports 8 and
                // actor 5 reports 5, actor 5 is reset and deactivated, slot 1 is placed, slot 0 is
                // cleared and sub-step 10 ends the handover. Every other case goes to sub-step 10
                // with goal 2, which handleIdle turns into 0 once atTarget() reports arrival.
                if ((Talviza.currentActor.speedX == 9) &&
                        (StageTimer.stage == 5)) {
                    Talviza.currentActor.startY = 8;
                    if (Talviza.currentActor.resumeGoal == 8) {
                        if (Talviza.sprites[5].resumeGoal == 5) {
                            resetSprite(5);
                            Talviza.spriteStates[5].active = false;
                            GameState.setSecondarySetting(4);
                            SlotTable.setSlotPosition(1, 0x53, 0xBA, 0);
                            Talviza.currentActor.speedX = 10;
                            SlotTable.setSlotPosition(0, 0, 0, 0);
                        }
                    }
                } else {
                    Talviza.currentActor.speedX = 10;
                    Talviza.currentActor.startY = 2;
                }

                break;

            case 3:
                resetIfInterrupted();
                // Steps 3 and 4 only run the interruption check and the idle handling.
                // handleIdle's result is not needed because nothing follows it.
                handleIdle();
                break;

            case 4:
                resetIfInterrupted();
                handleIdle();
                break;
            case 5:
                // Sub-step map for step 5, traced from the cases: 0 goes to 2 once goal 2 is
                // reached, 2 goes to 3 when the player is ready and near, 3 goes to 12 after 800
                // ready calls, 4 goes to 5 when goal 4 is reached and no listed actor is in the
                // open area, 5 goes to 12 when MonkAiController.isInOpenArea() is true, 12 goes to
                // 6, 7 goes to 11 and 10 returns to 0. isPlayerReady drops sub-steps 2 and 3 to 4
                // whenever actor 0's z is below 12.
                switch (Talviza.currentActor.speedX) {
                    case 0:
                        Talviza.currentActor.wantedObjects |= 0x40;
                        Talviza.currentActor.startY = 2;
                        if (Talviza.currentActor.resumeGoal == 2) {
                            Talviza.currentActor.speedX = 2;
                        }
                        break;
                    case 2:
                        // isPlayerReady is evaluated first for its side effects. Because of
                        // short-circuiting, isPlayerNear in sub-step 2 and ++waitTicks in sub-step
                        // 3 are reached only when it returns true, so waitTicks does not grow
                        // while the player is not ready.
                        if (isPlayerReady() && Talviza.instance.isPlayerNear()) {
                            Dialogue.sayNow(Dialogue.chaseLine);
                            Talviza.currentActor.speedX = 3;
                            // waitTicks restarts here, so sub-step 3 counts its 800 from the chase
                            // line.
                            waitTicks = 0;
                        }
                        break;

                    case 3:
                        if (isPlayerReady() &&
                                ++waitTicks >= 800) {
                            // Calls on which the player is not ready do not count toward the 800,
                            // and they move the sub-step to 4 through isPlayerReady instead.
                            Dialogue.sayNow(Dialogue.guardLine);
                            Talviza.currentActor.speedX = 0x0C;
                        }
                        break;
                    case 4:
                        Talviza.currentActor.startY = 4;
                        if (Talviza.currentActor.resumeGoal == 4) {
                            // Advances only when none of actors 4, 7, 8, 10, 14, 9 and 0 satisfies
                            // isActorInOpenArea, and actor 0's y is outside 0x60..0x62.
                            if (!isActorInOpenArea(4) &&
                                    !isActorInOpenArea(7) &&
                                    !isActorInOpenArea(8) &&
                                    !isActorInOpenArea(10) &&
                                    !isActorInOpenArea(14) &&
                                    !isActorInOpenArea(9) &&
                                    !isActorInOpenArea(0) &&
                                    ((Talviza.sprites[0].posY < 0x60) || (Talviza.sprites[0].posY >= 0x63))) {
                                Talviza.currentActor.speedX = 5;
                                // releaseDoor5 runs once, on the same call that moves to sub-step
                                // 5.
                                DoorManager.releaseDoor5();
                            } else {
                                Talviza.stepDone = false;
                            }
                        }
                        break;
                    case 7:
                        if ((StageTimer.stage == 5) &&
                                (Talviza.roomIndex == 34)) {
                            // resumeGoal is set to 1 directly rather than reached by walking.
                            // Sub-step 11 then waits on actor 0's arrival, not on this actor's.
                            Talviza.currentActor.resumeGoal = 1;
                            Talviza.currentActor.speedX = 0x0B;
                            Talviza.music.fadeOut(0.01);
                            Dialogue.sayNow(Dialogue.exitLine);
                            MonkAiController.forceState(0x13);
                        }
                        break;
                    case 12:
                        // The sub-step waits until currentActor.resumeGoal reaches the same 0x03EB written
                        // to startY.
                        Talviza.currentActor.startY = 0x03EB;
                        if (Talviza.currentActor.resumeGoal == 0x03EB) {
                            Talviza.sprites[3].speedX = 11;
                            Talviza.currentActor.speedX = 6;
                        }
                        break;
                    case 10:
                        // Sub-step 10 only passes back to 0. No goal is written on that call.
                        Talviza.currentActor.speedX = 0;
                        break;
                    case 5:
                        Talviza.currentActor.startY = 5;
                        Talviza.triggerMask = 0x0007FFDF;
                        if (MonkAiController.isInOpenArea()) {
                            Talviza.currentActor.speedX = 12;
                        }
                        // advanceRound runs on every sub-step 5 call, whether or not the move to
                        // 12 happened.
                        Talviza.advanceRound();
                        break;
                    case 6:
                        Talviza.currentActor.startY = 0;
                        Talviza.advanceRound();
                        break;
                    case 11:
                        if (!Dialogue.speaking &&
                                spriteAtTarget(0)) {
                            // Actor 2 is reset and the room reloaded only after the exit line has
                            // finished and actor 0 has reached its target, both on the same call.
                            resetSprite(2);
                            GameState.setDoorSetting(1);
                            Talviza.instance.reloadRoom();
                            TargetSelector.reset();
                        }
                        break;
                    default:
                        break;
                }
                break;


            default:
                break;
        }
    }

    /**
     * Applies only from stage 3 on, and only when currentActor.resumeGoal is 2. The mask 0xFFFFFFBF clears
     * bit 0x40 alone and keeps all other bits.
     */
    private static void resetIfInterrupted() {
        if (StageTimer.stage < 3)
            return;

        if (Talviza.currentActor.resumeGoal == 2) {
            Talviza.currentActor.speedX = 0;
            Talviza.currentActor.wantedObjects &= 0xFFFFFFBF;
            // wantedObjects loses bit 0x40 in every case. The slot-table check decides whether
            // objects also loses it and whether slot 6 is placed.
            if (SlotTable.hasObjects(2, 0x40)) {
                Talviza.currentActor.objects &= 0xFFFFFFBF;
                SlotTable.setSlotPosition(6, 0x5D, 0x27, 0x13);
            }
        }
    }

    /**
     * Ready means actor 0's z is at least 12, and then the goal becomes 1000. Otherwise the
     * sub-step is overwritten with 4 even though false is returned, so a caller in sub-step 2 or 3
     * finds itself in 4 on the next call.
     */
    private static boolean isPlayerReady() {
        if (Talviza.sprites[0].posZ >= 12) {
            Talviza.currentActor.startY = 1000;
            return true;
        }
        Talviza.currentActor.speedX = 4;
        return false;
    }

    // Returns true when the idle state has handled this step.
    private static boolean handleIdle() {
        // Arrival in sub-step 10 sets 0, so the same call falls into the idle check below.
        if (Talviza.currentActor.speedX == 10) {
            if (atTarget()) {
                Talviza.currentActor.speedX = 0;
            }
        }
        // Every path inside this branch returns true: goal 2 when the player is not near, goal 3
        // after a movement key, and goal 3 is held once set.
        if (Talviza.currentActor.speedX == 0) {
            if (Talviza.instance.isPlayerNear()) {
                // The alarm line is shown once. Bit 0x80 of currentActor.coins marks it as shown, and
                // reset() zeroes coins, which re-arms it. It fires only for actor 0's x in
                // 0x54..0x5F.
                if (Talviza.currentActor.startY == 3) {
                    if ((Talviza.currentActor.coins & 0x80) == 0) {
                        if ((Talviza.sprites[0].posX > 0x53) &&
                                (Talviza.sprites[0].posX < 0x60)) {
                            Talviza.currentActor.coins |= 0x80;
                            Dialogue.sayNow(Dialogue.alarmLine);
                        }
                    }

                    return true;
                } else {
                    // While the player is near and the goal is not yet 3, the route is cleared on
                    // each call until a key is seen.
                    Talviza.clearRoute();
                    // With classic controls only up moves the player on. Otherwise up, down, right,
                    // left or w each do.
                    if ((Talviza.classicControls &&
                            KeyInput.upPressed) ||
                            (!Talviza.classicControls &&
                                    (KeyInput.upPressed ||
                                            KeyInput.downPressed ||
                                            KeyInput.rightHeld ||
                                            KeyInput.leftHeld ||
                                            KeyInput.wPressed))) {
                        Talviza.currentActor.startY = 3;
                    } else {
                        Talviza.stepDone = false;
                    }
                }
            } else {
                // When the player is not near, the actor heads back to goal 2.
                Talviza.currentActor.startY = 2;
            }
            return true;
        }

        // False lets the caller run its own logic, as step 2 does.
        return false;
    }

    /**
     * True for a selected actor with x below 0x60 and y below 0x70, except inside the square x
     * 0x30..0x3F, y 0x60..0x6F. Example: (0x35, 0x65) masks to 0x30 and 0x60 and returns false,
     * while (0x35, 0x55) masks to 0x30 and 0x50 and returns true.
     */
    private static boolean isActorInOpenArea(int index) {
        return Talviza.sprites[index].selected &&
                (Talviza.sprites[index].posX < 0x60) &&
                (Talviza.sprites[index].posY < 0x70) &&
                (((Talviza.sprites[index].posX & 0xF0) != 0x30) ||
                        ((Talviza.sprites[index].posY & 0xF0) != 0x60));
    }

    // Path points for actor 2
    private static int[] pathData = new int[] {
            0,                  0x83  , 69    , 2,
            3,                  0x2F  , 55    , 2,
            3,                  0x5B  , 39    , 19,
            2,                  0x5C  , 41    , 17,
            0,                  0x38  , 95    , 2,
            0,                  0x58  , 42    , 0,
            0,                  0x5B  , 39    , 19,
            0,                  0xBF  , 19    , 0,
            1,                  0x57  , 0xBA  , 0,
            0,                  0x9C  , 0xA4  , 0
    };
}
