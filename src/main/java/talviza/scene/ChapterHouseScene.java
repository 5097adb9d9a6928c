/*
 * Drives actor slot 13 by writing a phase number into startY on each tick, chosen from the stage
 * step and the stage. resetState places the sprite and attaches its path table. update is the
 * per-tick routine and does nothing while the actor is on a detour or not selected. Steps 2 and 4
 * first let checkDialogues start an alert. Steps 0 and 6 hand over to tryEnterExit from stage 5
 * on.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.Dialogue;
import talviza.StageTimer;
import talviza.TriggerFlags;

/** Behaviour routine for actor slot 13. */
public final class ChapterHouseScene extends RoutineBase {
  private static int[] pathData = { 0x0000, 0x0083, 0x004D, 0x0002, 0x0003, 0x002B, 0x0041, 0x0002, 0x0000,
      0x00C7, 0x0013, 0x0000, 0x0001, 0x0097, 0x0047, 0x0000, 0x0000, 0x00A3, 0x00A5, 0x0000, 0x0003, 0x0084, 0x00CF,
      0x0000 };

  public static void resetState() {
    Talviza.sprites[13].posX = 0x0088;
    Talviza.sprites[13].posY = 0x0073;
    Talviza.sprites[13].posZ = 0x0002;
    Talviza.sprites[13].doorMask = 0x3FEC;
    Talviza.sprites[13].dead = false;
    Talviza.sprites[13].height = 0x000C;
    // The sprite keeps a reference to this shared static array, not a copy made here.
    Talviza.sprites[13].pathPoints = pathData;
  }

  public static void update(Talviza game) {
    if (RoutineBase.isOnDetour()) {
      return;
    }
    if (!Talviza.currentActor.selected) {
      // An unselected actor only clears mayPlanRoute, and startY keeps whatever an earlier tick
      // wrote.
      Talviza.mayPlanRoute = false;
      return;
    }
    switch (StageTimer.step) {
      case 0:
        // From stage 5 on, tryEnterExit sets startY itself and the default phase 2 below is
        // skipped.
        if (tryEnterExit()) {
          return;
        }
        Talviza.currentActor.startY = 2;
        break;
      case 1:
        Talviza.currentActor.startY = 0;
        // At stage 2, once sprite 11's speedX reaches 3, this actor takes phase 4 instead of 0.
        if ((Talviza.sprites[11].speedX == 3)
            && (StageTimer.stage == 2)) {
          Talviza.currentActor.startY = 4;
          return;
        }
        break;
      case 2:
        if (checkDialogues()) {
          return;
        }
        if (StageTimer.stage == 1) {
          // speedX serves as a small counter here. With value 0, the actor sits in room 0x0075
          // next to the player. The greeting starts, the counter goes to 1 and startY becomes
          // 1000. Once the dialogue stops speaking, the counter goes to 2 and the target is
          // cleared, and step 2 then keeps phase 3.
          switch (Talviza.currentActor.speedX) {
            case 0:
              if (Talviza.instance.isPlayerAdjacent()) {
                if (Talviza.roomIndex == 0x0075) {
                  RoutineBase.startTalk(Dialogue.greetingDialog);
                  Talviza.currentActor.speedX += 1;
                  Talviza.currentActor.startY = 1000;
                  return;
                }
              }
              Talviza.currentActor.startY = 3;
              return;
            case 1:
              if (!Dialogue.speaking) {
                Talviza.currentActor.speedX += 1;
                MonkAiController.clearTarget();
                return;
              }
              break;
            case 2:
              Talviza.currentActor.startY = 3;
              break;
            default:
              break;
          }
          // While stage is 1, the fallback phase 3 below is never reached. Counter 1 with a dialog
          // pending leaves startY unchanged.
          return;
        }
        Talviza.currentActor.startY = 3;
        break;
      case 3:
        Talviza.currentActor.startY = 1;
        break;
      case 4:
        if (checkDialogues()) {
          return;
        }
        Talviza.currentActor.startY = 3;
        break;
      case 5:
        Talviza.currentActor.startY = 0;
        break;
      case 6:
        if (tryEnterExit()) {
          return;
        }
        Talviza.currentActor.startY = 2;
        break;
      default:
        break;
    }
  }

  private static boolean checkDialogues() {
    // The alerts are tried in a fixed order and the first that fires ends the check, so at most
    // one alert starts per tick.
    if (RoutineBase.tryAlert(Dialogue.alertDialogA, TriggerFlags.flagSlot11, true, 3)) {
      return true;
    }
    if (RoutineBase.tryAlert(Dialogue.alertDialogB, TriggerFlags.flagSlot12, true, 4)) {
      return true;
    }
    if (RoutineBase.tryAlert(Dialogue.alertDialogC, TriggerFlags.flagSlot13, true, 5)) {
      return true;
    }
    return false;
  }

  /**
   * From stage 5 on this always returns true and sets phase 5. The sprite is reset only on the
   * tick it reaches its target.
   */
  private static boolean tryEnterExit() {
    if (StageTimer.stage >= 5) {
      Talviza.currentActor.startY = 5;
      if (RoutineBase.atTarget()) {
        RoutineBase.resetSprite(13);
      }
      return true;
    }
    return false;
  }
}
