package talviza.scene;

import talviza.ActorManager;
import talviza.Talviza;
import talviza.Actor;
import talviza.ActorState;
import talviza.AnimationOverlay;
import talviza.Dialog;
import talviza.GameState;
import talviza.GrowableByteArray;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.audio.MusicManager;

/**
 * Scripted opening sequence. Talviza.player.speedX is the step number: each case waits for its
 * condition, does its work once, then increments speedX, so the cases must stay in this order.
 * Steps past 20 fall into the default and do nothing.
 */
public final class OpeningSequence extends RoutineBase {

    /**
     * Counts update calls during step 5. It is zeroed by reset() and again when step 4 finishes,
     * so the count toward 40 starts fresh each time.
     */
    public static int tick;

    /**
     * Restores actor 6 to its defaults and attaches sequenceTable as its path. The actor is left
     * unselected until start() runs.
     */
    public static void reset() {
        Talviza.actors[6].posX          = 0;
        Talviza.actors[6].posY          = 0;
        Talviza.actors[6].posZ          = 0;
        Talviza.actors[6].flags         = 0;
        Talviza.actors[6].animSpeed     = 0x1FFF;
        tick                     = 0;
        Talviza.actors[6].height        = 5;
        Talviza.actors[6].pathPoints    = sequenceTable;
        Talviza.actors[6].selected      = false;
    }

