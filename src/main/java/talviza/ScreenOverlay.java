/*
 * Draws three overlays, each only when MainMenu.extrasEnabled is set: candle glows at registered
 * positions, a sleep icon for sprite 3, and a camera icon while the camera target lags. loadImages
 * must run before drawing, since the frame size comes from the light image. Lights are registered
 * per tile through addLightForTile into an 8-slot table that clearLights empties. Talviza.animTick
 * drives which frame each image shows.
 */
package talviza;

import talviza.scene.MonkAiController;
import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

/**
 * Draws the candle lights and the sleep and camera icons over the 320x208 game area. The light
 * image is treated as a 2x2 sheet of frames, each lightFrameWidth by lightFrameHeight.
 */
public final class ScreenOverlay
{
    private static Image lightImage;
    private static Image camImage;
    private static Image sleepImage;
    // x/y pairs of candle lights on screen; an x of 0 marks a free slot
    private static int[] lightPositions = new int[16];
    private static int lightFrameWidth;
    private static int lightFrameHeight;
    /**
     * Row of the sleep sheet for each step of its 8-step cycle, rising then falling.
     */
    private static byte[] pulseTable = new byte[] { 0, 1, 2, 3, 3, 2, 1, 0 };
    private static boolean enabled = true;

    static void loadImages()
    {
        lightImage = ResourceLoader.loadImage("luzVela.png");
        sleepImage = ResourceLoader.loadImage("sleep.png");
        camImage = ResourceLoader.loadImage("cam.png");
        lightFrameWidth = lightImage.getWidth(null) >> 1;
        lightFrameHeight = lightImage.getHeight(null) >> 1;
    }

    static void clearLights()
    {
        for (int i = 0; i < lightPositions.length; ++i)
        {
            lightPositions[i] = 0;
        }
    }

    private static void addLight(int x, int y)
    {
        // Takes the first free slot; with all 8 slots in use the light is dropped. A light at x 0
        // would read as a free slot.
        for (int i = 0; i < lightPositions.length; i += 2)
        {
            if (lightPositions[i] == 0)
            {
                lightPositions[i] = x;
                lightPositions[i + 1] = y;
                return;
            }
        }
    }

    static void drawLights(Graphics graphics)
    {
        if (!MainMenu.extrasEnabled)
        {
            return;
        }

        // Lights show only in StageTimer steps 0 and 6, in rooms 40 and 42, or in rooms whose code
        // mod 150 is 115.
        if (StageTimer.step == 6 || StageTimer.step == 0 || Talviza.roomIndex == 42 || Talviza.roomIndex == 40 || GameState.toCode(Talviza.roomIndex) == 115)
        {
            Graphics2D g2d = (Graphics2D)graphics;
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
            g2d.setClip(0, 0, 320, 208);
            int i;

            for (i = 0; i < lightPositions.length; i += 2)
            {
                if (lightPositions[i] != 0)
                {
                    g2d.setClip(lightPositions[i] - lightFrameWidth / 2, lightPositions[i + 1] - lightFrameHeight / 2, lightFrameWidth, lightFrameHeight);
                    // Intersects with the top 320x176 so glows never spill below y 176.
                    g2d.clipRect(0, 0, 320, 176);
                    // The sheet is shifted up one frame height when bit 1 of animTick is set, so
                    // that frame row lands in the clip; the column is always the left one.
                    g2d.drawImage(lightImage, lightPositions[i] - lightFrameWidth / 2, lightPositions[i + 1] - lightFrameHeight / 2 - lightFrameHeight * (Talviza.animTick / 2 & 1), null);
                    // Flipping bit 1 after each light makes neighbouring lights show opposite
                    // frames.
                    Talviza.animTick ^= 2;
                }
            }

            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
        }
    }

    public static void drawLightAt(int x, int y, Graphics graphics, int layer)
    {
        Graphics2D g2d = (Graphics2D)graphics;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
        g2d.setClip(x - lightFrameWidth / 2, y - lightFrameHeight / 2, lightFrameWidth, lightFrameHeight);
        g2d.clipRect(0, 0, 320, 176);
        // Shifts the sheet one frame left to show the right column and, unlike drawLights, leaves
        // animTick unchanged.
        g2d.drawImage(lightImage, x - lightFrameWidth / 2 - 1 * lightFrameWidth, y - lightFrameHeight / 2 - lightFrameHeight * (Talviza.animTick / 2 & 1), null);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
    }

    static void drawSleepIcon(Graphics graphics)
    {
        if (MainMenu.extrasEnabled && !ActorState.frozen)
        {
            if (Talviza.sprites[3].speedX == 12 && Talviza.sprites[3].startY == Talviza.sprites[3].startX && enabled)
            {
                graphics.setClip(288, 8, 24, 18);
                // The frame changes every 4 ticks; a pulse of 2 draws at y = 8 - 36 = -28, so rows
                // 36 to 53 of the image fall in the 18 pixel clip.
                graphics.drawImage(sleepImage, 288, -18 * pulseTable[Talviza.animTick / 4 & 7] + 8, null);
            }
        }
    }

    static void drawCamIcon(Graphics graphics)
    {
        if (MainMenu.extrasEnabled)
        {
            // Masking with 240 compares positions by 16 pixel cell, so the icon shows only when
            // the two targets differ and sit in different cells.
            if (TargetSelector.currentTarget != TargetSelector.desiredTarget && ((Talviza.sprites[TargetSelector.desiredTarget].posX & 240) != (Talviza.sprites[TargetSelector.currentTarget].posX & 240) || (Talviza.sprites[TargetSelector.desiredTarget].posY & 240) != (Talviza.sprites[TargetSelector.currentTarget].posY & 240)))
            {
                if (MonkAiController.autoMove)
                {
                    graphics.setClip(0, 0, 320, 208);
                    graphics.drawImage(camImage, 256, 8, null);
                }
            }
        }
    }

    static void drawOverlays(Graphics graphics)
    {
        drawLights(graphics);
        drawSleepIcon(graphics);
        drawCamIcon(graphics);
    }

    static void addLightForTile(int tileX, int tileY, int tileIndex)
    {
        switch (tileIndex)
        {
            case 1921:
                // Tile X is scaled by 16 and tile Y by 8; tile (3, 5) with this index puts the
                // light at (62, 40).
                addLight((tileX << 4) + 14, tileY << 3);
                break;

            case 1957:
            case 2925:
            case 2959:
                addLight((tileX << 4) + 8, (tileY << 3) - 8);
                break;

            case 2943:
                addLight((tileX << 4) + 8, (tileY << 3) + 4);
                break;

            case 3168:
                addLight(tileX << 4, (tileY << 3) - 8);
        }
    }
}
