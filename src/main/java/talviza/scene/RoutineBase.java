package talviza.scene;

import talviza.Talviza;
import talviza.SpriteObject;
import talviza.Dialogue;
import talviza.StageTimer;
import talviza.TriggerFlags;

public class RoutineBase {
    /**
     * Random detour: ammo of 50 or more while not alerting sends the actor to a random path entry
     * and returns true while the detour lasts, so callers skip their schedule. Rank set to 5 drops
     * to 4 at once; calls at ranks 4 to 2 return true, and the call that reaches 0 restores the
     * saved target and returns false. While ammo stays at 50 or more, rank is set back to 5 on
     * every call.
     */
    public static boolean isOnDetour() {
        if (Talviza.currentActor.ammo >= 50 && !Talviza.currentActor.alerting) {
            if (Talviza.currentActor.rank == 0) {
                // Only the first trigger saves the scheduled target; a retrigger during a detour
                // keeps the one already saved.
                Talviza.currentActor.savedGoal = Talviza.currentActor.startY;
            }
            // pathPoints must hold at least four ints or the modulo divides by zero. A random low
            // byte of 37 with 10 entries gives target 7.
            Talviza.currentActor.startY = (Talviza.randomValue & 0xFF) % (Talviza.currentActor.pathPoints.length / 4);
            Talviza.currentActor.rank = 5;
        }
        if (Talviza.currentActor.rank != 0) {
            --Talviza.currentActor.rank;
            if (Talviza.currentActor.rank == 0) {
                Talviza.currentActor.startY = Talviza.currentActor.savedGoal;
                return false;
            }
            return true;
        }
        return false;
    }
    
    // path holds pairs of waypoint and the number of ticks to wait there
    static void followWaypoints(final int[] path) {
        boolean found = false;
        for (int i = 0; i < path.length; i += 2) {
            if (Talviza.currentActor.startY == path[i]) {
                found = true;
            }
        }
        // A target found nowhere in path restarts the route at path[0].
        if (!found) {
            Talviza.currentActor.startY = path[0];
        }
        if (Talviza.currentActor.resumeGoal == Talviza.currentActor.startY) {
            // waypointIndex is the pair index and wraps. With waitPath (4 pairs), index 3 becomes 0,
            // giving target path[0] = 0 and a wait of path[1] = 50 ticks.
            if (Talviza.currentActor.delay <= 0) {
                ++Talviza.currentActor.waypointIndex;
                Talviza.currentActor.waypointIndex %= path.length / 2;
                Talviza.currentActor.startY = path[Talviza.currentActor.waypointIndex << 1];
                Talviza.currentActor.delay = path[(Talviza.currentActor.waypointIndex << 1) + 1];
            }
            else {
                --Talviza.currentActor.delay;
            }
        }
    }
    
    /**
     * Returns true while an alert is starting or underway. The flag makes each alert fire once;
     * the target saved in savedGoal comes back when the message ends.
     */
    static boolean tryAlert(final int messageId, final int flag, final boolean requireArrival, final int requiredStage) {
        final int[] messages = { messageId };
        if (requiredStage <= 0 || requiredStage == StageTimer.stage) {
            if (Talviza.currentActor.alerting) {
                if (!Dialogue.speaking) {
                    Talviza.currentActor.alerting = false;
                    Talviza.currentActor.startY = Talviza.currentActor.savedGoal;
                    TriggerFlags.setFlag(flag);
                }
                return true;
            }
            if ((!requireArrival || atTarget()) && Talviza.instance.isPlayerAdjacent()) {
                if (!Dialogue.speaking) {
                    if (!TriggerFlags.isSet(flag) && MonkAiController.autoMove) {
                        Dialogue.saySequence(messages);
                        // A running detour is cancelled first and the real target restored, so
                        // savedGoal never holds a detour target.
                        if (Talviza.currentActor.rank != 0) {
                            Talviza.currentActor.startY = Talviza.currentActor.savedGoal;
                            Talviza.currentActor.rank = 0;
                        }
                        Talviza.currentActor.savedGoal = Talviza.currentActor.startY;
                        Talviza.currentActor.startY = 1000;
                        Talviza.currentActor.alerting = true;
                        Talviza.clearRoute();
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public static void resetSprite(final int index) {
        SpriteObject.setActorState(Talviza.sprites[index], 0, 0, 0, 2);
        Talviza.sprites[index].selected = false;
        Talviza.sprites[index].speedX = 0;
        Talviza.spriteStates[index].active = false;
    }
    
    static void startTalk(final int conversation) {
        Talviza.clearRoute();
        Talviza.currentActor.startY = 1000;
        MonkAiController.setScriptMode(0);
        // Actor 0 counts as arrived before the conversation starts.
        Talviza.sprites[0].resumeGoal = Talviza.sprites[0].startY;
        MonkAiController.setTarget(Talviza.currentActor);
        Dialogue.startConversation(conversation);
    }
    
    static boolean atTarget() {
        if (Talviza.currentActor.resumeGoal == Talviza.currentActor.startY) {
            return true;
        }
        return false;
    }
    
    static boolean spriteAtTarget(final int index) {
        if (Talviza.sprites[index].resumeGoal == Talviza.sprites[index].startY) {
            return true;
        }
        return false;
    }
    
    /**
     * Distance from (x, y) to (41, 89), truncated: (44, 93) gives sqrt(9 + 16) = 5.
     */
    static int distanceTo(int x, int y, final int otherX, final int otherY) {
        x = Math.abs(x - 41);
        y = Math.abs(y - 89);
        return (int)Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
    }
}
