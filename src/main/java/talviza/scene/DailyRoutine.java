/*
 * Runs a scripted daily schedule for one actor. reset places sprites[4] and gives it routinePath,
 * and update is called per tick for Talviza.currentActor. update first yields to a random detour,
 * then stops for an unselected actor, then picks a target (startY) from StageTimer.step. Step 0 in
 * stage 3 and step 4 in stages 1 and 2 run phased sequences that hand control between Dialogue,
 * AnimationOverlay, MonkAiController and SlotTable. These sequences share speedX as their phase
 * counter, and the step 4 sequences set a TriggerFlags flag when they finish so later ticks skip
 * them.
 */
package talviza.scene;

import talviza.AnimationOverlay;
import talviza.Talviza;
import talviza.SpriteObject;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TriggerFlags;
import talviza.audio.MusicManager;
import talviza.audio.SoundBank;

/**
 * Schedule for Talviza.currentActor, keyed on StageTimer.step and, for some steps, on StageTimer.stage.
 * currentActor.speedX is the phase counter of each scripted sequence. It advances only when the phase's
 * wait condition holds, so a sequence resumes where it stopped on later ticks.
 */
public final class DailyRoutine extends RoutineBase {
    /**
     * Becomes sprites[4].pathPoints in reset; isOnDetour draws its random detour target from this
     * array's entry count.
     */
    private static int[] routinePath;
    /**
     * Pairs of waypoint and wait ticks for followWaypoints: waypoint 9 for 50 ticks, then waypoint
     * 10 for 50 ticks, then back to 9.
     */
    private static int[] returnPath;

    static {
        // Four ints per entry: 52 / 4 = 13 entries for the random pick in isOnDetour.
        routinePath = new int[] { 2, 141, 69, 2, 3, 39, 65, 2, 1, 79, 39, 15, 0, 187, 19, 0, 3, 82, 103, 4, 0, 87, 180, 0, 0, 69, 164, 0, 1, 167, 170, 0, 2, 75, 37, 15, 1, 178, 95, 0, 3, 178, 85, 0, 1, 79, 69, 15, 1, 54, 63, 15 };
        returnPath = new int[] { 9, 50, 10, 50 };
    }
    
    /**
     * Sets sprites[4] directly rather than currentActor; selected = true is what lets update get
     * past its early return.
     */
    public static void reset() {
        Talviza.sprites[4].posX = 40;
        Talviza.sprites[4].posY = 72;
        Talviza.sprites[4].posZ = 15;
        Talviza.sprites[4].wantedObjects = 4;
        Talviza.sprites[4].doorMask = 8127;
        Talviza.sprites[4].coins = 0;
        Talviza.sprites[4].selected = true;
        Talviza.sprites[4].height = 3;
        // With 52 ints, isOnDetour picks a detour target from 0 to 12.
        Talviza.sprites[4].pathPoints = DailyRoutine.routinePath;
    }
    
