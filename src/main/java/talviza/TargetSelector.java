/*
 * Chooses which sprite the camera follows and stores it in Talviza.focus. On each call, a digit
 * key can pick a sprite directly. Otherwise, unless the camera is fixed, a chain of scene
 * conditions is tested in priority order and the first match sets desiredTarget. currentTarget is
 * then moved to desiredTarget only after cameraDelay has counted up to 50 calls. Movement input
 * during auto-move snaps the focus back to sprite 0 and restarts that count.
 */
package talviza;

import talviza.scene.FollowerController;
import talviza.scene.MonkAiController;
import talviza.scene.SceneDirector;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TargetSelector {

   /**
    * Maps digit keys to sprite indices: digit 0 selects sprite 3 and digit 9 selects sprite 1.
    */
   private static int[] slotOrder = new int[]{3, 5, 2, 4, 7, 10, 11, 8, 14, 1};
   public static int currentTarget;
   public static int desiredTarget;

   public static void reset() {
      Talviza.cameraMode = 0;
      currentTarget = 0;
      desiredTarget = 0;
      Talviza.focus = Talviza.sprites[0];
   }

   public static void selectTarget() {
      boolean condition = false;
      // A digit is honoured only if that sprite has a nonzero posX. Setting cameraDelay to 50 lets
      // the later delay check apply the choice in this same call.
      if(KeyInput.lastDigit != -1 && Talviza.sprites[slotOrder[KeyInput.lastDigit]].posX != 0) {
         desiredTarget = currentTarget = slotOrder[KeyInput.lastDigit];
         Talviza.cameraDelay = 50;
      } else if(!Talviza.cameraFixed) {
         // condition records that a rule has matched, so each later test is skipped and the
         // earliest rule wins. For example, stage 4, step 0 with FollowerController.finished set
         // gives sprite 1 even if later rules also hold.
         if((condition = StageTimer.stage == 4 && StageTimer.step == 0 && FollowerController.finished)) {
            desiredTarget = 1;
         }

         if(!condition && (condition = StageTimer.stage == 2 && StageTimer.step == 0 && Talviza.sprites[9].visible && Talviza.sprites[9].posX < 96 && Talviza.sprites[9].startY != 2)) {
            desiredTarget = 9;
         }

         if(!condition && (condition = StageTimer.step == 0 && StageTimer.stage == 4 && Talviza.sprites[10].startY == 6 || Talviza.sprites[10].startY == 1102 || Talviza.sprites[10].startY == 1000)) {
            desiredTarget = 10;
         }

         if(!condition && (condition = Talviza.sprites[12].startY == 0 && Talviza.sprites[12].speedX != 0 && Talviza.sprites[12].visible)) {
            desiredTarget = 12;
         }

         if(!condition && (condition = Talviza.sprites[4].startY == 1100 && Talviza.sprites[4].posX < 80 && Talviza.sprites[4].visible || Talviza.sprites[4].startY == 1003)) {
            desiredTarget = 4;
         }

         if(!condition && (condition = Talviza.sprites[7].startY == 1003)) {
            desiredTarget = 7;
         }

         if(!condition && (condition = StageTimer.step == 3 && Talviza.sprites[3].speedX >= 2 || Talviza.sprites[3].resumeGoal == 21 || SceneDirector.paused || Talviza.sprites[3].resumeGoal == 11)) {
            desiredTarget = 3;
         }

         if(!condition && (condition = Talviza.sprites[2].visible && (Talviza.sprites[2].startY == 1003 || StageTimer.step == 5 && Talviza.sprites[2].resumeGoal < 6))) {
            desiredTarget = 2;
         }

         if(!condition && (condition = Talviza.sprites[5].startY == 1000)) {
            desiredTarget = 5;
         }

         // No rule matched, so the camera falls back to sprite 0.
         if(!condition) {
            desiredTarget = 0;
         }
      } else {
         desiredTarget = 0;
      }

      // From stage 6 on, a nonzero resumeGoal on sprite 6 forces sprite 0 even after a digit
      // choice.
      if(StageTimer.stage >= 6 && Talviza.sprites[6].resumeGoal != 0) {
         desiredTarget = 0;
      }

      condition = KeyInput.upPressed || KeyInput.leftHeld || KeyInput.rightHeld || KeyInput.downPressed || KeyInput.wPressed;
      // Movement keys during auto-move jump straight to sprite 0. Resetting cameraDelay to 0 means
      // about 50 quiet calls must pass before another target is adopted.
      if(condition && MonkAiController.autoMove) {
         currentTarget = 0;
         Talviza.cameraDelay = 0;
      } else {
         ++Talviza.cameraDelay;
         if(Talviza.cameraDelay < 50) {
            // While the delay is still running, the focus is left unchanged.
            return;
         }

         Talviza.cameraDelay = 50;
         if(currentTarget != desiredTarget) {
            currentTarget = desiredTarget;
         }
      }

      Talviza.focus = Talviza.sprites[currentTarget];
   }

   /**
    * A delay of 50 lets the next selectTarget call apply its new choice immediately, as long as no
    * movement key interrupts.
    */
   static final void clearTarget() {
      currentTarget = 0;
      desiredTarget = 0;
      Talviza.cameraDelay = 50;
   }

   /**
    * Written in the order that load reads them; errors are printed, not rethrown.
    */
   static final void save(DataOutputStream stream) {
      try {
         stream.writeInt(currentTarget);
         stream.writeInt(desiredTarget);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static final void load(DataInputStream stream) {
      try {
         currentTarget = stream.readInt();
         desiredTarget = stream.readInt();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
