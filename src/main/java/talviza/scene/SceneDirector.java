/*
 * Runs a per-tick state machine for currentActor: speedX holds a state code and startY the target
 * it walks to, and resumeGoal equal to startY means it has arrived. update reads StageTimer.step
 * and stage and either sets states directly or, at summon points, stores a line in pendingMessage.
 * It then calls checkProximity (fills matchLevel) and checkRoomOccupancy (fills active) before
 * updateDelay decides what to say. waitOrQuit adds 128 to speedX to mark a give-up, and update
 * strips that once speech ends. idleTicks is one counter shared by updateDelay, checkpointRoutine
 * and the step 6 and step 0 branches.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.AnimationOverlay;
import talviza.Dialogue;
import talviza.GameState;
import talviza.HudRenderer;
import talviza.StageTimer;
import talviza.TargetSelector;
import talviza.TriggerFlags;
import talviza.audio.MusicManager;

public final class SceneDirector extends RoutineBase {
    /**
     * Shared tick counter. updateDelay counts idle time with it, checkpointRoutine and the step 6
     * branch zero it, and step 0 uses it for its 500-tick wait, so switching between these paths
     * carries the value over.
     */
    public static int idleTicks;
    /**
     * Line picked by update for the current summon or checkpoint, spoken later by updateDelay or
     * checkpointRoutine.
     */
    private static int pendingMessage;
    public static int matchLevel;
    public static boolean active;
    public static boolean paused;
    /**
     * Ticks spent halted by waitOrQuit since the player was last near; at 40 or more waitOrQuit
     * gives up.
     */
    private static int waitCounter;
    private static int[] step1Actors;
    private static int[] step1Lines;
    private static int[] step3Lines;
    private static int[] step3Actors;
    private static int[] step5Actors;
    private static int[] pathData;

    /**
     * Puts actor 3 back at its start and clears the pause and counters; speedX, active, matchLevel
     * and waitCounter are left as they are.
     */
    public static void resetState() {
        // The triple 164, 22, 2 is the same one stored at pathData[13..15].
        Talviza.sprites[3].posX = 164;
        Talviza.sprites[3].posY = 22;
        Talviza.sprites[3].posZ = 2;
        Talviza.sprites[3].wantedObjects = 0;
        Talviza.sprites[3].doorMask = 154681;
        Talviza.sprites[3].dead = false;
        paused = false;
        idleTicks = 0;
        pendingMessage = 0;
        Talviza.sprites[3].height = 1;
        // The static array itself is assigned, so writes through pathPoints also change
        // pathData for later resets.
        Talviza.sprites[3].pathPoints = pathData;
    }

    public static void update(Talviza game) {
        // While a detour runs, no scripted state changes happen.
        if (RoutineBase.isOnDetour()) {
            return;
        }
        if (Talviza.instance.isPlayerNear()) {
            waitCounter = 0;
        }
        // No return follows, so state 11 reaches the hold block below in the same tick unless the
        // next check returns first.
        if (MonkAiController.isInOpenArea() && StageTimer.step == 1) {
            Talviza.currentActor.speedX = 11;
        }
        // In any step but 0, actor 0 at posZ 22 or more with posX below 96 sends this actor to
        // target 9 and parks it in state 11.
        if ((StageTimer.step != 0 && Talviza.sprites[0].posZ >= 22 && Talviza.sprites[0].posX < 96)) {
            Talviza.currentActor.startY = 9;
            Talviza.currentActor.speedX = 11;
            return;
        }
        // State 11 holds the actor. Once inGame is set, the dismiss line is not said again.
        if (Talviza.currentActor.speedX == 11) {
            Talviza.currentActor.startY = 1000;
            if (Talviza.instance.isPlayerNear() && !Talviza.inGame && !Dialogue.speaking) {
                Dialogue.say(Dialogue.dismissLine);
                Talviza.inGame = true;
            }
            return;
        }
        // In room 13 with no desired target, a near player ends the script with screen13Line and
        // state 11. Otherwise the actor heads for target 2 and waits.
        if (Talviza.roomIndex == 13 && TargetSelector.desiredTarget == 0) {
            if (Talviza.instance.isPlayerNear()) {
                Talviza.currentActor.startY = 1000;
                Dialogue.say(Dialogue.screen13Line);
                Talviza.currentActor.speedX = 11;
            } else {
                Talviza.currentActor.startY = 2;
            }
            return;
        }
        // Bit 128 is the give-up flag added by waitOrQuit. While speech runs, the actor halts with
        // no goal. Afterwards, masking with 0x7F restores the prior state (160 becomes 32), and
        // the rest of update runs on it this same tick.
        if (Talviza.currentActor.speedX >= 128) {
            if (Dialogue.speaking) {
                Talviza.currentActor.startY = 1000;
                Talviza.currentActor.resumeGoal = -1;
                return;
            }
            Talviza.currentActor.speedX = Talviza.currentActor.speedX & 0x7F;
        }
        // In step 5 the proximity check is against (131, 71). For stage 5, actor 2 alone decides
        // active, so step5Actors[4] is never read.
        if (StageTimer.step == 5) {
            // State 5 and target 0 are rewritten on every step 5 tick, so the step 6 branch finds
            // state 5 right after the step changes.
            Talviza.currentActor.speedX = 5;
            checkEntry();
            Talviza.currentActor.startY = 0;
            pendingMessage = Dialogue.defaultSummonLine;
            int curStage;
            // In stage 5, a selected actor 2 keeps active false, so updateDelay stays silent even
            // at the target.
            if ((curStage = StageTimer.stage) == 5) {
                if (!Talviza.sprites[2].selected) {
                    pendingMessage = Dialogue.stage5SummonLine;
                    Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                    active = true;
                } else {
                    active = false;
                }
            } else {
                checkRoomOccupancy(curStage, SceneDirector.step5Actors, 0);
            }
            updateDelay();
            return;
        }
        // Stage 4, step 1 runs its own sequence while actor 5 has a nonzero state. State 14 waits
        // for silence and actor 5 in state 2, 32 waits for arrival at target 11, and 33 waits for
        // the animation to end. Every case returns, so the generic step 1 summon below is skipped.
        if (StageTimer.stage == 4 && StageTimer.step == 1 && Talviza.sprites[5].speedX != 0) {
            switch (Talviza.currentActor.speedX) {
                case 14:
                    if (!Dialogue.speaking && Talviza.sprites[5].speedX == 2) {
                        Talviza.currentActor.startY = 11;
                        Dialogue.say(Dialogue.alertLine);
                        Talviza.currentActor.speedX = 32;
                        MonkAiController.clearTarget();
                        Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                    }
                    break;
                case 32:
                    Talviza.currentActor.startY = 11;
                    if (Talviza.instance.isPlayerNear() || Dialogue.speaking || Talviza.currentActor.resumeGoal == 11) {
                        if (Talviza.currentActor.resumeGoal == 11) {
                            MonkAiController.forceState(10);
                            // The animation loads only once actor 0 is at its target; until then
                            // state 32 repeats this check each tick.
                            if (RoutineBase.spriteAtTarget(0)) {
                                AnimationOverlay.loadAnimation(2, 160);
                                Talviza.currentActor.speedX = 33;
                            }
                        }
                    } else {
                        // A far player, with no speech and the actor not yet at 11, counts toward
                        // the 40-tick give-up.
                        waitOrQuit();
                    }
                    break;
                case 33:
                    if (AnimationOverlay.getAnimTicks() <= 0) {
                        Dialogue.say(Dialogue.stage4AlertEndLine);
                        StageTimer.paused = true;
                        TriggerFlags.setFlag(TriggerFlags.flagSlot19);
                    }
                    break;
            }
            return;
        }
        // This runs only while actor 11 is in state 0; actor 11 in state 3 is handled by the block
        // below. A nonzero step1Lines entry replaces the default summon line.
        if (StageTimer.step == 1 && Talviza.sprites[11].speedX == 0) {
            // State 14 is set here so the stage 4 and actor 11 sequences start from it once their
            // condition turns on.
            Talviza.currentActor.speedX = 14;
            checkEntry();
            Talviza.currentActor.startY = 0;
            pendingMessage = Dialogue.defaultSummonLine;
            int curStage = StageTimer.stage;
            // Stage 2 reads step1Lines[1], stage2SummonLine. Stage 1 reads index 0, which is zero,
            // so the default summon line stays.
            if (SceneDirector.step1Lines[curStage - 1] != 0) {
                pendingMessage = SceneDirector.step1Lines[curStage - 1];
            }
            checkRoomOccupancy(curStage, SceneDirector.step1Actors, 0);
            updateDelay();
            return;
        }
        // Actor 11 in state 3 runs a second alert sequence toward target 10. This block does not
        // return, so the step checks below still run in the same tick.
        if (Talviza.sprites[11].speedX == 3) {
            switch (Talviza.currentActor.speedX) {
                default:
                    break;
                case 14:
                    Talviza.currentActor.startY = 10;
                    Dialogue.say(Dialogue.alertLine);
                    Talviza.currentActor.speedX = 32;
                    MonkAiController.clearTarget();
                    break;
                case 32:
                    Talviza.currentActor.startY = 10;
                    if (!Talviza.instance.isPlayerNear() && !Dialogue.speaking) {
                        waitOrQuit();
                        break;
                    } else if (Talviza.currentActor.resumeGoal == 10) {
                        MonkAiController.forceState(0);
                        Dialogue.say(Dialogue.arrivalLine);
                        StageTimer.paused = true;
                        Talviza.currentActor.speedX = 33;
                        TriggerFlags.setFlag(TriggerFlags.flagSlot05);
                        break;
                    }
                    break;
            }
        }
        if (StageTimer.step == 3) {
            // Step 3 summons the player to the cell around (35, 74), with the actor at target 1.
            Talviza.currentActor.speedX = 16;
            checkProximity(35, 74, 0);
            Talviza.currentActor.startY = 1;
            int curStage = StageTimer.stage;
            // A zero step3Lines entry falls back to the default step 3 line; stage 3 (index 2) is
            // such a case.
            if ((pendingMessage = SceneDirector.step3Lines[curStage - 1]) == 0) {
                pendingMessage = Dialogue.defaultStep3Line;
            }
            // At step 3 the required actors need resumeGoal 1 rather than 0.
            checkRoomOccupancy(curStage, SceneDirector.step3Actors, 1);
            updateDelay();
            return;
        }
        // The step 5 branch leaves state 5 behind, so the first step 6 tick moves it to 6 and, in
        // room 34, speaks once.
        if (StageTimer.step == 6 && Talviza.currentActor.speedX == 5) {
            Talviza.currentActor.speedX = 6;
            if (Talviza.roomIndex == 34) {
                Dialogue.say(Dialogue.screen34Line);
            }
            return;
        }
        if (StageTimer.step == 6) {
            // Step 6 states work as follows. State 6 waits for silence, then advances the round
            // toward target 5. States 7 and 8 wait for room code 62 with a warning cycle. State 9
            // advances the round at target 6 or falls back to 8 if the room is left. State 10
            // pauses the timer.
            if (Talviza.currentActor.speedX == 6) {
                if (!Dialogue.speaking) {
                    idleTicks = 0;
                    Talviza.currentActor.startY = 5;
                    Talviza.advanceRound();
                }
            } else if (Talviza.currentActor.speedX == 7) {
                if (GameState.toCode(Talviza.roomIndex) == 62) {
                    Talviza.currentActor.speedX = 9;
                } else if (!Talviza.instance.isPlayerNear()) {
                    // After 100 ticks with the player away, the state moves to 8 silently; a near
                    // player moves it there at once with the warning.
                    if (++idleTicks >= 100) {
                        Talviza.currentActor.speedX = 8;
                    }
                } else {
                    Talviza.currentActor.speedX = 8;
                    Dialogue.say(Dialogue.lateWarningLine);
                }
            } else if (Talviza.currentActor.speedX == 8) {
                if (GameState.toCode(Talviza.roomIndex) != 62) {
                    // The count runs whether or not the player is near and stops at 100. The
                    // warning fires on the first near tick at 100 and restarts the count, so a
                    // player who stays near hears it every 100 ticks.
                    if (++idleTicks >= 100) {
                        idleTicks = 100;
                    }
                    if (Talviza.instance.isPlayerNear()) {
                        if (idleTicks == 100) {
                            idleTicks = 0;
                            Talviza.currentActor.startY = 5;
                            Dialogue.say(Dialogue.lateWarningLine);
                            HudRenderer.drawHealthBar(2);
                        }
                    } else {
                        Talviza.currentActor.startY = 1000;
                    }
                } else {
                    Talviza.currentActor.speedX = 9;
                }
            } else if (Talviza.currentActor.speedX == 9) {
                if (GameState.toCode(Talviza.roomIndex) != 62) {
                    Talviza.clearRoute();
                    Talviza.currentActor.speedX = 8;
                    Talviza.currentActor.startY = 1000;
                } else {
                    Talviza.currentActor.startY = 6;
                    Talviza.advanceRound();
                }
            } else if (Talviza.currentActor.speedX == 10) {
                StageTimer.paused = true;
                // Keeps only the bits set in 0x5FFF7, which clears bit 3 (value 8), bit 17 and
                // every bit from 19 up.
                Talviza.triggerMask &= 0x5FFF7;
            }
            return;
        } else if (StageTimer.step == 0) {
            Talviza.currentActor.startY = 2;
            // Reaching target 2 in state 10 starts the step 0 wait in state 12 with a fresh count.
            if (Talviza.currentActor.speedX == 10 && Talviza.currentActor.resumeGoal == 2) {
                idleTicks = 0;
                Talviza.currentActor.speedX = 12;
            }
            if (Talviza.currentActor.speedX == 12) {
                if (Talviza.sprites[0].posX >= 96) {
                    // The 500-tick wait counts only while actor 0 is at posX 96 or more. In stage
                    // 5, bit 0x10 of actor 0's objects ends it early.
                    if (++idleTicks >= 500 || (StageTimer.stage == 5 && (Talviza.sprites[0].objects & 0x10) == 16)) {
                        Talviza.currentActor.speedX = 13;
                    }
                }
            } else if (Talviza.currentActor.speedX == 13) {
                // The masks test the 16-unit cell with posX 160 to 175 and posY 16 to 31, which
                // holds (164, 22), actor 3's reset position. Outside it, the actor stops with no
                // goal. Inside it, state 12 resumes at idleTicks 100, so 400 more counted ticks
                // pass before state 13 comes again.
                if (Talviza.sprites[0].posX >= 96 && ((Talviza.sprites[0].posX & 0xF0) != 160 || (Talviza.sprites[0].posY & 0xF0) != 16)) {
                    Talviza.playerWindows[14] = 6;
                    Talviza.playerWindows[0] = 6;
                    if (Talviza.instance.isPlayerNear() && MonkAiController.autoMove) {
                        Talviza.currentActor.speedX = 11;
                    }
                    Talviza.currentActor.startY = 1000;
                    Talviza.currentActor.resumeGoal = -1;
                } else {
                    Talviza.currentActor.speedX = 12;
                    idleTicks = 100;
                }
            }
            return;
        } else {
            // Other steps are handled per stage. Stages 2 to 5 and 7 only choose pendingMessage
            // and fall through to checkpointRoutine below; any stage outside 1 to 7 returns.
            switch (StageTimer.stage) {
                case 1:
                    // Stage 1, step 2 is the intro: state 0 waits for a near player, 1 waits for
                    // the intro to end, and 2 waits for arrival at target 2, then moves to 4. In
                    // other steps, checkpointRoutine acts only in state 16, because it returns
                    // whenever the step is not 2.
                    if (StageTimer.step == 2) {
                        switch (Talviza.currentActor.speedX) {
                            case 0:
                                if (Talviza.instance.isPlayerNear()) {
                                    Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                                    MonkAiController.forceState(3);
                                    Dialogue.sayNow(Dialogue.introLine);
                                    Talviza.currentActor.speedX++;
                                    Talviza.currentActor.startY = 1000;
                                    // Clears bit 128 of actor 8's state, the same bit waitOrQuit
                                    // adds to this actor.
                                    Talviza.sprites[8].speedX &= 0x7F;
                                    break;
                                } else {
                                    Talviza.currentActor.startY = 3;
                                    break;
                                }
                            case 1:
                                if (!Dialogue.speaking) {
                                    Dialogue.say(Dialogue.introFollowUpLine);
                                    Talviza.currentActor.speedX++;
                                    MonkAiController.clearTarget();
                                    TriggerFlags.setFlag(TriggerFlags.flagSlot01);
                                    Talviza.music.play(MusicManager.TRACK_DAY);
                                    break;
                                }
                                break;
                            case 2:
                                Talviza.currentActor.startY = 2;
                                if (Talviza.currentActor.resumeGoal == 2) {
                                    Talviza.currentActor.speedX = 4;
                                    break;
                                }
                                break;
                        }
                    } else {
                        checkpointRoutine();
                    }
                    return;
                case 2:
                    pendingMessage = Dialogue.stage2Line;
                    break;
                case 3:
                    pendingMessage = Dialogue.stage3Line;
                    break;
                case 4:
                    pendingMessage = Dialogue.stage4Line;
                    break;
                case 5:
                    pendingMessage = Dialogue.stage5Line;
                    break;
                case 6:
                    // Applies in stage 6, step 2, until flag 30 is set. Without autoMove, the
                    // trigger line is said once speech stops and the flag is set. With autoMove,
                    // state 16 steers between targets 12 and 13, and other states go through the
                    // checkpoint sequence.
                    if (!TriggerFlags.isSet(TriggerFlags.flagSlot30) && StageTimer.step == 2) {
                        if (!MonkAiController.autoMove) {
                            if (!Dialogue.speaking) {
                                TriggerFlags.setFlag(TriggerFlags.flagSlot30);
                                MonkAiController.clearTarget();
                                Dialogue.say(Dialogue.stage6TriggerLine);
                                Talviza.music.playForState();
                            }
                            return;
                        }
                        if (Talviza.currentActor.speedX == 16) {
                            if (Talviza.instance.isPlayerNear()) {
                                // At target 12, silent, the AI is forced to 13 and the target line
                                // plays. Once resumeGoal reads 13, the target becomes 12;
                                // otherwise it is 13.
                                if (RoutineBase.atTarget() && Talviza.currentActor.resumeGoal == 12 && !Dialogue.speaking) {
                                    MonkAiController.forceState(13);
                                    Dialogue.say(Dialogue.stage6TargetLine);
                                    Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                                } else if (Talviza.currentActor.resumeGoal == 13) {
                                    Talviza.currentActor.startY = 12;
                                } else {
                                    Talviza.currentActor.startY = 13;
                                }
                            } else {
                                waitOrQuit();
                            }
                            return;
                        } else {
                            pendingMessage = Dialogue.stage6Line;
                            checkpointRoutine();
                        }
                        return;
                    }
                    // After flag 30 is set, or in other steps of stage 6, the actor only wanders
                    // via updateWaitState.
                    updateWaitState();
                    return;
                case 7:
                    pendingMessage = Dialogue.stage7Line;
                    if (StageTimer.step == 2) {
                        // Setting inGame here also suppresses the dismiss line spoken in
                        // state 11.
                        Talviza.inGame = true;
                    }
                    break;
                default:
                    return;
            }
        }
        checkpointRoutine();
    }

    private static void waitOrQuit() {
        // For the first 40 calls the actor is only halted. waitCounter returns to 0 only when
        // update sees isPlayerNear(), so every caller shares these 40 ticks until then.
        if (SceneDirector.waitCounter < 40) {
            waitCounter++;
            Talviza.clearRoute();
            Talviza.mayPlanRoute = false;
            return;
        }
        // Past 40 ticks, the give-up is said once. Adding 128 makes later calls skip this block
        // until update strips the flag after speech ends; state 32 becomes 160, for example.
        if (Talviza.currentActor.speedX < 128) {
            Talviza.clearRoute();
            Dialogue.sayNow(Dialogue.giveUpLine);
            HudRenderer.drawHealthBar(2);
            Talviza.currentActor.speedX = Talviza.currentActor.speedX + 128;
            Talviza.mayPlanRoute = false;
        }
    }

    private static void updateDelay() {
        // Nothing happens until the actor stands on its target (resumeGoal equals startY). Any
        // tick away from it restarts the idle count.
        if (Talviza.currentActor.resumeGoal == Talviza.currentActor.startY) {
            if (!active) {
                return;
            }
            // The player is in the summon cell. A carried-over idleTicks of 100 or more, such as
            // 150 counted while the player was away, first gives the reminder and resets the
            // count.
            if (SceneDirector.matchLevel > 0) {
                if (SceneDirector.idleTicks >= 100) {
                    SceneDirector.idleTicks = 0;
                    Dialogue.say(Dialogue.reminderLine);
                    HudRenderer.drawHealthBar(2);
                    return;
                }
                if (!Dialogue.speaking) {
                    // matchLevel 1, the exact spot in mode 0: the pending line is spoken, the
                    // timer pauses and the music fades out.
                    if (SceneDirector.matchLevel != 2) {
                        Dialogue.say(SceneDirector.pendingMessage);
                        StageTimer.paused = true;
                        if (StageTimer.stage == 2 && StageTimer.step == 1) {
                            MonkAiController.setScriptMode(0);
                        }
                        Talviza.music.fadeOut(0.01D);
                        return;
                    }
                    // matchLevel 2, the same cell only: the approach line repeats after every 60
                    // silent ticks.
                    if (++SceneDirector.idleTicks >= 60) {
                        SceneDirector.idleTicks = 0;
                        Dialogue.say(Dialogue.approachLine);
                        HudRenderer.drawHealthBar(2);
                        return;
                    }
                } else if (StageTimer.paused && SceneDirector.matchLevel == 2) {
                    SceneDirector.idleTicks = 0;
                    StageTimer.paused = false;
                    Dialogue.sayNow(Dialogue.approachLine);
                    HudRenderer.drawHealthBar(2);
                    return;
                }
            } else {
                // With the player away and the actor at the summon target, the actor gives up into
                // state 11 after 400 ticks and pauses the timer.
                if (SceneDirector.idleTicks >= 400) {
                    Talviza.currentActor.speedX = 11;
                    StageTimer.paused = true;
                    return;
                }
                SceneDirector.idleTicks++;
            }
        } else {
            SceneDirector.idleTicks = 0;
        }
    }

    private static void checkEntry() {
        checkProximity(131, 71, 0);
    }

    // matchLevel: 0 = away, 2 = in the same 16-unit cell, 1 = on the exact spot in mode 0
    private static void checkProximity(int x, int y, int extra) {
        SceneDirector.matchLevel = 0;
        // Actor 0 at posZ 11 or above never matches.
        if (Talviza.sprites[0].posZ >= 11) {
            return;
        }
        int diff;
        // XOR marks the differing bits, and a result below 16 after OR-ing both means only the low
        // 4 bits differ, so both points share a 16-unit cell. For example, posX 133 against 131
        // gives 6 and posY 71 gives 0, so diff is 6: matchLevel 2 but not 1.
        if (((diff = (Talviza.sprites[0].posX ^ x) | (Talviza.sprites[0].posY ^ y)) >= 16)) {
            return;
        }
        SceneDirector.matchLevel = 2;
        if (diff != 0) {
            return;
        }
        if (Talviza.sprites[0].mode == 0) {
            SceneDirector.matchLevel = 1;
        }
    }

    // Each bit set in the stage's table entry selects an actor that must have reached the given target
    private static void checkRoomOccupancy(int stage, int[] table, int requiredTarget) {
        // active starts true, so a zero entry leaves it true. stage must be 1 to 7 to index the
        // 7-entry tables.
        SceneDirector.active = true;
        stage--;
        if (table[stage] != 0) {
            // Bits 1 to 16 select actor indices; bit 0 is never examined. For example, step1Actors[6] =
            // 2 sets only bit 1, so in stage 7 only actor 1 needs resumeGoal equal to requiredTarget.
            for (int actor = 1; actor < 17; actor++) {
                // step3Actors[5] = 16386 sets bits 1 and 14, so in stage 6, step 3, actors 1 and
                // 14 must have resumeGoal 1. The first actor off its target ends the scan.
                if ((table[stage] & 1 << actor) != 0) {
                    if (Talviza.sprites[actor].resumeGoal != requiredTarget) {
                        SceneDirector.active = false;
                        return;
                    }
                }
            }
        }
    }

    private static void checkpointRoutine() {
        // State 16 ends the checkpoint sequence and keeps the actor wandering in any step.
        if (Talviza.currentActor.speedX == 16) {
            updateWaitState();
            return;
        }
        if (StageTimer.step != 2) {
            return;
        }
        // Stage 2 skips straight to state 16, so no checkpoint lines are spoken there.
        if (StageTimer.stage == 2) {
            Talviza.currentActor.speedX = 16;
            return;
        }
        // The sequence runs 14 to 17 to 18 to 15 to 16. State 14 says the checkpoint line, 17
        // waits for silence, 18 sends the actor to target 0 and says pendingMessage, and 15 waits
        // for that line to end.
        if (Talviza.currentActor.speedX == 14) {
            Dialogue.say(Dialogue.checkpointLine);
            Talviza.currentActor.speedX = 17;
        }
        if (Talviza.currentActor.speedX == 17 && !Dialogue.speaking) {
            Talviza.currentActor.speedX = 18;
            idleTicks = 0;
        }
        if (Talviza.currentActor.speedX == 18) {
            Talviza.currentActor.speedX = 15;
            Talviza.currentActor.startY = 0;
            Dialogue.say(SceneDirector.pendingMessage);
            return;
        }
        if (Talviza.currentActor.speedX == 15) {
            if (!Dialogue.speaking) {
                Talviza.currentActor.speedX = 16;
                return;
            } else if (!Talviza.instance.isPlayerNear()) {
                Talviza.currentActor.speedX = 18;
                waitOrQuit();
            }
        }
    }

    private static void updateWaitState() {
        // While none of actors 2, 4 and 7 has target 1003, the actor wanders. Objects bit 8 pins
        // the target to 2, and on arrival a new target from 2 to 5 comes from the frame count:
        // frameCount 7 gives (7 & 3) + 2 = 5.
        if (Talviza.sprites[2].startY != 1003 && Talviza.sprites[4].startY != 1003 && Talviza.sprites[7].startY != 1003) {
            if ((Talviza.currentActor.objects & 8) == 8) {
                Talviza.currentActor.startY = 2;
            }
            if (Talviza.currentActor.resumeGoal == Talviza.currentActor.startY) {
                Talviza.currentActor.startY = (Talviza.frameCount & 3) + 2;
            }
        } else if (Talviza.currentActor.resumeGoal == Talviza.currentActor.startY) {
            Talviza.mayPlanRoute = false;
        } else {
            Talviza.currentActor.startY = 2;
            if ((Talviza.sprites[7].objects & 8) == 8) {
                Talviza.currentActor.startY = 3;
            }
        }
    }

    /**
     * True once actor 3 is in state 11, the hold state that update sets in several branches.
     */
    public static boolean isSubjectDone() {
        if (Talviza.sprites[3].speedX == 11) {
            return true;
        }
        return false;
    }

    static {
        // Each stage table has one entry for each stage 1 to 7, read at index stage - 1. A zero
        // means no required actors in the *Actors tables, and keep the default line in the *Lines
        // tables.
        int[] step1Actors = new int[7];
        step1Actors[1] = 25910;
        step1Actors[2] = 25894;
        step1Actors[3] = 25862;
        step1Actors[4] = 16774;
        step1Actors[5] = 16514;
        step1Actors[6] = 2;
        SceneDirector.step1Actors = step1Actors;
        int[] step1Lines = new int[7];
        step1Lines[1] = (Dialogue.stage2SummonLine);
        step1Lines[2] = (Dialogue.stage3SummonLine);
        step1Lines[3] = (Dialogue.stage4SummonLine);
        SceneDirector.step1Lines = step1Lines;
        int[] step3Lines = new int[7];
        step3Lines[0] = (Dialogue.stage1Step3Line);
        step3Lines[1] = (Dialogue.stage2Line);
        step3Lines[3] = (Dialogue.stage4Step3Line);
        SceneDirector.step3Lines = step3Lines;
        int[] step3Actors = new int[7];
        step3Actors[0] = 25906;
        step3Actors[1] = 25906;
        step3Actors[2] = 25890;
        step3Actors[3] = 26018;
        step3Actors[4] = 16514;
        step3Actors[5] = 16386;
        SceneDirector.step3Actors = step3Actors;
        int[] step5Actors = new int[7];
        step5Actors[0] = 17206;
        step5Actors[1] = 16694;
        step5Actors[2] = 16422;
        step5Actors[3] = 16550;
        step5Actors[5] = 16386;
        SceneDirector.step5Actors = step5Actors;
        // 56-entry path table given to actor 3 by resetState; entries not set stay 0.
        int[] path = new int[56];
        path[0] = 3;
        path[1] = 136;
        path[2] = 65;
        path[3] = 4;
        path[5] = 35;
        path[6] = 72;
        path[7] = 2;
        path[9] = 84;
        path[10] = 60;
        path[11] = 2;
        path[13] = 164;
        path[14] = 22;
        path[15] = 2;
        path[17] = 164;
        path[18] = 116;
        path[21] = 165;
        path[22] = 33;
        path[23] = 2;
        path[25] = 156;
        path[26] = 42;
        path[27] = 2;
        path[29] = 199;
        path[30] = 39;
        path[32] = 1;
        path[33] = 104;
        path[34] = 97;
        path[35] = 2;
        path[37] = 93;
        path[38] = 41;
        path[39] = 17;
        path[40] = 3;
        path[41] = 170;
        path[42] = 161;
        path[44] = 2;
        path[45] = 77;
        path[46] = 163;
        path[47] = 4;
        path[48] = 3;
        path[49] = 120;
        path[50] = 69;
        path[51] = 4;
        path[52] = 2;
        path[53] = 129;
        path[54] = 89;
        path[55] = 2;
        SceneDirector.pathData = path;
    }
}