    /**
     * The order matters: a detour returns before the selected check, so no phase advances while
     * the actor is off on a detour.
     */
    public static void update(final Talviza talviza) {
        if (RoutineBase.isOnDetour()) {
            return;
        }
        // An unselected actor, such as one passed through removeFromScene, only clears
        // mayPlanRoute and runs no schedule.
        if (!Talviza.currentActor.selected) {
            Talviza.mayPlanRoute = false;
            return;
        }
        // The label lets a case deep inside the nested switches leave the whole schedule with one
        // break, which ends the method.
        schedule: {
            switch (StageTimer.step) {
            case 0: {
                // Outside stage 3, step 0 only keeps target 3 and the phase counter stays where it
                // is.
                if (StageTimer.stage != 3) {
                    Talviza.currentActor.startY = 3;
                    break schedule;
                }
                // flagSlot10 skips phases 0 to 4 and jumps to phase 10; the < 10 test stops phases
                // 10 to 17 from being pulled back to 10 on each tick.
                if (TriggerFlags.isSet(TriggerFlags.flagSlot10) && Talviza.currentActor.speedX < 10) {
                    Talviza.currentActor.speedX = 10;
                }
                switch (Talviza.currentActor.speedX) {
                    case 0: {
                        if (atTarget()) {
                            // Phase 0 waits for arrival at the target set earlier, then sets the
                            // actor state, height and target 4 and sets bit 0 of wantedObjects.
                            SpriteObject.setActorState(Talviza.currentActor, 200, 40, 0, 3);
                            Talviza.currentActor.height = 6;
                            Talviza.currentActor.wantedObjects |= 0x1;
                            Talviza.currentActor.startY = 4;
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (atTarget()) {
                            Talviza.currentActor.startY = 1100;
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    // Unlike its neighbours, this phase waits on SlotTable.hasObjects(4, 1) rather
                    // than on arrival at target 1100.
                    case 2: {
                        if (SlotTable.hasObjects(4, 1)) {
                            Talviza.currentActor.startY = 12;
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (atTarget()) {
                            Talviza.currentActor.startY = 12;
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    // Phase 4 never advances; the actor stays on target 12 until flagSlot10 moves
                    // the counter to 10.
                    case 4: {
                        if (atTarget()) {
                            Talviza.currentActor.startY = 12;
                            break;
                        }
                        break;
                    }
                    // Runs unconditionally for exactly one tick: it clears the route, sets
                    // sprites[1] to target 5, forces the monk to state 8 and starts the opening
                    // line.
                    case 10: {
                        Talviza.clearRoute();
                        // Set back to false in phase 13, so it only covers the talk and animation
                        // in phases 10 to 12.
                        FollowerController.finished = true;
                        Talviza.sprites[1].startY = 5;
                        MonkAiController.forceState(8);
                        Dialogue.say(Dialogue.eventOpeningLine);
                        ++Talviza.currentActor.speedX;
                        break;
                    }
                    case 11: {
                        // Phases 11 to 13 form a chain: line ends, then the animation plays until
                        // getAnimTicks reaches 0, then the follow-up line must end.
                        if (!Dialogue.speaking) {
                            AnimationOverlay.loadAnimation(0, 160);
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (AnimationOverlay.getAnimTicks() == 0) {
                            Dialogue.say(Dialogue.eventFollowUpLine);
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 13: {
                        if (!Dialogue.speaking) {
                            SoundBank.playVoice(SoundBank.SCRIPTORIUM_NOISE);
                            Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                            SlotTable.removeObjects(0, 4);
                            SlotTable.setSlotPosition(2, 79, 67, 21);
                            // ANDing with 0xFFFFFFFB clears bit 2 (0x4) on sprites[0], and the
                            // next line sets that same bit on the actor, so the bit moves from one
                            // to the other.
                            Talviza.sprites[0].wantedObjects &= 0xFFFFFFFB;
                            Talviza.currentActor.wantedObjects |= 0x4;
                            MonkAiController.forceState(7);
                            FollowerController.finished = false;
                            Dialogue.say(Dialogue.eventRevealLine);
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 14: {
                        // Both conditions must hold together: the reveal line has ended and
                        // sprites[0] has reached its target.
                        if (!Dialogue.speaking && spriteAtTarget(0)) {
                            MonkAiController.forceState(8);
                            Dialogue.say(Dialogue.eventWalkLine);
                            SpriteObject.setActorState(Talviza.currentActor, 76, 70, 15, 1);
                            Talviza.clearRoute();
                            Talviza.currentActor.startY = 11;
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 15: {
                        // Once hasObjects(4, 4) holds, target 5 is set on every tick; the phase
                        // advances only on a later tick where speech is idle and sprites[0] has
                        // arrived.
                        if (SlotTable.hasObjects(4, 4)) {
                            Talviza.currentActor.startY = 5;
                            if (!Dialogue.speaking && spriteAtTarget(0)) {
                                MonkAiController.clearTarget();
                                Dialogue.say(Dialogue.eventClosingLine);
                                ++Talviza.currentActor.speedX;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 16: {
                        if (atTarget()) {
                            Talviza.currentActor.startY = 6;
                            ++Talviza.currentActor.speedX;
                            break;
                        }
                        break;
                    }
                    case 17: {
                        // Last phase: arrival plus the same object check pauses StageTimer and
                        // deselects the actor, so later calls stop at the selected check.
                        if (atTarget() && SlotTable.hasObjects(4, 4)) {
                            StageTimer.paused = true;
                            removeFromScene();
                            return;
                        }
                        break;
                    }
                }
                // Each step 0 phase ends the tick here, so the step 0 schedule never reaches the
                // code after the switch.
                return;
            }
            case 1: {
                Talviza.currentActor.startY = 0;
                // sprites[11] is the sprite IdleRoutine.reset prepares; speedX 3 there is the last
                // phase of IdleRoutine's step 1 sequence when that sprite is the current actor. In
                // stage 2 this sends this actor to target 7 instead of 0.
                if (Talviza.sprites[11].speedX == 3 && StageTimer.stage == 2) {
                    Talviza.currentActor.startY = 7;
                    return;
                }
                break;
            }
            case 2: {
                Talviza.currentActor.startY = 2;
                return;
            }
            case 3: {
                Talviza.currentActor.startY = 1;
                return;
            }
            case 4: {
                switch (StageTimer.stage) {
                    case 1: {
                        boolean handled;
                        // The handled flag routes two paths. If flagSlot03 is clear, the visit
                        // sequence runs and the tick ends. If it is set, control falls through to
                        // the default target 2 below.
                        if (!TriggerFlags.isSet(TriggerFlags.flagSlot03)) {
                            // sprites[6] is the visitor that phases 3 to 5 move and later hide.
                            final SpriteObject actor = Talviza.sprites[6];
                            switch (Talviza.currentActor.speedX) {
                                case 0: {
                                    Talviza.currentActor.startY = 2;
                                    // Arrival at 2, last key 72 and isPlayerNear must all hold
                                    // before the conversation starts.
                                    if (atTarget() && Talviza.roomIndex == 72 && Talviza.instance.isPlayerNear()) {
                                        startTalk(Dialogue.visitStartLine);
                                        ++Talviza.currentActor.speedX;
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (!Dialogue.speaking) {
                                        // After the opening talk, the actor heads to target 8
                                        // while the monk is forced to state 6. Phase 2 waits until
                                        // both have arrived.
                                        Talviza.currentActor.startY = 8;
                                        MonkAiController.forceState(6);
                                        ++Talviza.currentActor.speedX;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (atTarget() && spriteAtTarget(0)) {
                                        Dialogue.say(Dialogue.visitMeetLine);
                                        ++Talviza.currentActor.speedX;
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    if (!Dialogue.speaking) {
                                        Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                                        MonkAiController.setScriptMode(0);
                                        MonkAiController.setTarget(actor);
                                        SpriteObject.setActorState(actor, 61, 51, 15, 0);
                                        actor.selected = true;
                                        // The visitor walks to target 1000. Phase 4 waits for
                                        // spriteAtTarget(6) before the closing line.
                                        actor.startY = 1000;
                                        ++Talviza.currentActor.speedX;
                                        break;
                                    }
                                    break;
                                }
                                case 4: {
                                    if (spriteAtTarget(6)) {
                                        Dialogue.say(Dialogue.visitEndLine);
                                        ++Talviza.currentActor.speedX;
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    if (!Dialogue.speaking) {
                                        // Both targets are set to 2 on every tick after the line
                                        // ends. Hiding the visitor waits for spriteAtTarget(6) to
                                        // match that new target.
                                        actor.startY = 2;
                                        Talviza.currentActor.startY = 2;
                                        if (spriteAtTarget(6)) {
                                            Talviza.music.fadeOut(0.01);
                                            Talviza.sprites[6].selected = false;
                                            Talviza.sprites[6].posZ = 0;
                                            Talviza.sprites[6].posY = 0;
                                            Talviza.sprites[6].posX = 0;
                                            // Resetting the shared phase counter to 0 lets the
                                            // stage 2 sequence start at its own phase 0. Setting
                                            // flagSlot03 keeps this sequence from running again.
                                            Talviza.currentActor.speedX = 0;
                                            TriggerFlags.setFlag(TriggerFlags.flagSlot03);
                                            break;
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                            handled = true;
                        }
                        else {
                            handled = false;
                        }
                        if (handled) {
                            return;
                        }
                        break;
                    }
                    case 2: {
                        // After flagSlot09 is set, stage 2 returns at once without setting a
                        // target, so the actor keeps the target 3 set in phase 2.
                        if (!TriggerFlags.isSet(TriggerFlags.flagSlot09)) {
                            switch (Talviza.currentActor.speedX) {
                                case 0: {
                                    // The first arrival at a returnPath waypoint moves to phase 1,
                                    // which keeps patrolling until flagSlot08 is set and
                                    // isPlayerAdjacent holds.
                                    followWaypoints(DailyRoutine.returnPath);
                                    if (atTarget()) {
                                        ++Talviza.currentActor.speedX;
                                        return;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (Talviza.instance.isPlayerAdjacent() && TriggerFlags.isSet(TriggerFlags.flagSlot08)) {
                                        Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                                        // startTalk sets this actor's target to 1000 and makes it
                                        // the monk's target; phase 2 undoes the monk target with
                                        // clearTarget.
                                        startTalk(Dialogue.returnTalkLine);
                                        ++Talviza.currentActor.speedX;
                                        return;
                                    }
                                    // Until the player is adjacent with flagSlot08 set, the actor
                                    // keeps walking the returnPath loop.
                                    followWaypoints(DailyRoutine.returnPath);
                                    return;
                                }
                                case 2: {
                                    if (!Dialogue.speaking) {
                                        Talviza.currentActor.startY = 3;
                                        Talviza.currentActor.speedX = 0;
                                        MonkAiController.clearTarget();
                                        // The timer is set at the same moment as flagSlot09, so it
                                        // only happens once, at the end of the conversation.
                                        StageTimer.timer = 200;
                                        TriggerFlags.setFlag(TriggerFlags.flagSlot09);
                                        Talviza.music.fadeOut(0.01);
                                        break;
                                    }
                                    break;
                                }
                            }
                            return;
                        }
                        return;
                    }
                }
                // Reached by stages other than 1 and 2, and by stage 1 once flagSlot03 is set.
                Talviza.currentActor.startY = 2;
                return;
            }
            case 5: {
                Talviza.currentActor.startY = 0;
                return;
            }
            case 6: {
                Talviza.currentActor.startY = 3;
                return;
            }
            }
        }
    }
    
    /**
     * Addresses sprites[4] and not currentActor. Clearing selected is what makes update stop early
     * on later ticks.
     */
    public static void removeFromScene() {
        Talviza.sprites[4].selected = false;
        SpriteObject.setActorState(Talviza.sprites[4], 0, 0, 0, 0);
    }
}
