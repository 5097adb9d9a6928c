/*
 * Window-state listener that passes each state-change event unchanged to the static
 * GameWindow.handleWindowState method.
 */
package talviza;

import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

final class WindowStateHandler implements WindowStateListener {

   private GameWindow window;

   WindowStateHandler(GameWindow window) {
      this.window = window;
   }

   @Override
   public final void windowStateChanged(WindowEvent event) {
      GameWindow.handleWindowState(event);
   }
}
