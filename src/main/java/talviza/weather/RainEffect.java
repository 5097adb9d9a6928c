/*
 * Animates rain as up to 50 translucent drop sprites over a 320 by 176 area. WeatherEffects.reset
 * fills drops and sets dropCount and intensity from the level table. Then draw moves each active
 * drop every frame, wraps or respawns it, and paints it with its own alpha. Nothing is drawn while
 * intensity is zero.
 */
package talviza.weather;

import talviza.ResourceLoader;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Random;

public final class RainEffect {

    private Image image;
    static final int[] levels;
    private int frameCounter;
    /**
     * Counts the leading drops slots in use. It is at most 50, because the table's largest value,
     * 100, gives (int)(1.0 * 50).
     */
    int dropCount;
    float intensity;
    RainDrop[] drops;
    Random random = new Random();

    static {
        int[] arr = new int[49];
        arr[8] = 50;
        arr[9] = 100;
        arr[10] = 61;
        arr[11] = 40;
        arr[12] = 21;
        arr[27] = 40;
        arr[28] = 80;
        arr[29] = 100;
        arr[30] = 100;
        arr[31] = 80;
        arr[32] = 80;
        arr[33] = 40;
        arr[42] = 100;
        levels = arr;
    }

    public RainEffect() {
        this.image = ResourceLoader.loadImage("lluvia.png");
        this.drops = new RainDrop[50];
    }

    /**
     * Moves and paints the drops once per frame; clipScreen true limits drawing to the 320 by 176
     * area, and false keeps the caller's clip.
     */
    public final void draw(Graphics gr, boolean clipScreen) {
        if (this.intensity != 0.0F) {
            this.frameCounter++;
            Graphics2D g2d = (Graphics2D) gr;
            if (clipScreen) {
                g2d.setClip(0, 0, 320, 176);
            }
            for (int i = 0; i < this.dropCount; i++) {
                this.drops[i].posX += this.drops[i].driftSpeed;
                this.drops[i].posY += this.drops[i].fallSpeed;
                if (this.drops[i].posX > 320) {
                    this.drops[i].posX = -8.0F;
                }
                // A drop leaves at its own floor (88..175) or at the bottom edge, then restarts 8
                // pixels above the top at a random column.
                if (this.drops[i].posY > 176
                        || this.drops[i].posY > this.drops[i].floor) {
                    this.drops[i].posY = -8.0F;
                    this.drops[i].posX = this.random.nextInt(320);
                }
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.drops[i].alpha));

                RainDrop rainDrop = this.drops[i];
                // rain drops have no sway
                float sway = (float) Math.sin(rainDrop.posY * 2.0F * Math.PI / 180.0D) * 0.0F;
                int x = (int) (rainDrop.posX + sway);
                int y = (int) rainDrop.posY;
                g2d.drawImage(this.image, x, y, null);
            }
            // Drawing goes back to opaque so later painting on this Graphics does not keep the
            // last drop's alpha.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
        }
    }
}
