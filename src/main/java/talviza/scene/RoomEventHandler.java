/*
 * Drives actor 14 through a schedule keyed on StageTimer.step. reset() places the actor, attaches
 * pathData and sets goal 4, and update() then sets a goal for each step. Steps 2 and 4 also hold
 * per-stage conversations, most of them gated by a TriggerFlags flag not yet set and some by an
 * object bit in slot 0. Inside a conversation, currentActor.speedX moves through reaching a
 * target, waiting for the player to be adjacent and starting the talk. Once the dialogue ends it
 * returns speedX to 0, sets the flag and clears the monk target. Between conversations in step 4
 * the actor follows waypointDelays.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TriggerFlags;
import talviza.audio.MusicManager;

/**
 * Room events keyed on StageTimer.step and stage. Within each event block, Talviza.currentActor.speedX is
 * the sub-step.
 */
public final class RoomEventHandler extends RoutineBase {

    /**
     * The start position (0x4F, 47, 15) equals one row of pathData.
     */
    public static void reset() {
        Talviza.sprites[14].posX      = 0x4F;
        Talviza.sprites[14].posY      = 0x2F;
        Talviza.sprites[14].posZ      = 0x0F;
        Talviza.sprites[14].doorMask = 0x1FFF;
        Talviza.sprites[14].dead      = false;
        Talviza.sprites[14].height    = 14;
        Talviza.sprites[14].pathPoints  = pathData;
        // reset leaves speedX untouched, so a sub-step left mid-conversation survives a reset.
        Talviza.sprites[14].startY      = 4;
    }

