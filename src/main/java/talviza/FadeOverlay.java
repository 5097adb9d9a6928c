/*
 * Draws the frame image over the scene with an opacity that depends on the current stage step. It
 * then fades black bars in at the top and bottom edges while automatic movement is off or paused,
 * and fades them out while it runs. The fade advances a little on each call, so its speed follows
 * the rate at which render is called.
 */
package talviza;

import talviza.scene.MonkAiController;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

public final class FadeOverlay {

   /**
    * Opacity of the frame image for each step, indexed by StageTimer.step, which runs from 0 to 6
    * and so matches the seven entries.
    */
   private static float[] stepAlphas = new float[]{1.0F, 0.6F, 0.6F, 0.6F, 0.8F, 0.8F, 1.0F};
   private static Image marcoImage;
   /**
    * Bar opacity from 0 to 1, carried across frames; load resets it to clear.
    */
   static float fadeLevel;


   static void load() {
      marcoImage = ResourceLoader.loadImage("marco2.png");
      fadeLevel = 0.0F;
   }

   static void render(Graphics graphics) {
      float alpha = stepAlphas[StageTimer.step];
      Graphics2D g2d;
      (g2d = (Graphics2D)graphics).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      g2d.setClip(0, 0, 320, 176);
      g2d.clipRect(0, 0, 320, 176);
      g2d.drawImage(marcoImage, 0, 0, null);
      // Each call moves the level 0.05 toward its target, so a full fade takes about 20 calls; the
      // clamps absorb float rounding past the ends.
      if(MonkAiController.autoMove && !MonkAiController.paused) {
         if((fadeLevel -= 0.05F) < 0.0F) {
            fadeLevel = 0.0F;
         }
      } else if((fadeLevel += 0.05F) > 1.0F) {
         fadeLevel = 1.0F;
      }

      // At level zero the bars are skipped entirely rather than drawn fully transparent.
      if(fadeLevel != 0.0F) {
         g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeLevel));
         g2d.setColor(Color.BLACK);
         g2d.fillRect(0, 0, 320, 16);
         g2d.fillRect(0, 160, 320, 16);
      }

      // Restores opaque drawing so that later painting on the same Graphics is not blended.
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
   }
}
