package talviza;

import talviza.audio.clip.ClipLoader;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ClosingHandler extends WindowAdapter {
   ClosingHandler(GameWindow window) {
   }

   @Override
   public final void windowClosing(WindowEvent event) {
      // Audio is shut down first because System.exit ends the process immediately afterwards.
      ClipLoader.shutdown();
      System.exit(0);
   }
}
