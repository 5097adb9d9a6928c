/*
 * Runs actor slot 15, which starts out unselected and placed at the origin until start selects it.
 * Each tick, update makes it follow the shared route table through most stage steps. At stage 5 it
 * stops instead on steps 2 and 4, and on step 0 when sprite 7's speedX is non-zero. A stop clears
 * both the route and mayPlanRoute.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.SpriteObject;
import talviza.StageTimer;

/** Behaviour routine for actor slot 15. */
public final class CloisterScene extends RoutineBase {
  private static int[] pathData = { 0x0001, 0x0038, 0x0078, 0x0000, 0x0003, 0x0068, 0x0048, 0x0000, 0x0002,
      0x00B8, 0x0088, 0x0000, 0x0002, 0x0098, 0x00B8, 0x0000, 0x0001, 0x0085, 0x00CF, 0x0000 };
  private static int[] route = { 0x0000, 0x0032, 0x0001, 0x0032, 0x0002, 0x0032, 0x0003, 0x0032 };

  public static void resetState() {
    Talviza.sprites[15].posX = 0x0000;
    Talviza.sprites[15].posY = 0x0000;
    Talviza.sprites[15].posZ = 0x0000;
    Talviza.sprites[15].doorMask = 0x0000;
    Talviza.sprites[15].dead = false;
    Talviza.sprites[15].height = 0x000B;
    Talviza.sprites[15].pathPoints = pathData;
    // While it stays unselected, update returns at once without following any route.
    Talviza.sprites[15].selected = false;
  }

  public static void update(Talviza game) {
    if (RoutineBase.isOnDetour()) {
      return;
    }
    if (!Talviza.currentActor.selected) {
      Talviza.mayPlanRoute = false;
      return;
    }
    switch (StageTimer.step) {
      case 0:
        // The halt on step 0 also depends on sprite 7, so at stage 5 the actor keeps walking until
        // that sprite's speedX becomes non-zero.
        if ((StageTimer.stage == 5) && (Talviza.sprites[7].speedX != 0)) {
          Talviza.mayPlanRoute = false;
          Talviza.clearRoute();
          break;
        }
        followWaypoints(route);
        break;
      case 1:
        followWaypoints(route);
        break;
      case 2:
        // At stage 6 this step stops following waypoints and requests phase 4. The sprite is reset
        // only once resumeGoal has reached 4.
        if (StageTimer.stage == 6) {
          if (Talviza.currentActor.resumeGoal == 0x0004) {
            resetSprite(15);
          }
          Talviza.currentActor.startY = 4;
          break;
        }
        if (StageTimer.stage == 5) {
          Talviza.mayPlanRoute = false;
          Talviza.clearRoute();
          break;
        }
        followWaypoints(route);
        break;
      case 3:
        followWaypoints(route);
        break;
      case 4:
        if (StageTimer.stage == 5) {
          Talviza.mayPlanRoute = false;
          Talviza.clearRoute();
          break;
        }
        followWaypoints(route);
        break;
      case 5:
        followWaypoints(route);
        break;
      case 6:
        followWaypoints(route);
        break;
      default:
        break;
    }
  }

  public static void start() {
    // The coordinates 0x0085 and 0x00CF also appear at the end of pathData.
    SpriteObject.setActorState(Talviza.sprites[15], 0x0085, 0x00CF, 0x0000,
        0x0001);
    Talviza.sprites[15].selected = true;
    // Zeroing speedX gives the routine a fresh counter each time start is called.
    Talviza.sprites[15].speedX = 0;
  }
}
