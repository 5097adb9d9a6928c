package talviza.scene;

import talviza.Talviza;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TriggerFlags;

/**
 * Schedule for actor 5, keyed on StageTimer.step. Talviza.currentActor.speedX is the phase of the
 * scripted talks, and bits 1 and 2 of its coins mark the remedy talk and the cloth as done.
 */
public final class GuardAi extends RoutineBase {
    private static final int bodyFoundLine = 93;
    private static final int autopsyLine = 69;
    private static final int stainsLine = 95;
    private static final int remedyLine = 99;
    private static final int hotWaterLine = 106;
    private static final int clothLine = 107;
    private static final int tourLine = 55;
    private static final int refectoryLine = 57;
    private static final int kitchenLine = 58;
    private static int[] pathData;

    static {
        // Four ints per entry: church, refectory, hospital, cell, bath, entry 5 where actor 2
        // finds this actor on stage 5, and the kitchen. Entries
        // 0 and 1 take free seats next to the other monks', 2 and 5 are the spots SpriteObject
        // uses on stages 2, 4 and 5, 3 is a free cell in the row of monks' cells, 4 is beside the
        // abbot's bath target, and 6 a free spot in room 8, where the lamp is left (line 74).
        pathData = new int[] { 2, 141, 73, 2, 1, 39, 79, 2, 2, 87, 183, 0, 0, 203, 19, 0, 2, 73, 163, 4, 2, 87, 184, 0, 2, 86, 40, 0 };
    }

    public static void configureSprite() {
        // Starts at the hospital (entry 2); door mask as for actors 2 and 14 (no library doors).
        Talviza.sprites[5].posX = 87;
        Talviza.sprites[5].posY = 183;
        Talviza.sprites[5].posZ = 0;
        Talviza.sprites[5].wantedObjects = 0;
        Talviza.sprites[5].doorMask = 0x1FFF;
        Talviza.sprites[5].coins = 0;
        Talviza.sprites[5].dead = false;
        Talviza.sprites[5].height = 6;
        Talviza.sprites[5].pathPoints = GuardAi.pathData;
    }

