/*
 * Swing panel whose paint hands all drawing to the GameWindow it was constructed with.
 */
package talviza;

import java.awt.Graphics;

import javax.swing.JPanel;

final class GamePanel extends JPanel {

   private GameWindow window;

   GamePanel(GameWindow window) {
      this.window = window;
   }

   @Override
   public final void paint(Graphics graphics) {
      this.window.render(graphics);
   }
}
