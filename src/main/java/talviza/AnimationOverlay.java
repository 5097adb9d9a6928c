/*
 * Draws two overlays on the 320x208 play area: one 64x64 frame cut from a horizontal strip image,
 * and a timed animation chosen by index from animNames. loadBackground loads the strip and
 * loadAnimation loads an animation with a lifetime counted in draw calls. draw paints both on each
 * call and counts that lifetime down, calling reset when it runs out. All state is static, and
 * save and load persist only the strip position and frame, in the same order.
 */
package talviza;

import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.swing.ImageIcon;

public final class AnimationOverlay {
    private static String[] animNames;
    private static Image spriteImage;
    private static int spriteX;
    private static int spriteY;
    /**
     * A value of -1 hides the frame (see hideSprite), and draw then skips it.
     */
    private static int spriteFrame;
    public static Image animImage;
    private static int animTicks;
    private static int animIndex;

    static {
        int[] positions = new int[]{8, 8, 248, 8, 8, 104, 248, 104};
        animNames = new String[]{"pergamino", "chica", "berengario", "mano", "pozo", "jorge", "final", "final2"};
    }

    public static void loadBackground() {
        AnimationOverlay.spriteImage = ResourceLoader.loadImage("pistas.png");
        AnimationOverlay.animImage = null;
    }

    /**
     * animTicks is the lifetime in draw calls, and the index picks the file name from animNames
     * under anim/.
     */
    public static void loadAnimation(final int animIndex, final int animTicks) {
        AnimationOverlay.animTicks = animTicks;
        AnimationOverlay.animIndex = animIndex;
        final Image image = ResourceLoader.loadImage(new StringBuilder("anim/").append(AnimationOverlay.animNames[animIndex]).append(".gif").toString());
        (AnimationOverlay.animImage = new ImageIcon(image).getImage()).flush();
    }

    public static void reset() {
        AnimationOverlay.animIndex = -1;
        AnimationOverlay.animImage = null;
        AnimationOverlay.animTicks = 0;
    }

    public static int getAnimTicks() {
        return AnimationOverlay.animTicks;
    }

    public static void hideSprite() {
        AnimationOverlay.spriteFrame = -1;
    }

    public static void draw(final Graphics graphics) {
        if (AnimationOverlay.spriteFrame != -1) {
            graphics.setClip(AnimationOverlay.spriteX, AnimationOverlay.spriteY, 64, 64);
            // Frames sit side by side, 64 pixels wide, in one strip: frame 2 draws the strip at
            // spriteX - 128, so its columns 128 to 191 fill the clip.
            graphics.drawImage(AnimationOverlay.spriteImage, AnimationOverlay.spriteX - 64 * AnimationOverlay.spriteFrame, AnimationOverlay.spriteY, null);
        }
        if (AnimationOverlay.animImage != null) {
            graphics.setClip(0, 0, 320, 208);
            // The last two names (indices 6 and 7) fill the area from the origin with rain drawn
            // over them. The rest sit 8 pixels from the top-right corner, so a 100-pixel-wide
            // image lands at x 212.
            if (AnimationOverlay.animIndex >= 6) {
                graphics.drawImage(AnimationOverlay.animImage, 0, 0, null);
                Talviza.instance.weather.rain.draw(graphics, false);
            } else {
                graphics.drawImage(AnimationOverlay.animImage, 320 - AnimationOverlay.animImage.getWidth(null) - 8, 8, null);
            }
            // Ticks count down once per draw call, so an animation loaded with 1 or fewer ticks
            // shows for one call only.
            if (--AnimationOverlay.animTicks <= 0) {
                reset();
            }
        }
    }

    /**
     * Only the strip position and frame are saved, and load reads them back in this order.
     */
    static void save(DataOutputStream dos) {
        try {
            dos.writeInt(spriteX);
            dos.writeInt(spriteY);
            dos.writeInt(spriteFrame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void load(DataInputStream dis) {
        try {
            spriteX = dis.readInt();
            spriteY = dis.readInt();
            spriteFrame = dis.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
