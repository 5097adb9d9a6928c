package talviza;

import java.awt.Graphics;

import javax.swing.JPanel;

final class GamePanel extends JPanel {

   private GameWindow game;

   GamePanel(GameWindow window) {
      this.game = window;
   }

   @Override
   public final void paint(Graphics graphics) {
      // All drawing goes through the window's render method.
      this.game.render(graphics);
   }
}
