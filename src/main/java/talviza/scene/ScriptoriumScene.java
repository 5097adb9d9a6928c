package talviza.scene;

import talviza.Talviza;
import talviza.ActorManager;
import talviza.GameState;
import talviza.SlotTable;
import talviza.StageTimer;
import talviza.TargetSelector;
import talviza.TileMap;

/** Behaviour routine for actor slot 9. */
public final class ScriptoriumScene extends RoutineBase {
  /**
   * Five groups of four values, shared with actor 9 by reference.
   */
  private static int[] stateTable = { 0x0000, 0x0083, 0x004B, 0x0002, 0x0001, 0x0023, 0x0053, 0x000A, 0x0000,
      0x00C3, 0x0012, 0x0000, 0x0001, 0x004F, 0x0045, 0x000F, 0x0001, 0x0062, 0x0027, 0x0018 };

  public static void resetState() {
    Talviza.actors[9].posX = 0x002E;
    Talviza.actors[9].posY = 0x006A;
    Talviza.actors[9].posZ = 0x000F;
    Talviza.actors[9].animSpeed = 0xDFFE;
    Talviza.actors[9].dead = false;
    Talviza.actors[9].height = 0x0008;
    Talviza.actors[9].pathPoints = stateTable;
  }

  public static void update(Talviza game) {
    if (RoutineBase.isPaused()) {
      return;
    }
    if (!Talviza.sceneState.active) {
      Talviza.running = false;
      return;
    }
    switch (StageTimer.step) {
      case 0:
        switch (Talviza.sceneState.subPhase) {
          case 2:
            Talviza.sceneState.nextPhase = 4;
            break;
          case 3:
            // The counter advances every tick in subPhase 3. Doors open on the first tick and the
            // stage timer pauses on the 31st (counter 30). subPhase 4 resets the counter, so
            // re-entering subPhase 3 repeats both.
            switch (Talviza.sceneState.counter) {
              case 0:
                openDoors();
                TileMap.clearSpecialTile(0);
                if (TargetSelector.currentTarget == 9) {
                  boolean wasPaused = Talviza.paused;
                  Talviza.instance.gameLoop();
                }
                break;
              case 30:
                StageTimer.paused = true;
                break;
              default:
                break;
            }
            Talviza.sceneState.counter += 1;
            break;
          case 4:
            Talviza.sceneState.nextPhase = 3;
            Talviza.sceneState.counter = 0;
            break;
          default:
            break;
        }
        // Checked after the subPhase switch on every step-0 tick, whatever the subPhase.
        if ((Talviza.keyCode == 0x0026)
            && (Talviza.instance.isNearStart())) {
          // The run ends only when actor 4 cannot jump.
          if (!ActorManager.actors[4].canJump) {
            Talviza.running = false;
            Talviza.resetCounters();
          }
        }
        break;
      case 1:
      case 5:
        Talviza.sceneState.nextPhase = 0;
        break;
      case 2:
        Talviza.sceneState.nextPhase = 3;
        break;
      case 3:
        Talviza.sceneState.nextPhase = 1;
        break;
      case 4:
        Talviza.sceneState.nextPhase = 3;
        break;
      case 6:
        Talviza.sceneState.nextPhase = 2;
        break;
      default:
        break;
    }
  }

  public static void start() {
    // Deselects before zeroing the state, then runs one loop pass.
    Talviza.actors[9].selected = false;
    GameState.setActorState(Talviza.actors[9], 0x0000, 0x0000, 0x0000,
        0x0000);
    Talviza.instance.gameLoop();
  }

  public static void openDoors() {
    // Slots 0 and 3 get identical coordinates.
    SlotTable.setSlotPosition(0x0000, 0x004F, 0x0043, 0x0014);
    SlotTable.setSlotPosition(0x0003, 0x004F, 0x0043, 0x0014);
  }
}
