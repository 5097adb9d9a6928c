package talviza.scene;

import talviza.Talviza;
import talviza.Actor;
import talviza.Dialogue;
import talviza.StageTimer;
import talviza.TriggerFlags;

public class RoutineBase {
    /**
     * Random detour: ammo of 50 or more while not blinking sends the actor to a random path entry
     * and returns true while the detour lasts, so callers skip their schedule. Rank set to 5 drops
     * to 4 at once; calls at ranks 4 to 2 return true, and the call that reaches 0 restores the
     * saved target and returns false. While ammo stays at 50 or more, rank is set back to 5 on
     * every call.
     */
    public static boolean isPaused() {
        if (Talviza.player.ammo >= 50 && !Talviza.player.blinking) {
            if (Talviza.player.rank == 0) {
                // Only the first trigger saves the scheduled target; a retrigger during a detour
                // keeps the one already saved.
                Talviza.player.targetX = Talviza.player.startY;
                if (Talviza.paused) {}
            }
            // pathPoints must hold at least four ints or the modulo divides by zero. A random low
            // byte of 37 with 10 entries gives target 7.
            Talviza.player.startY = (Talviza.random & 0xFF) % (Talviza.player.pathPoints.length / 4);
            if (Talviza.paused) {}
            Talviza.player.rank = 5;
        }
        if (Talviza.player.rank != 0) {
            --Talviza.player.rank;
            if (Talviza.player.rank == 0) {
                Talviza.player.startY = Talviza.player.targetX;
                if (Talviza.paused) {}
                return false;
            }
            return true;
        }
        return false;
    }
    
    // path holds pairs of waypoint and the number of ticks to wait there
    static void followWaypoints(final int[] path) {
        boolean found = false;
        for (int i = 0; i < path.length; ++i) {
            if (Talviza.player.startY == path[i]) {
                found = true;
            }
        }
        // A target found nowhere in path restarts the route at path[0].
        if (!found) {
            Talviza.player.startY = path[0];
        }
        if (Talviza.player.currentY == Talviza.player.startY) {
            // cooldown is the pair index and wraps. With waitPath (4 pairs), index 3 becomes 0,
            // giving target path[0] = 0 and a wait of path[1] = 50 ticks.
            if (Talviza.player.delay <= 0) {
                ++Talviza.player.cooldown;
                Talviza.player.cooldown %= path.length / 2;
                Talviza.player.startY = path[Talviza.player.cooldown << 1];
                Talviza.player.delay = path[(Talviza.player.cooldown << 1) + 1];
                final Actor[] actors = Talviza.actors;
            }
            else {
                --Talviza.player.delay;
            }
        }
    }
    
    /**
     * Returns true while an alert is starting or underway. The flag makes each alert fire once;
     * the target saved in targetX comes back when the message ends.
     */
    static boolean tryAlert(final int messageId, final int flag, final boolean requireArrival, final int requiredStage) {
        final int[] messages = { messageId };
        if (requiredStage <= 0 || requiredStage == StageTimer.stage) {
            if (Talviza.player.blinking) {
                if (!Dialogue.busy) {
                    Talviza.player.blinking = false;
                    Talviza.player.startY = Talviza.player.targetX;
                    TriggerFlags.setFlag(flag);
                }
                return true;
            }
            if ((!requireArrival || atTarget()) && Talviza.instance.isAdjacentStart()) {
                if (!Dialogue.busy) {
                    if (!TriggerFlags.isSet(flag) && MonkAiController.autoMove) {
                        Dialogue.saySequence(messages);
                        // A running detour is cancelled first and the real target restored, so
                        // targetX never holds a detour target.
                        if (Talviza.player.rank != 0) {
                            Talviza.player.startY = Talviza.player.targetX;
                            Talviza.player.rank = 0;
                        }
                        Talviza.player.targetX = Talviza.player.startY;
                        Talviza.player.startY = 1000;
                        Talviza.player.blinking = true;
                        Talviza.resetCounters();
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public static void resetSprite(final int index) {
        Actor.setActorState(Talviza.actors[index], 0, 0, 0, 2);
        Talviza.actors[index].selected = false;
        Talviza.actors[index].speedX = 0;
        Talviza.actorStates[index].active = false;
    }
    
    static void goToRoom(final int conversation) {
        Talviza.resetCounters();
        Talviza.player.startY = 1000;
        MonkAiController.setAnimation(0);
        // Actor 0 counts as arrived before the conversation starts.
        Talviza.actors[0].currentY = Talviza.actors[0].startY;
        MonkAiController.setTarget(Talviza.player);
        Dialogue.startConversation(conversation);
    }
    
    static boolean atTarget() {
        if (Talviza.player.currentY == Talviza.player.startY) {
            return true;
        }
        return false;
    }
    
    static boolean spriteAtTarget(final int index) {
        if (Talviza.actors[index].currentY == Talviza.actors[index].startY) {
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