    public static void update(final Talviza talviza) {
        if (RoutineBase.isOnDetour()) {
            return;
        }
        if (!Talviza.currentActor.selected) {
            Talviza.mayPlanRoute = false;
            return;
        }
        switch (StageTimer.step) {
            case 0:
            case 6: {
                Talviza.currentActor.startY = 3;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 1: {
                if (StageTimer.stage == 4) {
                    reportBody();
                    break;
                }
                Talviza.currentActor.startY = 0;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 2: {
                // On stage 5 this actor waits at entry 5, where GuardBehavior removes it.
                if (StageTimer.stage == 5) {
                    Talviza.currentActor.startY = 5;
                    break;
                }
                if (StageTimer.stage == 1) {
                    tour();
                    break;
                }
                // SpriteObject places the player here once flagSlot05 (stage 2) or flagSlot19
                // (stage 4) is set.
                if ((StageTimer.stage == 2 && TriggerFlags.isSet(TriggerFlags.flagSlot05))
                        || (StageTimer.stage == 4 && TriggerFlags.isSet(TriggerFlags.flagSlot19))) {
                    autopsy();
                    break;
                }
                atHospital();
                break;
            }
            case 3: {
                Talviza.currentActor.startY = 1;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 4: {
                atHospital();
                break;
            }
            case 5: {
                Talviza.currentActor.startY = 0;
                Talviza.currentActor.speedX = 0;
                break;
            }
        }
    }

    /**
     * Stage 4, step 1. Phase 1 walks to the player and reports; phase 2, which SceneDirector waits
     * for, goes to the bath. The step before leaves speedX at 0, so the abbot sees 0 on his first
     * tick of this step.
     */
    private static void reportBody() {
        switch (Talviza.currentActor.speedX) {
            case 0: {
                Talviza.currentActor.speedX = 1;
                Talviza.currentActor.startY = 1000;
                break;
            }
            case 1: {
                Talviza.currentActor.startY = 1000;
                if (Talviza.instance.isPlayerNear() && !Dialogue.speaking) {
                    Dialogue.say(GuardAi.bodyFoundLine);
                    Talviza.currentActor.speedX = 2;
                }
                break;
            }
            default: {
                Talviza.currentActor.startY = 4;
                break;
            }
        }
    }

    /**
     * Stage 1, step 2. Once the abbot's introduction is over (flagSlot01) this actor offers the
     * player a tour of the lower floor, says the refectory's and the kitchen's lines when both
     * stand there, and then ends the hour.
     */
    private static void tour() {
        switch (Talviza.currentActor.speedX) {
            case 0: {
                Talviza.currentActor.startY = 2;
                if (TriggerFlags.isSet(TriggerFlags.flagSlot01)) {
                    Talviza.currentActor.startY = 1000;
                    if (Talviza.instance.isPlayerAdjacent() && !Dialogue.speaking) {
                        startTalk(GuardAi.tourLine);
                        ++Talviza.currentActor.speedX;
                    }
                }
                break;
            }
            case 1: {
                if (!Dialogue.speaking) {
                    MonkAiController.clearTarget();
                    ++Talviza.currentActor.speedX;
                }
                break;
            }
            case 2:
            case 3: {
                Talviza.currentActor.startY = Talviza.currentActor.speedX == 2 ? 1 : 6;
                if (atTarget() && Talviza.instance.isPlayerNear() && !Dialogue.speaking) {
                    Dialogue.say(Talviza.currentActor.speedX == 2 ? GuardAi.refectoryLine : GuardAi.kitchenLine);
                    ++Talviza.currentActor.speedX;
                }
                break;
            }
            case 4: {
                if (!Dialogue.speaking) {
                    StageTimer.timer = 200;
                    ++Talviza.currentActor.speedX;
                }
                break;
            }
        }
    }

    private static void autopsy() {
        // Day 4 prime's report leaves phase 2, so the stains talk starts from phase 0 here.
        if (StageTimer.stage == 4 && Talviza.currentActor.speedX == 2) {
            Talviza.currentActor.speedX = 0;
        }
        switch (Talviza.currentActor.speedX) {
            case 0: {
                Talviza.currentActor.startY = 2;
                if (Talviza.instance.isPlayerAdjacent() && !Dialogue.speaking) {
                    startTalk(StageTimer.stage == 2 ? GuardAi.autopsyLine : GuardAi.stainsLine);
                    ++Talviza.currentActor.speedX;
                }
                break;
            }
            case 1: {
                if (!Dialogue.speaking) {
                    // The end of the talk ends the hour. On stage 2 the next step releases the
                    // follower; stage 4 has no later step that releases it, so the end of the
                    // talk does it. Phase 3 keeps the stage 4 restart above from running again.
                    StageTimer.paused = true;
                    if (StageTimer.stage == 4) {
                        MonkAiController.clearTarget();
                        FollowerController.waiting = false;
                    }
                    Talviza.currentActor.speedX = 3;
                }
                break;
            }
            default: {
                Talviza.currentActor.startY = 2;
                break;
            }
        }
    }

    /**
     * The remedy talk follows the fume alert (flagSlot17). Hot water (object 14 after the oven,
     * flagSlot24) is swapped for the cloth, object 17.
     */
    private static void atHospital() {
        switch (Talviza.currentActor.speedX) {
            case 3: {
                if (!Dialogue.speaking) {
                    MonkAiController.clearTarget();
                    Talviza.currentActor.speedX = 0;
                }
                return;
            }
            case 4: {
                if (!Dialogue.speaking) {
                    Dialogue.say(GuardAi.clothLine);
                    SlotTable.removeObjects(0, 0x4000);
                    SlotTable.addObjects(0, 0x20000);
                    // Actor 14's talk (flagSlot21) loads the hour's timer only if the cloth is
                    // already held; when that talk came first, giving the cloth loads it.
                    if (TriggerFlags.isSet(TriggerFlags.flagSlot21)) {
                        StageTimer.timer = 200;
                    }
                    Talviza.currentActor.coins |= 2;
                    Talviza.currentActor.speedX = 3;
                }
                return;
            }
        }
        Talviza.currentActor.speedX = 0;
        Talviza.currentActor.startY = 2;
        if (!atTarget() || !Talviza.instance.isPlayerAdjacent() || Dialogue.speaking) {
            return;
        }
        if ((Talviza.currentActor.coins & 1) == 0 && TriggerFlags.isSet(TriggerFlags.flagSlot17)) {
            startTalk(GuardAi.remedyLine);
            Talviza.currentActor.coins |= 1;
            Talviza.currentActor.speedX = 3;
        } else if ((Talviza.currentActor.coins & 2) == 0 && SlotTable.hasObjects(0, 0x4000) && TriggerFlags.isSet(TriggerFlags.flagSlot24)) {
            startTalk(GuardAi.hotWaterLine);
            Talviza.currentActor.speedX = 4;
        }
    }
}
