package talviza;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ResizeHandler extends ComponentAdapter {
   private GameWindow window;

   ResizeHandler(GameWindow window) {
      this.window = window;
   }

   @Override
   public final void componentResized(ComponentEvent event) {
      // A resize before the window is shown sees a pane not yet laid out (0x0); showing it resizes again.
      if(!this.window.isShowing()) {
         return;
      }
      Dimension size = this.window.getContentPane().getSize();
      window.width = (int)size.getWidth();
      window.height = (int)size.getHeight();

      // integer scale that fits the 320x208 picture into the content pane
      int scale;
      // This is the largest whole multiple that fits both axes. For example, 700x450 gives min(2,
      // 2) = 2. A pane smaller than 320x208 forces scale 1 and resizes the window.
      if((scale = Math.min(Math.abs(window.width / 320), Math.abs(window.height / 208))) <= 0) {
         scale = 1;
         window.setSize(336, 247);
      }

      Talviza.scale = scale;
      window.validate();
      // Cursors are reloaded after the scale changes.
      window.loadCursors();
   }
}
