package talviza.scene;

import talviza.Talviza;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TriggerFlags;

/**
 * Schedule for actor 8, keyed on StageTimer.step. Talviza.currentActor.speedX is the phase of the
 * scripted talks, and 128 added on top means the routine is waiting for a dialogue to end.
 */
public final class MonkAi extends RoutineBase {
    private static final int welcomeLine = 49;
    private static final int comeLine = 50;
    private static final int cellLine = 51;
    private static final int lampLine = 74;
    private static int[] pathData;

    static {
        // Four ints per entry: church, refectory, kitchen, cell, and entry 4 outside the player's
        // cell, next to the abbot's target 5 (165, 33, 2).
        // Entries 0 and 1 take free seats next to the other monks', 2 is by the lamp's place
        // (90, 42, 4), and 3 is a free cell in the row of monks' cells.
        pathData = new int[] { 2, 141, 75, 2, 1, 41, 79, 2, 2, 92, 40, 0, 0, 207, 19, 0, 1, 168, 34, 2 };
    }

    public static void configureSprite() {
        // Starts in the player's cell, clear of his way out (a chosen spot), and carries object 8.
        Talviza.sprites[8].posX = 141;
        Talviza.sprites[8].posY = 199;
        Talviza.sprites[8].posZ = 0;
        Talviza.sprites[8].objects = 0x100;
        Talviza.sprites[8].wantedObjects = 0x100;
        Talviza.sprites[8].doorMask = 0x1FFF;
        Talviza.sprites[8].dead = false;
        Talviza.sprites[8].height = 7;
        Talviza.sprites[8].pathPoints = MonkAi.pathData;
    }

    public static void update(final Talviza talviza) {
        if (RoutineBase.isOnDetour()) {
            return;
        }
        if (!Talviza.currentActor.selected) {
            Talviza.mayPlanRoute = false;
            return;
        }
        // SceneDirector strips the wait bit itself when the abbot's introduction starts.
        if (Talviza.currentActor.speedX >= 128) {
            if (Dialogue.speaking) {
                Talviza.currentActor.startY = 1000;
                return;
            }
            Talviza.currentActor.speedX &= 0x7F;
        }
        switch (StageTimer.step) {
            case 0:
            case 6: {
                Talviza.currentActor.startY = 3;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 1:
            case 5: {
                Talviza.currentActor.startY = 0;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 2: {
                if (StageTimer.stage == 1) {
                    welcome();
                    break;
                }
                atKitchen();
                break;
            }
            case 3: {
                Talviza.currentActor.startY = 1;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 4: {
                atKitchen();
                break;
            }
        }
    }

    /**
     * Stage 1, step 2: greets the player, leads the way to entry 4 and waits there. While the
     * player lags behind, the actor halts for 20 ticks and then calls, again each time the call
     * ends.
     */
    private static void welcome() {
        switch (Talviza.currentActor.speedX) {
            case 0: {
                Talviza.currentActor.startY = 1000;
                if (Talviza.instance.isPlayerNear() && !Dialogue.speaking) {
                    Dialogue.say(MonkAi.welcomeLine);
                    Talviza.currentActor.speedX = 1 + 128;
                }
                break;
            }
            case 1: {
                // Once the abbot's introduction is over (flagSlot01) there is nobody to lead.
                if (TriggerFlags.isSet(TriggerFlags.flagSlot01)) {
                    Talviza.currentActor.speedX = 2;
                    break;
                }
                Talviza.currentActor.startY = 4;
                if (!Talviza.instance.isPlayerNear()) {
                    if (Talviza.currentActor.delay < 20) {
                        ++Talviza.currentActor.delay;
                        Talviza.clearRoute();
                        Talviza.mayPlanRoute = false;
                        return;
                    }
                    Talviza.clearRoute();
                    // Calls only when nobody speaks, so the abbot's introduction is not cut off.
                    if (Dialogue.say(MonkAi.comeLine)) {
                        Talviza.currentActor.speedX += 128;
                    }
                    Talviza.mayPlanRoute = false;
                    return;
                }
                Talviza.currentActor.delay = 0;
                if (atTarget()) {
                    Dialogue.say(MonkAi.cellLine);
                    Talviza.currentActor.speedX = 2 + 128;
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
     * On stage 2, until flagSlot08 is set, the lamp talk starts when the player stands next to the
     * actor at the kitchen. flagSlot08 puts the lamp at (90, 42, 4) from then on.
     */
    private static void atKitchen() {
        if (StageTimer.stage != 2 || TriggerFlags.isSet(TriggerFlags.flagSlot08)) {
            Talviza.currentActor.startY = 2;
            Talviza.currentActor.speedX = 0;
            return;
        }
        switch (Talviza.currentActor.speedX) {
            case 0: {
                Talviza.currentActor.startY = 2;
                if (atTarget() && Talviza.instance.isPlayerAdjacent() && !Dialogue.speaking) {
                    startTalk(MonkAi.lampLine);
                    ++Talviza.currentActor.speedX;
                }
                break;
            }
            case 1: {
                if (!Dialogue.speaking) {
                    TriggerFlags.setFlag(TriggerFlags.flagSlot08);
                    // The lamp is put out now unless the follower already holds it.
                    if (!SlotTable.hasObjects(1, 128)) {
                        SlotTable.setSlotPosition(7, 90, 42, 4);
                    }
                    MonkAiController.clearTarget();
                    Talviza.currentActor.speedX = 0;
                }
                break;
            }
            default: {
                Talviza.currentActor.speedX = 0;
                break;
            }
        }
    }
}
