package talviza;

import talviza.scene.MonkAiController;

import java.awt.event.KeyEvent;

/**
 * Static key flags set by AWT key events and read by the game loop.
 */
public final class KeyInput {
   public static boolean upPressed = false;
   public static boolean downPressed = false;
   /** Whether the digital right-turn input is active. */
   public static boolean rightHeld = false;
   /** Whether the digital left-turn input is active. */
   public static boolean leftHeld = false;
   /**
    * The ready flags let leftJustPressed and rightJustPressed fire once per physical press;
    * auto-repeat press events are ignored until the key is released.
    */
   private static boolean rightReady = true;
   private static boolean leftReady = true;
   public static boolean rightJustPressed = false;
   public static boolean leftJustPressed = false;
   public static boolean spacePressed = false;
   public static boolean qPressed = false;
   public static boolean rPressed = false;
   public static boolean ctrlPressed = false;
   public static boolean enterPressed = false;
   public static boolean escPressed = false;
   public static boolean shiftPressed = false;
   public static boolean wPressed = false;
   public static boolean f1Pressed = false;
   /**
    * -1 means no digit; releasing any key 0-9 (codes 48..57) resets it.
    */
   public static int lastDigit = -1;
   private static int keyState = 0;
   private static boolean spaceReady = true;

   public static void onKeyPressed(final KeyEvent keyEvent) {
      int keyCode = keyEvent.getKeyCode();
      if(keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
         lastDigit = keyCode - KeyEvent.VK_0;
      }
      // The KeyEvent codes of these cases are 10 Enter, 16 Shift, 17 Ctrl, 27 Escape, 81 Q, 82
      // R, 87 W, 112 F1.
      switch (keyCode) {
         case KeyEvent.VK_LEFT: if(leftReady) { leftJustPressed = true; } leftReady = false; break;
         case KeyEvent.VK_UP: upPressed = true; break;
         case KeyEvent.VK_RIGHT: if(rightReady) { rightJustPressed = true; } rightReady = false; break;
         case KeyEvent.VK_DOWN: downPressed = true; break;
         case KeyEvent.VK_SPACE:
            // Same once-per-press rule as the arrow keys, reset by the release of space.
            if(spaceReady) {
               spacePressed = true;
            }

            spaceReady = false;
            break;
         case KeyEvent.VK_ENTER:
            enterPressed = true;
            // Enter toggles the map view only when no parchment is shown (-1) and the menu is not
            // open; it has no ready flag, so each auto-repeated press toggles it again.
            if(ParchmentText.soundToPlay == -1 && !Talviza.menuOpen) {
               Talviza.mapShown = !Talviza.mapShown;
            }
            break;
         case KeyEvent.VK_ESCAPE: escPressed = true; break;
         case KeyEvent.VK_Q: qPressed = true; break;
         case KeyEvent.VK_R: rPressed = true; break;
         case KeyEvent.VK_W: wPressed = true; break;
         case KeyEvent.VK_F1: f1Pressed = true; break;
         case KeyEvent.VK_SHIFT: shiftPressed = true; break;
         case KeyEvent.VK_CONTROL: ctrlPressed = true; break;
         // F2 toggles the debug overlay; while it is on, the top floor is lit from the next room.
         case KeyEvent.VK_F2: DebugOverlay.visible = DebugOverlay.active = !DebugOverlay.visible; break;
         default: break;
      }
   }

   public static void onKeyReleased(final KeyEvent keyEvent) {
      if(keyEvent.getKeyCode() >= KeyEvent.VK_0 && keyEvent.getKeyCode() <= KeyEvent.VK_9) {
         lastDigit = -1;
      }
      switch (keyEvent.getKeyCode()) {
         case KeyEvent.VK_SHIFT: shiftPressed = false; break;
         case KeyEvent.VK_LEFT:
            // With classic controls, the held flag is left as it is on release.
            if(!Talviza.classicControls) {
               leftHeld = false;
            }

            leftJustPressed = false;
            leftReady = true;
            // Releasing any arrow key clears lastMoveDir to -1.
            MonkAiController.lastMoveDir = -1;
            break;
         case KeyEvent.VK_UP: upPressed = false; MonkAiController.lastMoveDir = -1; break;
         case KeyEvent.VK_RIGHT:
            if(!Talviza.classicControls) {
               rightHeld = false;
            }

            rightJustPressed = false;
            rightReady = true;
            MonkAiController.lastMoveDir = -1;
            break;
         case KeyEvent.VK_DOWN: downPressed = false; MonkAiController.lastMoveDir = -1; break;
         case KeyEvent.VK_SPACE: spaceReady = true; spacePressed = false; break;
         case KeyEvent.VK_CONTROL: ctrlPressed = false; break;
         case KeyEvent.VK_ENTER: enterPressed = false; break;
         // N and S releases are accepted and ignored.
         case KeyEvent.VK_N: break;
         case KeyEvent.VK_S: break;
         case KeyEvent.VK_ESCAPE: escPressed = false; break;
         case KeyEvent.VK_F1: f1Pressed = false; break;
         case KeyEvent.VK_Q: qPressed = false; break;
         case KeyEvent.VK_R: rPressed = false; break;
         case KeyEvent.VK_W: wPressed = false; break;
      }
   }

}
