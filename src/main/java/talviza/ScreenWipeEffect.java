/*
 * Draws an inward rectangular spiral with Talviza.currentGraphics clipped to 320×176, one bar per
 * step. Each draw call advances it and sets frameDelay to a third of baseFrameDelay. start runs a
 * pass whose rings alternate black and white, then queues a second pass that is all black. active
 * stays true until a pass ends.
 */
package talviza;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws a rectangular spiral into Talviza.backBuffer, one bar per step, each ring 4 pixels further
 * in. 160 steps make 40 rings.
 */
public final class ScreenWipeEffect {
    private static int penX;
    private static int penY;
    private static int topRemaining;
    private static int rightRemaining;
    private static int bottomRemaining;
    private static int leftRemaining;
    private static int wipeColor;
    private static boolean repeatWipe;

    static boolean active = false;
    private static int colorMask;
    private static int stepCount;
    private static int phase;
    /**
     * draw returns when this is 0 after a step. It flips only after a left bar, so with start's
     * settings one ring takes four calls and the next ring is drawn whole inside the call that
     * finishes it.
     */
    private static byte toggle;

    public static void start() {
        initWipe(0xFFFFFF);
        Talviza.cachedTileX = -1;
        Talviza.cachedFloor = -1;
    }

    private static void initWipe(int mask) {
        penX = 0;
        penY = 0;
        topRemaining = 316;
        rightRemaining = 176;
        bottomRemaining = 316;
        leftRemaining = 172;
        wipeColor = 0;
        colorMask = mask;
        active = true;
        stepCount = 0;
        phase = 0;
        // A nonzero mask alternates the colour per ring and queues an all-black pass with mask 0
        // for when this pass ends; that pass starts with toggle 1.
        if (mask != 0) {
            repeatWipe = true;
            toggle = 0;
        } else {
            toggle = 1;
            repeatWipe = false;
        }
    }

    static void draw(Graphics g) {
        do {
            Talviza.frameDelay = Talviza.baseFrameDelay / 3;
            Talviza.currentGraphics.setClip(0, 0, 320, 176);
            int len;
            switch (phase) {
                default:
                    break;
                case 0:
                    len = topRemaining;
                    // Ring 0 draws the top bar at (0,0), 316 wide, then the right bar at (316,0),
                    // 176 high, leaving penY at 174. The bottom bar goes at (0,174), and the left
                    // bar fills (0,4), 4×170, after penY returns to 2. The top bar shrinks by 4
                    // only after the first step and by 8 after that.
                    topRemaining -= stepCount == 0 ? 4 : 8;
                    Talviza.currentGraphics.setColor(new Color(wipeColor));
                    Talviza.currentGraphics.fillRect(penX, penY, len, 2);
                    penX += len;
                    phase++;
                    break;
                case 1:
                    len = rightRemaining;
                    rightRemaining -= 4;
                    Talviza.currentGraphics.setColor(new Color(wipeColor));
                    Talviza.currentGraphics.fillRect(penX, penY, 4, len);
                    penY += len - 2;
                    phase++;
                    break;
                case 2:
                    len = bottomRemaining;
                    bottomRemaining -= 8;
                    penX -= len;
                    Talviza.currentGraphics.setColor(new Color(wipeColor));
                    Talviza.currentGraphics.fillRect(penX, penY, len, 2);
                    phase++;
                    break;
                case 3:
                    len = leftRemaining;
                    leftRemaining -= 4;
                    penY -= len;
                    Talviza.currentGraphics.setColor(new Color(wipeColor));
                    Talviza.currentGraphics.fillRect(penX, penY + 2, 4, len - 2);
                    phase = 0;
                    // XOR with 0xFFFFFF swaps 0 and 0xFFFFFF each ring; with mask 0 the colour
                    // stays 0.
                    wipeColor = (wipeColor ^ colorMask) & 0xffffff;
                    toggle ^= 1;
                    break;
            }
            Talviza.currentGraphics.setColor(new Color(wipeColor));
            Talviza.currentGraphics.fillRect(penX, penY, 4, 2);
            // 160 steps are 40 rings of four bars. When repeatWipe is set, the second pass starts
            // within this same call.
            if (++stepCount == 160) {
                active = false;
                Talviza.transitionMode = 0;
                Talviza.transitionPending = false;
                if (repeatWipe) {
                    initWipe(0);
                }
            }
            if (toggle == 0) {
                return;
            }
        } while (true);
    }
}
