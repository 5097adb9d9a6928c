/*
 * Controls actor slot 9 by setting a phase in startY for each stage step. On step 0 it runs a
 * small sequence keyed on resumeGoal: it opens two slot positions, clears special tile 0 and later
 * pauses the stage timer. start deselects the actor and clears its state, then reloads the room.
 * openDoors is public and writes the same position into slots 0 and 3.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.DoorManager;
import talviza.GameState;
import talviza.SlotTable;
import talviza.SpriteObject;
import talviza.StageTimer;
import talviza.TargetSelector;

/** Behaviour routine for actor slot 9. */
public final class ScriptoriumScene extends RoutineBase {
  private static int[] pathData = { 0x0000, 0x0083, 0x004B, 0x0002, 0x0001, 0x0023, 0x0053, 0x000A, 0x0000,
      0x00C3, 0x0012, 0x0000, 0x0001, 0x004F, 0x0045, 0x000F, 0x0001, 0x0062, 0x0027, 0x0018 };

  public static void resetState() {
    Talviza.sprites[9].posX = 0x002E;
    Talviza.sprites[9].posY = 0x006A;
    Talviza.sprites[9].posZ = 0x000F;
    Talviza.sprites[9].doorMask = 0xDFFE;
    Talviza.sprites[9].dead = false;
    Talviza.sprites[9].height = 0x0008;
    Talviza.sprites[9].pathPoints = pathData;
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
        switch (Talviza.currentActor.resumeGoal) {
          case 2:
            Talviza.currentActor.startY = 4;
            break;
          case 3:
            // The counter advances every tick in resumeGoal 3. Doors open on the first tick and the
            // stage timer pauses on the 31st (counter 30). resumeGoal 4 resets the counter, so
            // re-entering resumeGoal 3 repeats both.
            switch (Talviza.currentActor.speedX) {
              case 0:
                openDoors();
                GameState.clearSpecialTile(0);
                // The room reloads only when TargetSelector's current target is 9, the same number
                // as this actor slot.
                if (TargetSelector.currentTarget == 9) {
                  Talviza.instance.reloadRoom();
                }
                break;
              case 30:
                StageTimer.paused = true;
                break;
              default:
                break;
            }
            Talviza.currentActor.speedX += 1;
            break;
          case 4:
            Talviza.currentActor.startY = 3;
            // Clearing speedX here is what lets a later return to resumeGoal 3 reopen the doors on
            // its first tick.
            Talviza.currentActor.speedX = 0;
            break;
          default:
            break;
        }
        // Checked after the resumeGoal switch on every step-0 tick, whatever the resumeGoal.
        if ((Talviza.roomIndex == 0x0026)
            && (Talviza.instance.isPlayerNear())) {
          // The run ends only when actor 4 is not open.
          if (!DoorManager.doors[4].open) {
            Talviza.mayPlanRoute = false;
            Talviza.clearRoute();
          }
        }
        break;
      case 1:
      case 5:
        Talviza.currentActor.startY = 0;
        break;
      case 2:
        Talviza.currentActor.startY = 3;
        break;
      case 3:
        Talviza.currentActor.startY = 1;
        break;
      case 4:
        Talviza.currentActor.startY = 3;
        break;
      case 6:
        Talviza.currentActor.startY = 2;
        break;
      default:
        break;
    }
  }

  public static void start() {
    Talviza.sprites[9].selected = false;
    SpriteObject.setActorState(Talviza.sprites[9], 0x0000, 0x0000, 0x0000,
        0x0000);
    // Reloading right after the state change lets the room pick up the cleared actor state at
    // once.
    Talviza.instance.reloadRoom();
  }

  public static void openDoors() {
    // Both slots receive identical coordinates, so they end up at the same place.
    SlotTable.setSlotPosition(0x0000, 0x004F, 0x0043, 0x0014);
    SlotTable.setSlotPosition(0x0003, 0x004F, 0x0043, 0x0014);
  }
}
