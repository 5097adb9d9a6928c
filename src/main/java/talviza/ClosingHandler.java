package talviza;

import talviza.audio.clip.SaveManager;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ClosingHandler extends WindowAdapter {
   ClosingHandler(GameWindow window) {
   }

   @Override
   public final void windowClosing(WindowEvent event) {
      // Audio is shut down first because System.exit ends the process immediately afterwards.
      SaveManager.shutdown();
      System.exit(0);
   }
}