    public static void update(Talviza game) {
        // While paused or while the player is unselected, no step advances. actionPending is
        // cleared so no pending action carries over.
        if (isPaused()) return;

        if (!Talviza.player.selected) {
            Talviza.actionPending = false;
            return;
        }

        // Before stage 6 the inner switch has only a default, so the script does not run at all
        // until stage 6.
        if (StageTimer.stage < 6) {
            switch (StageTimer.step) {
                default:
                    break;
            }
            return;
        }

        Actor adso = Talviza.actors[0];
        Actor jorge = Talviza.actors[1];

        switch (Talviza.player.speedX) {
            case 0:
                Talviza.player.startY = 3;
                // Step 0 waits for a key whose code maps to 115.
                if (GameState.toCode(Talviza.keyCode) == 115) {
                    ScreenControl.forceState(0x0F);
                    GrowableByteArray.enableFlag();
                    Dialog.showNow(Dialog.openingLine);
                    Talviza.player.speedX++;
                    Talviza.audio.play(MusicManager.TRACK_INCIDENTAL);
                }
                break;

            case 1:
                // This runs on every call until the dialog ends, so FollowerController.finished
                // follows adso.ammo (above 10 or not) the whole time.
                if (adso.ammo > 10) {
                    FollowerController.finished = true;
                    jorge.startY = 0x03EE;
                } else {
                    FollowerController.finished = false;
                }
                if (!Dialog.busy) {
                    SlotTable.setSlotPosition(0, 20, 105, 27);
                    Talviza.player.speedX++;
                }
                break;

            case 2:
                if (SlotTable.hasFlag(0, 1)) {
                    Dialog.show(Dialog.followLine);
                    Talviza.player.speedX++;
                }
                Talviza.actionPending = false;
                break;
            // Until slot 0 has flag 2, this step only drives SlotTable.counter0. The value is 1
            // while the dialog is busy and key 0x70 is not held, and 0xFF otherwise. When a skip
            // is requested, counter0 is left unchanged. The step advances only once the flag is
            // set and the dialog is idle.
            case 3:
                if (!SlotTable.hasFlag(0, 2)) {
                    if (!Talviza.skipRequested) {
                        if ((Talviza.keyCode != 0x70) && Dialog.busy) {
                            SlotTable.counter0 = 1;
                            break;
                        }
                        SlotTable.counter0 = 0xFF;
                        break;
                    } else {
                        break;
                    }
                }

                if (!Dialog.busy) {
                    Dialog.show(Dialog.waitLine);
                    Talviza.player.speedX++;
                }
                break;
            case 4:
                if (!Dialog.busy) {
                    tick = 0;
                    Talviza.player.speedX++;
                    Dialog.show(Dialog.resumeLine);
                }
                Talviza.actionPending = false;
                break;

            case 5:
                // Pre-increment: tick goes 1, 2, … and this fires on the 40th call after step 4
                // ended.
                if (++tick == 40) {
                    Talviza.clearScreen();
                    Talviza.player.startY = 1;
                    Talviza.inputEnabled = false;
                    SlotTable.clearFlag(0, 1);
                    SlotTable.drawSlots(adso.direction);
                    SlotTable.setSlotPosition(0, 0, 0, 0);
                    Talviza.player.speedX++;
                    ScreenControl.clearTarget();
                    // Written in the same call that advances to step 6.
                    StageTimer.tickCount = 0x1001;
                }
                break;
            case 6:
                // The key code 103, player.target 1 and adjacency must all hold on the same call.
                // Otherwise the step retries on the next call.
                if (GameState.toCode(Talviza.keyCode) == 103) {
                    Talviza.hud.visible = true;
                    if (Talviza.player.target == 1) {
                        if (Talviza.instance.isAdjacentStart()) {
                            FollowerController.finished = true;
                            jorge.startY = 0x03EE;
                            AnimationOverlay.loadAnimation(5, 160);
                            Talviza.player.speedX++;
                        }
                    }
                }
                break;
            case 7:
                // Waits until animation 5, loaded with 160 ticks in step 6, has run out.
                if (AnimationOverlay.getAnimTicks() == 0) {
                    Dialog.showNow(Dialog.closingLine);
                    Talviza.player.speedX++;
                }
                break;

            case 8:
                // This runs on every call while sprite 1 is at its target, whether or not the step
                // advances.
                if (spriteAtTarget(1)) {
                    ScreenControl.forceState(0x03EE);
                }
                if (!Dialog.busy) {
                    // Steps 8 and 9 pair up: this step starts the fade-in, and step 9 waits for it
                    // to end before starting the matching fade-out.
                    Actor.startFadeIn(0x00F04000, 4);
                    Talviza.player.speedX++;
                }
                break;
            case 9:
                if (!Actor.isFadeRunning()) {
                    ScreenControl.forceState(0x10);
                    Talviza.resetCounter(1);
                    ActorState.freeze();
                    Talviza.inputEnabled = true;
                    Talviza.pendingItem = -1;
                    Actor.startFadeOut(0x00F04000, 4);
                    Dialog.show(Dialog.startLine);
                    Talviza.player.speedX++;
                    ActorManager.resetPlayerAnim();
                }
                break;
            case 10:
                // Clears FollowerController.finished once adso passes x 0x14. This does not gate
                // the advance, which waits only for the fade.
                if (adso.posX > 0x14) {
                    FollowerController.finished = false;
                }
                if (!Actor.isFadeRunning()) {
                    Actor.stopFade();
                    Talviza.player.speedX++;
                }
                break;
            case 11:
                if (adso.posY > 0x38) {
                    Actor.startFadeIn(0, 2);
                    Talviza.audio.fadeTo(0.01);
                    Talviza.player.speedX++;
                }
                break;
            case 12:
                if (!Actor.isFadeRunning()) {
                    Actor.startFadeOut(0, 2);
                    Talviza.resetCounter(0);
                    Talviza.resetCounter(1);
                    // Places adso at x 0x48 and jorge at x 0x46, with the same y and z.
                    Actor.setActorState(adso, 0x48, 0x24, 0x18, 0);
                    Actor.setActorState(jorge, 0x46, 0x24, 0x18, 0);
                    ScreenControl.forceState(0x11);
                    FollowerController.finished = false;
                    Talviza.player.speedX++;
                    ActorManager.resetPlayerAnim();
                    Talviza.mask = -1;
                }
                break;
            case 13:
                // Steps 13 and 14 need adso to go past x 0x5F first and then back below x 0x38, in
                // that order.
                if (Talviza.actors[0].posX > 0x5F) {
                    Dialog.show(Dialog.riseLine);
                    Talviza.player.speedX++;
                }
                break;
            case 14:
                if (Talviza.actors[0].posX < 0x38) {
                    Dialog.show(Dialog.dropLine);
                    Talviza.player.speedX++;
                }
                break;
            case 15:
                // Waits until adso has reached its own target.
                if (adso.startY == adso.target) {
                    Actor.startFadeIn(0, 1);
                    Dialog.show(Dialog.settleLine);
                    Talviza.player.speedX++;
                }
                break;
            case 16:
                if (!Actor.isFadeRunning()) {
                    Actor.startFadeOut(0, 2);
                    // Animations 6 and 7 are each loaded with 600 ticks. The next step starts its
                    // fade-in once fewer than 200 remain, so the fade begins while the animation
                    // is still playing.
                    AnimationOverlay.loadAnimation(6, 600);
                    Talviza.player.speedX++;
                }
                break;
            case 17:
                if (AnimationOverlay.getAnimTicks() < 200) {
                    Actor.startFadeIn(0, 2);
                    Talviza.player.speedX++;
                }
                break;
            case 18:
                if (!Actor.isFadeRunning()) {
                    Actor.startFadeOut(0, 2);
                    AnimationOverlay.loadAnimation(7, 600);
                    Talviza.player.speedX++;
                }
                break;
            case 19:
                if (AnimationOverlay.getAnimTicks() < 200) {
                    Actor.startFadeIn(0, 2);
                    Talviza.player.speedX++;
                }
                break;
            case 20:
                if (!Actor.isFadeRunning()) {
                    // Final step. speedX becomes 21, which hits the default, so later calls do
                    // nothing here.
                    Talviza.skipRequested = true;
                    Talviza.sceneDone = true;
                    Talviza.player.speedX++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Places actor 6 at (20, 107, 24), the same values as the last row of sequenceTable, selects
     * it and restarts its step counter at 0.
     */
    public static void start() {
        Actor.setActorState(Talviza.actors[6],
                20, 107, 24, 1);
        Talviza.actors[6].selected = true;
        Talviza.actors[6].speedX = 0;
    }

    // Path points for actor 6
    private static int[] sequenceTable = new int[] {
            0,                  188   , 0x15  , 2,
            0,                  0x12  , 36    , 24,
            0,                  0x3D  , 51    , 15,
            1,                  20    , 107   , 24
    };
}
