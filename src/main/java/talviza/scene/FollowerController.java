/*
 * Drives the companion actor each tick. resetFollower places sprites[1] beside actor 0 and hands
 * it the static path table. update stores the game and does nothing once finished is set.
 * Otherwise it voices timer events and maps StageTimer.step to a state code in currentActor.speedX
 * and a target in currentActor.startY. A step line is spoken only on the tick the state changes,
 * and only if the player is near.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.ActorDataTables;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.StageTimer;

public final class FollowerController {
    private static Talviza game;
    private static int targetState;
    public static int stepCount;
    public static boolean waiting;
    public static boolean finished;
    private static int[] pathData;

    public static void resetFollower() {
        Talviza.sprites[1].type = 32;
        Talviza.sprites[1].wantedObjects = 192;
        Talviza.sprites[1].doorMask = 203816;
        Talviza.sprites[1].startX = 16;
        // Starts two units left of actor 0, with posY one greater and the same posZ, so actor 0
        // has to be placed first.
        Talviza.sprites[1].posX = Talviza.sprites[0].posX - 2;
        Talviza.sprites[1].posY = Talviza.sprites[0].posY + 1;
        Talviza.sprites[1].posZ = Talviza.sprites[0].posZ;
        Talviza.sprites[1].mode = 1;
        Talviza.sprites[1].drawOffsetY = -32;
        Talviza.sprites[1].resumeGoal = -1;
        targetState = 0;
        stepCount = 0;
        Talviza.sprites[1].frameTable = ActorDataTables.companionFrames;
        // The static array itself is handed over, so every reset gives the same table.
        Talviza.sprites[1].pathPoints = pathData;
        Talviza.sprites[1].height = 0;
        waiting = false;
        finished = false;
    }

    public static void update(Talviza talvizaGame) {
        game = talvizaGame;
        if (finished) {
            return;
        }
        if (SlotTable.hasObjects(0, 8)) {
            Talviza.indicatorOn = false;
        }
        // Nothing here clears dawnSoon, so the line is queued on every tick while it stays set.
        if (StageTimer.dawnSoon) {
            Dialogue.say(Dialogue.dawnSoonLine);
        }
        // lampPhase goes back to 0 after its message, so each phase line is said once per phase
        // change.
        if (StageTimer.lampPhase == 1) {
            StageTimer.lampPhase = 0;
            Dialogue.say(Dialogue.lampLowLine);
        } else if (StageTimer.lampPhase == 2) {
            // Phase 2 puts the lamp out: it speaks at once, starts a 512-tick dark countdown,
            // redraws the scene and takes objects bit 128 from slot 1.
            StageTimer.lampPhase = 0;
            StageTimer.lampLit = false;
            Dialogue.sayNow(Dialogue.lampOutLine);
            StageTimer.darkCountdown = 512;
            Talviza.refreshScene();
            SlotTable.removeObjects(1, 128);
        }
        int dialogueId;
        // Steps 1, 3 and 5 pick a target state and a line for the check below. Step 6 and the rest
        // set the actor directly and return. In step 1, actor 11 in state 3 instead holds this
        // actor with startY 1000 and state 0.
        switch (StageTimer.step) {
            case 1:
                if (Talviza.sprites[11].speedX == 3) {
                    Talviza.currentActor.startY = 1000;
                    Talviza.currentActor.speedX = 0;
                    return;
                }
                // falls through to step 5 handling
            case 5:
                Talviza.currentActor.startY = 0;
                targetState = 1;
                dialogueId = Dialogue.followerStep5Line;
                break;
            case 3:
                Talviza.currentActor.startY = 1;
                targetState = 7;
                dialogueId = Dialogue.followerStep3Line;
                break;
            case 6:
                Talviza.currentActor.speedX = 6;
                Talviza.currentActor.startY = 2;
                return;
            default:
                Talviza.currentActor.startY = 1000;
                return;
        }
        // Comparing with the stored state makes the line fire once per change. Entering step 3
        // from state 1 speaks followerStep3Line and sets 7, and later step 3 ticks find 7 and stay
        // silent. A far player misses the line, because the state is set anyway.
        if (Talviza.currentActor.speedX != targetState) {
            if (game.isPlayerNear()) {
                Dialogue.say(dialogueId);
            }
            Talviza.currentActor.speedX = targetState;
        }
    }

    static {
        // Builds the 24-entry table that resetFollower gives to sprites[1].pathPoints; entries not
        // set stay 0.
        int[] table = new int[24];
        table[1] = (131);
        table[2] = (73);
        table[3] = (2);
        table[4] = (1);
        table[5] = (37);
        table[6] = (79);
        table[7] = (2);
        table[8] = (1);
        table[9] = (168);
        table[10] = (24);
        table[12] = (1);
        table[13] = (18);
        table[14] = (38);
        table[15] = (24);
        table[16] = (1);
        table[17] = (30);
        table[18] = (52);
        table[19] = (24);
        table[21] = (77);
        table[22] = (67);
        table[23] = (15);
        pathData = table;
    }
}
