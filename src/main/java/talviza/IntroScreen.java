/*
 * Plays the intro as a frame-driven slideshow: each drawFrame call advances a small state machine
 * and draws the current slide over a black 320x208 area. The states are load images (0), start
 * music (1), fade in (2), hold (3), fade out (4) and fade to black (5); advanceSlide moves to the
 * next slide and back to fade in. initIntro must run first, since it builds the image array and
 * the language-specific image folder. drawFrame returns false once the fade to black finishes or
 * running is cleared.
 */
package talviza;

import talviza.audio.MusicManager;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

public final class IntroScreen
{
    /**
     * Per-slide alpha change per frame; 0.02 takes about 50 frames to fade fully.
     */
    private static float[] fadeSteps = new float[] { 0.02F, 0.01F, 0.02F, 0.02F, 0.02F, 0.02F, 0.02F, 0.04F };
    private static String imageDir;
    private static String introDir = "/intro/";
    private static String[] introImageNames = new String[] { "loading.png", "manuydani.png", "pacoyjuan.png", "novela.png", "pelicula.png", "monje.png", "logo.png", "pulsa.png" };
    /**
     * Per-slide number of frames to hold at full alpha after fading in.
     */
    private static int[] frameDurations = new int[] { 1, 50, 100, 100, 100, 100, 100, 50 };
    private static boolean audioStarted = false;
    private static Image[] introImages;
    private static Image fogImage;
    private static Image moonImage;
    private static Image windowImage;
    private static int frameCounter;
    private static int slideIndex;
    private static int state;
    private static int scrollOffset;
    private static float alpha;
    private static boolean running;

    static void initIntro()
    {
        state = 0;
        slideIndex = 0;
        running = true;
        introImages = new Image[8];
        alpha = 0.0F;
        imageDir = Talviza.languageCodes[Talviza.language] + introDir;
    }

    public static void reset()
    {
        state = 0;
        slideIndex = 0;
        running = true;
    }

    static boolean drawFrame(Graphics graphics)
    {
        if (!running)
        {
            return false;
        }
        else
        {
            Talviza.frameDelay = Talviza.defaultFrameDelay;
            Graphics2D g2d;
            int x;
            int y;

            switch (state)
            {
                case 0:
                    // All images load in this one call, then the first slide starts fading in; a
                    // failure is printed and the state still moves on.
                    state = 2;

                    try
                    {
                        fogImage = ResourceLoader.loadImage(imageDir + "niebla.png");
                        moonImage = ResourceLoader.loadImage(imageDir + "luna.png");
                        windowImage = ResourceLoader.loadImage(imageDir + "ventana.png");

                        for (int i = 0; i < 8; ++i)
                        {
                            introImages[i] = ResourceLoader.loadImage(imageDir + introImageNames[i]);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;

                case 1:
                    // Music assets are loaded only on the first pass, even if reset restarts the
                    // intro.
                    if (!audioStarted)
                    {
                        Talviza.music.load();
                        audioStarted = true;
                    }

                    state = 4;
                    alpha = 1.0F;
                    Talviza.music.fadeIn(MusicManager.TRACK_TINNIBULUM, 0.02D);
                    break;

                case 2:
                    if ((alpha += fadeSteps[slideIndex]) >= 1.0F)
                    {
                        alpha = 1.0F;
                        state = 3;
                        frameCounter = frameDurations[slideIndex];
                    }

                    break;

                case 3:
                    if (--frameCounter <= 0)
                    {
                        // Slide 0 passes through state 1 to start the music before fading out;
                        // later slides fade out directly.
                        if (slideIndex != 0)
                        {
                            state = 4;
                        }
                        else
                        {
                            state = 1;
                        }

                        // Slides 5 and 6 skip the fade out, because they stay drawn as backgrounds
                        // under the slides after them.
                        if (slideIndex == 5 || slideIndex == 6)
                        {
                            advanceSlide();
                        }
                    }

                    break;

                case 4:
                    if ((alpha -= fadeSteps[slideIndex]) <= 0.0F)
                    {
                        // advanceSlide caps the index at 7, so the last slide keeps fading out and
                        // back in until a key ends the intro.
                        advanceSlide();
                    }

                    break;

                case 5:
                    // Adds 4 alpha per frame; after 64 frames the sum passes 255, is clamped and
                    // the intro stops.
                    if ((frameCounter += 4) >= 255)
                    {
                        frameCounter = 255;
                        running = false;
                    }
            }

            g2d = (Graphics2D)graphics;
            g2d.setClip(0, 0, 320, 208);
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, 320, 208);

            if (state <= 0)
            {
                return true;
            }
            else
            {
                if (slideIndex > 0)
                {
                    // moon window with scrolling fog in the top-right corner
                    g2d.setClip(250, 0, 70, 100);
                    g2d.drawImage(moonImage, 0, 0, null);
                    // The fog moves 1 pixel every 4 frames; a second copy one image width to the
                    // left fills the gap as it slides.
                    g2d.drawImage(fogImage, scrollOffset >> 2, 0, null);
                    g2d.drawImage(fogImage, (scrollOffset >> 2) - fogImage.getWidth(null), 0, null);
                    g2d.drawImage(windowImage, 0, 0, null);

                    // Wrapping at four times the fog width keeps scrollOffset >> 2 between 0 and
                    // width - 1.
                    scrollOffset = ++scrollOffset % (fogImage.getWidth(null) << 2);
                    g2d.setClip(0, 0, 320, 208);
                }

                if (slideIndex > 5)
                {
                    g2d.drawImage(introImages[5], 0, 0, null);
                }

                if (slideIndex > 6)
                {
                    g2d.drawImage(introImages[6], 0, 0, null);
                }

                // Centres the slide: a 200 pixel wide image gets x = 60.
                x = (320 - introImages[slideIndex].getWidth(null)) / 2;
                y = (208 - introImages[slideIndex].getHeight(null)) / 2;
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                g2d.drawImage(introImages[slideIndex], x, y, null);

                if (slideIndex == 0)
                {
                    graphics.setFont(new Font("TimesRoman", Font.PLAIN, 12));
                    graphics.setColor(Color.WHITE);
                    graphics.drawString("v1.3e", 10, 10);
                }

                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));

                if (state == 5)
                {
                    // Shifting into the top byte makes an ARGB black whose alpha is frameCounter,
                    // drawn over everything.
                    g2d.setColor(new Color(frameCounter << 24, true));
                    g2d.fillRect(0, 0, 320, 208);
                }

                if (KeyInput.spacePressed || KeyInput.enterPressed)
                {
                    // Both flags are cleared so one press acts only once.
                    KeyInput.enterPressed = false;
                    KeyInput.spacePressed = false;

                    // Keys do nothing on slide 0; slides 1 to 6 skip ahead, and slide 7 starts the
                    // fade to black and the music fade out once.
                    if (slideIndex != 0)
                    {
                        if (slideIndex < 7)
                        {
                            advanceSlide();
                        }
                        else if (state != 5)
                        {
                            frameCounter = 0;
                            state = 5;
                            Talviza.music.fadeOut(0.01D);
                        }
                    }
                }

                return running;
            }
        }
    }

    private static void advanceSlide()
    {
        alpha = 0.0F;
        state = 2;

        if (++slideIndex == 8)
        {
            --slideIndex;
        }
    }
}
