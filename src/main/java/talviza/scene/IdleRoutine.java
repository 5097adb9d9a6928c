/*
 * Drives a second actor that alternates between waypoint loops and a post where it hides itself.
 * reset places sprites[11] on idlePath and clears done. update yields to a random detour and skips
 * unselected actors. It then picks a behaviour from StageTimer.step: either waitAtPost, or a
 * followWaypoints loop over waitPath or alertPath. In step 1, a paused StageTimer in room 34 at
 * stage 2 starts a short arrival scene. That scene's phases are counted in currentActor.speedX.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.Dialogue;
import talviza.SpriteObject;
import talviza.StageTimer;
import talviza.audio.MusicManager;

/**
 * Each tick acts on Talviza.currentActor; StageTimer.step picks the behaviour, and currentActor.speedX is the
 * phase counter of the step 1 sequence.
 */
public final class IdleRoutine extends RoutineBase {
    private static int[] idlePath;
    /**
     * Pairs of waypoint and wait: waypoints 0, 1, 2 and 3, with 50 ticks at each.
     */
    private static int[] waitPath;
    /**
     * Waypoints 7, 8 and 9, with 20 ticks at each, used only in step 3.
     */
    private static int[] alertPath;
    /**
     * Set by waitAtPost when the actor reaches target 4 and is hidden. Step 1 reads it to bring
     * the actor back.
     */
    private static boolean done;

    static {
        // Four ints per entry; isOnDetour picks a random entry index using length / 4, here 40 / 4 =
        // 10 entries.
        idlePath = new int[] { 1, 166, 161, 0, 3, 100, 188, 0, 1, 136, 171, 2, 2, 168, 184, 2, 3, 143, 207, 0, 1, 136, 72, 2, 1, 169, 168, 0, 1, 41, 69, 2, 2, 39, 72, 2, 3, 41, 74, 2 };
        waitPath = new int[] { 0, 50, 1, 50, 2, 50, 3, 50 };
        alertPath = new int[] { 7, 20, 8, 20, 9, 20 };
    }
    
    public static void reset() {
        Talviza.sprites[11].posX = 151;
        Talviza.sprites[11].posY = 183;
        Talviza.sprites[11].posZ = 0;
        Talviza.sprites[11].doorMask = 6176;
        Talviza.sprites[11].dead = false;
        Talviza.sprites[11].height = 10;
        Talviza.sprites[11].pathPoints = IdleRoutine.idlePath;
        // Clearing done lets waitAtPost send the actor to its post again.
        IdleRoutine.done = false;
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
            waitAtPost();
            break;
        }
        case 1: {
            // When returning from a hidden post, the actor is placed again and its phase restarts
            // at 0.
            if (IdleRoutine.done) {
                SpriteObject.setActorState(Talviza.currentActor, 143, 206, 0, 1);
                IdleRoutine.done = false;
                Talviza.currentActor.speedX = 0;
            }
            // DailyRoutine's last step 0 phase sets StageTimer.paused. This block clears that
            // pause, places sprites[11] again and starts the arrival at phase 1.
            if (StageTimer.paused && Talviza.roomIndex == 34 && StageTimer.stage == 2) {
                StageTimer.paused = false;
                SpriteObject.setActorState(Talviza.sprites[11], 136, 95, 2, 1);
                Talviza.currentActor.speedX = 1;
                Talviza.clearRoute();
            }
            switch (Talviza.currentActor.speedX) {
                case 0: {
                    RoutineBase.followWaypoints(IdleRoutine.waitPath);
                    break;
                }
                case 1: {
                    Talviza.currentActor.startY = 5;
                    // Phase 1 waits for arrival at target 5 and for speech to be idle before
                    // starting the arrival line and music.
                    if (Talviza.currentActor.resumeGoal == 5 && !Dialogue.speaking) {
                        Dialogue.say(Dialogue.idleArrivalLine);
                        Talviza.currentActor.speedX = 2;
                        Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (!Dialogue.speaking) {
                        Talviza.currentActor.speedX = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    Talviza.currentActor.startY = 6;
                    if (StageTimer.step == 2) {
                        Talviza.currentActor.speedX = 0;
                        break;
                    }
                    break;
                }
            }
            break;
        }
        case 2: {
            RoutineBase.followWaypoints(IdleRoutine.waitPath);
            break;
        }
        case 3: {
            RoutineBase.followWaypoints(IdleRoutine.alertPath);
            break;
        }
        case 4: {
            RoutineBase.followWaypoints(IdleRoutine.waitPath);
            break;
        }
        case 5: {
            RoutineBase.followWaypoints(IdleRoutine.waitPath);
            break;
        }
        case 6: {
            waitAtPost();
            break;
        }
        }
    }
    
    /**
     * Runs in steps 0 and 6. It zeroes the phase counter on each call, so a step 1 scene that is
     * cut short restarts at phase 0.
     */
    private static void waitAtPost() {
        Talviza.currentActor.speedX = 0;
        if (IdleRoutine.done) {
            Talviza.mayPlanRoute = false;
            return;
        }
        Talviza.currentActor.startY = 4;
        // On arrival at target 4, the sprite is hidden at the origin and done is set, so later
        // calls only clear mayPlanRoute.
        if (Talviza.currentActor.resumeGoal == Talviza.currentActor.startY) {
            IdleRoutine.done = true;
            Talviza.sprites[11].posX = 0;
            Talviza.sprites[11].posY = 0;
            Talviza.sprites[11].posZ = 0;
            Talviza.mayPlanRoute = false;
        }
    }
}
