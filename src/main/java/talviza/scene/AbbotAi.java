package talviza.scene;

import talviza.Talviza;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TriggerFlags;

/**
 * Schedule for actor 10, keyed on StageTimer.step. Talviza.currentActor.speedX is the phase of the
 * scripted sequences (10 and up on the stage 4 night), and bits 1 and 2 of its coins mark the
 * greeting and the bottle as done.
 */
public final class AbbotAi extends RoutineBase {
    private static final int greetingLine = 54;
    private static final int bottleAskLine = 100;
    private static final int bottleGivenLine = 101;
    private static int[] pathData;
    // Waypoint pairs followed during the day.
    private static int[] dayRoute;

    static {
        // Four ints per entry: church, refectory, three spots by the shed that holds object 13
        // (85, 157, 6), the night place, and entry 6 facing the girl's target (95, 75, 0) on the
        // stage 4 night. Entries 0 and 1 take free seats next
        // to the other monks', and 3 is a free place in the row of monks' cells.
        pathData = new int[] { 2, 141, 77, 2, 1, 43, 79, 2, 3, 84, 152, 0, 0, 211, 19, 0, 0, 96, 146, 0, 1, 90, 164, 0, 0, 93, 75, 0 };
        dayRoute = new int[] { 2, 50, 4, 50, 5, 50 };
    }

    public static void configureSprite() {
        // Starts at the night place (entry 3) and carries object 9.
        Talviza.sprites[10].posX = 211;
        Talviza.sprites[10].posY = 19;
        Talviza.sprites[10].posZ = 0;
        Talviza.sprites[10].objects = 0x200;
        Talviza.sprites[10].wantedObjects = 0x200;
        Talviza.sprites[10].doorMask = 0x1FFF;
        Talviza.sprites[10].coins = 0;
        Talviza.sprites[10].dead = false;
        Talviza.sprites[10].height = 9;
        Talviza.sprites[10].pathPoints = AbbotAi.pathData;
    }

    /**
     * ScriptSceneHandler calls this after the stage 5 night scene; the actor stays deselected.
     */
    public static void reset() {
        configureSprite();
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
            case 0: {
                if (StageTimer.stage == 4) {
                    nightVisit();
                    break;
                }
                Talviza.currentActor.startY = 3;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 1: {
                Talviza.currentActor.startY = 0;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 3: {
                Talviza.currentActor.startY = 1;
                Talviza.currentActor.speedX = 0;
                break;
            }
            case 6: {
                Talviza.currentActor.startY = 3;
                Talviza.currentActor.speedX = 0;
                break;
            }
            default: {
                atShed();
                break;
            }
        }
    }

    /**
     * Stage 4, step 0: lets the girl in, walks to entry 6 and, once she is there too and the player
     * is near, sets flagSlot31, which starts DoorSceneHandler's scene.
     */
    private static void nightVisit() {
        switch (Talviza.currentActor.speedX) {
            case 10: {
                Talviza.currentActor.startY = 6;
                if (atTarget() && spriteAtTarget(12) && Talviza.instance.isPlayerNear()) {
                    TriggerFlags.setFlag(TriggerFlags.flagSlot31);
                    ++Talviza.currentActor.speedX;
                }
                break;
            }
            case 11: {
                Talviza.currentActor.startY = 3;
                break;
            }
            default: {
                if (!TriggerFlags.isSet(TriggerFlags.flagSlot31)) {
                    DoorSceneHandler.enableSprite12();
                    Talviza.currentActor.speedX = 10;
                } else {
                    Talviza.currentActor.speedX = 11;
                }
                break;
            }
        }
    }

    /**
     * Steps 2, 4 and 5. Phase 0 walks dayRoute; the first time the player stands next to the actor
     * it says the greeting. After actor 5's remedy talk (bit 1 of its coins) the player can ask for
     * the bottle: phase 3 fetches object 13 and phase 4 brings it to the player.
     */
    private static void atShed() {
        switch (Talviza.currentActor.speedX) {
            case 1:
            case 2: {
                if (!Dialogue.speaking) {
                    MonkAiController.clearTarget();
                    Talviza.currentActor.speedX = (Talviza.currentActor.speedX == 2) ? 3 : 0;
                }
                return;
            }
            case 3: {
                Talviza.currentActor.startY = 1102;
                if (atTarget()) {
                    SlotTable.setSlotPosition(13, 0, 0, 0);
                    Talviza.currentActor.speedX = 4;
                }
                return;
            }
            case 4: {
                Talviza.currentActor.startY = 1000;
                if (Talviza.instance.isPlayerAdjacent() && !Dialogue.speaking) {
                    Dialogue.say(AbbotAi.bottleGivenLine);
                    SlotTable.addObjects(0, 0x2000);
                    Talviza.currentActor.coins |= 2;
                    Talviza.currentActor.speedX = 0;
                }
                return;
            }
        }
        Talviza.currentActor.speedX = 0;
        followWaypoints(AbbotAi.dayRoute);
        if (!Talviza.instance.isPlayerAdjacent() || Dialogue.speaking) {
            return;
        }
        if ((Talviza.currentActor.coins & 1) == 0) {
            startTalk(AbbotAi.greetingLine);
            Talviza.currentActor.coins |= 1;
            Talviza.currentActor.speedX = 1;
        } else if ((Talviza.currentActor.coins & 2) == 0 && (Talviza.sprites[5].coins & 1) != 0 && !SlotTable.hasObjects(0, 0x2000)) {
            startTalk(AbbotAi.bottleAskLine);
            Talviza.currentActor.speedX = 2;
        }
    }
}