    /**
     * Monitors room events based on stage and position.
     * <p>
     * Triggers dialog and actions for special stages.
     */
    public static void update(Talviza game) {
        // The guard order is the same as in the other routines: the detour check comes first, then
        // the selected check, which also forbids route planning for this call.
        if (isOnDetour()) return;


        if (!Talviza.currentActor.selected) {
            Talviza.mayPlanRoute = false;
            return;
        }

        switch (StageTimer.step) {
            case 0:
                Talviza.currentActor.startY = 2;
                break;
            case 1:
                Talviza.currentActor.startY = 0;
                // Goal 3 replaces 0 only in stage 2 when actor 11's speedX is 3. The inner break
                // just leaves the switch early.
                if (Talviza.sprites[11].speedX == 3) {
                    if (StageTimer.stage == 2) {
                        Talviza.currentActor.startY = 3;
                        break;
                    }
                }
                break;
            case 2:
                // tryAlert runs on every step-2 call. When it returns true, the rest of the step
                // is skipped for that call.
                if (tryAlert(Dialogue.nicolaAlertLine,
                        TriggerFlags.flagSlot25,
                        true,
                        3)) {
                    break;
                }

                // Stage 5 conversation, held once per flagSlot28 and only while slot 0 holds
                // object bit 0x400: walk to goal 7, wait for the player to be adjacent, talk, then
                // in silence set the flag, remove the object and set StageTimer.timer to 200.
                if ((StageTimer.stage == 5) &&
                        !TriggerFlags.isSet(TriggerFlags.flagSlot28) &&
                        SlotTable.hasObjects(0, 0x400)) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            Talviza.currentActor.startY = 7;
                            if (atTarget()) {
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 1:
                            if (Talviza.instance.isPlayerAdjacent()) {
                                startTalk(Dialogue.altitudeLine);
                                Talviza.currentActor.speedX += 1;
                            } else {
                                Talviza.currentActor.startY = 7;
                            }
                            break;
                        case 2:
                            if (!Dialogue.speaking) {
                                Talviza.currentActor.speedX = 0;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot28);
                                SlotTable.removeObjects(0, 0x400);
                                MonkAiController.clearTarget();
                                StageTimer.timer = 200;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // In stage 6, adjacency and arrival must both hold on the same call in sub-step 0,
                // so only two sub-steps are needed. No object is removed and the timer is left as
                // it was.
                if ((StageTimer.stage == 6) &&
                        !TriggerFlags.isSet(TriggerFlags.flagSlot06) &&
                        SlotTable.hasObjects(0, 0x8000)) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            Talviza.currentActor.startY = 7;
                            if (Talviza.instance.isPlayerAdjacent() &&
                                    atTarget()) {
                                startTalk(Dialogue.nicolaStage6Line);
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 1:
                            if (!Dialogue.speaking) {
                                Talviza.currentActor.speedX = 0;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot06);
                                MonkAiController.clearTarget();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // When no conversation applies, step 2 only holds goal 7. speedX is not touched,
                // so a block left mid-way resumes at its sub-step once its condition holds again.
                Talviza.currentActor.startY = 7;
                break;
            case 3:
                Talviza.currentActor.startY = 1;
                break;

            case 4:
                // Stage 1 walk, held once per flagSlot07: 0 waits for flagSlot03, 1 waits for
                // arrival and silence to start the day-2 music and the room line, 2 returns to
                // goal 4, 3 waits for arrival, 4 follows the waypoints until the player is
                // adjacent, and 5 ends with timer 200.
                if ((StageTimer.stage == 1) &&
                        !TriggerFlags.isSet(TriggerFlags.flagSlot07)) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            Talviza.currentActor.startY = 7;
                            if (TriggerFlags.isSet(TriggerFlags.flagSlot03)) {
                                // Sub-step 0 keeps startY at 7 until the visit ends
                                // (flagSlot03), then switches to 8.
                                Talviza.currentActor.startY = 8;
                                // The monk is given this actor as its target on the same call that
                                // switches to goal 8. Sub-step 2 clears that target again.
                                MonkAiController.setTarget(Talviza.currentActor);
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 1:
                            if (atTarget()) {
                                if (!Dialogue.speaking) {
                                    Talviza.music.fadeIn(MusicManager.TRACK_DAY2, 0.02);
                                    Dialogue.say(Dialogue.roomLine);
                                    Talviza.currentActor.speedX += 1;
                                }
                            }
                            break;
                        case 2:
                            if (!Dialogue.speaking) {
                                MonkAiController.clearTarget();
                                Talviza.currentActor.startY = 4;
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 3:
                            if (atTarget()) {
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 4:
                            if (Talviza.instance.isPlayerAdjacent()) {
                                startTalk(Dialogue.gateLine);
                                Talviza.currentActor.speedX += 1;
                            } else {
                                // Until the player is adjacent, the actor follows waypointDelays
                                // instead of waiting at goal 4.
                                followWaypoints(waypointDelays);
                            }
                            break;

                        case 5:
                            if (!Dialogue.speaking) {
                                Talviza.currentActor.speedX = 0;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot07);
                                MonkAiController.clearTarget();
                                StageTimer.timer = 200;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // This block has no once-flag in its condition. After flagSlot14 is set, every
                // stage-2 call stays in sub-step 0 with startY 9, and the blocks below are never
                // reached.
                if (StageTimer.stage == 2) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            Talviza.currentActor.startY = 9;
                            if (atTarget() &&
                                    Talviza.instance.isPlayerAdjacent() &&
                                    !TriggerFlags.isSet(TriggerFlags.flagSlot14) &&
                                    !Dialogue.speaking) {
                                startTalk(Dialogue.bellLine);
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 1:
                            if (!Dialogue.speaking) {
                                // Sets bit 0x10 of doorMask on actors 0 and 1. All other bits are
                                // kept.
                                Talviza.sprites[0].doorMask |= 0x10;
                                Talviza.sprites[1].doorMask |= 0x10;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot14);
                                MonkAiController.clearTarget();
                                Talviza.currentActor.speedX = 0;

                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // Stage 3 conversation, held once per flagSlot15 with no object condition: follow
                // the waypoints to arrival, keep following them while waiting for adjacency, talk,
                // and in silence set the flag and clear the monk target, leaving StageTimer.timer
                // as it was.
                if ((StageTimer.stage == 3) &&
                        !TriggerFlags.isSet(TriggerFlags.flagSlot15)) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            followWaypoints(waypointDelays);
                            if (atTarget()) {
                                Talviza.currentActor.speedX += 1;
                            } else {
                                followWaypoints(waypointDelays);
                            }
                            break;
                        case 1:
                            if (Talviza.instance.isPlayerAdjacent()) {
                                startTalk(Dialogue.signalLine);
                                Talviza.currentActor.speedX += 1;
                            } else {
                                followWaypoints(waypointDelays);
                            }
                            break;
                        case 2:
                            if (!Dialogue.speaking) {
                                Talviza.currentActor.speedX = 0;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot15);
                                MonkAiController.clearTarget();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // Stage 4 needs object bit 0x1000 in slot 0. The object is removed at the end, and
                // the timer is set to 200 only when slot 0 also holds bit 0x20000.
                if ((StageTimer.stage == 4) &&
                        !TriggerFlags.isSet(TriggerFlags.flagSlot21) &&
                        SlotTable.hasObjects(0, 0x1000)) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            followWaypoints(waypointDelays);
                            if (atTarget()) {
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 1:
                            if (Talviza.instance.isPlayerAdjacent()) {
                                startTalk(Dialogue.stairLine);
                                Talviza.currentActor.speedX += 1;
                            } else {
                                followWaypoints(waypointDelays);
                            }
                            break;

                        case 2:
                            if (!Dialogue.speaking) {
                                Talviza.currentActor.speedX = 0;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot21);
                                SlotTable.removeObjects(0, 0x1000);
                                MonkAiController.clearTarget();

                                if (SlotTable.hasObjects(0, 0x20000)) {
                                    StageTimer.timer = 200;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                // Step 2 also has a stage 6 block on object 0x8000, but it uses flagSlot06, so the
                // two conversations are tracked separately. This one ends with
                // SlotTable.changeObjects(0, 4, 0x8000) and timer 0xE00 (3584), not the 200 used
                // elsewhere.
                if (StageTimer.stage == 6 &&
                        !TriggerFlags.isSet(TriggerFlags.flagSlot22) &&
                        SlotTable.hasObjects(0, 0x8000)) {
                    switch (Talviza.currentActor.speedX) {
                        case 0:
                            followWaypoints(waypointDelays);

                            if (atTarget()) {
                                Talviza.currentActor.speedX += 1;
                            }
                            break;
                        case 1:
                            if (Talviza.instance.isPlayerAdjacent()) {
                                startTalk(Dialogue.tableLine);
                                Talviza.currentActor.speedX += 1;
                            } else {
                                followWaypoints(waypointDelays);
                            }
                            break;
                        case 2:
                            if (!Dialogue.speaking) {
                                Talviza.currentActor.speedX = 0;
                                TriggerFlags.setFlag(TriggerFlags.flagSlot22);
                                SlotTable.changeObjects(0, 4, 0x8000);
                                MonkAiController.clearTarget();
                                StageTimer.timer = 0xE00;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                else {
                    // Step 4 falls back to following the waypoints whenever no block above
                    // applies: stage 5 always, stages 1, 3, 4 and 6 once their flag is set or
                    // their object is missing, but never stage 2, which always takes its own
                    // block.
                    followWaypoints(waypointDelays);
                    break;
                }
            case 5:
                // Steps 5 and 6 only set goals 0 and 2.
                Talviza.currentActor.startY = 0;
                break;

            case 6:
                Talviza.currentActor.startY = 2;
                break;
        }
    }

    // Path points for actor 14
    private static int[] pathData = new int[] {
            2, 0x8D, 71,   2,
            3, 0x29, 65,   2,
            0, 0xB7, 19,   0,
            1, 0xAD, 0xAA, 0,
            0, 0xC8, 0x87, 0,
            1, 0xC7, 0x85, 0,
            2, 0xC6, 0x8C, 0,
            1, 0x4F, 47,   15,
            2, 0x4B, 39,   15,
            2, 0x4F, 69,   15
    };

    /**
     * Ten values laid out as five rows of two: first values 4, 5, 4, 5, 6 and second values 0x64
     * (100) or 0x32 (50). The only use in this class is as the argument to followWaypoints.
     */
    private static int[] waypointDelays = new int[] {
            4,0x64,
            5,0x32,
            4,0x64,
            5,0x32,
            6,0x32
    };
}
