/*
 * Runs a full-screen intro as a state machine that advances once per call. Phase 0 resets, phase 1
 * loads the images and starts the music fade-in, phase 2 fades the picture in, and phase 3 holds
 * it. Space or Enter moves to phase 5, which fades to black; when that ends, it drops the images,
 * resets phase to 0 and returns false.
 */
package talviza;

import talviza.audio.MusicManager;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

public final class MapLoadScreen
{
	private static String[] mapFiles = new String[] {
		"laberinto.bin",
	};

	private static Image[] mapImages;
	private static int fadeAlpha;
	private static int imageIndex;
	private static int phase;
	private static float progress;
	private static boolean running;

	static boolean drawFrame(Graphics g){
		Talviza.frameDelay = Talviza.baseFrameDelay;
		Talviza.music.updateFade();

		switch (phase) {
		case 0:
			phase = 0;
			imageIndex = 0;
			running = true;
			mapImages = new Image[mapFiles.length];
			progress = 0f;
			phase++;
			break;
		case 1:
			phase++;
			try {
				int i = 0;
				while (i < mapFiles.length) {
					mapImages[i] = ResourceLoader.loadImage(mapFiles[i]);
					i++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			progress = 0f;
			Talviza.music.fadeIn(MusicManager.TRACK_ORIGINAL, 0.02d);
			break;
		case 2:
			// Adding 0.01 per call makes the fade-in take about 100 calls. The >= test and clamp
			// absorb float rounding.
			progress += 0.01f;
			if (progress >= 1f) {
				progress = 1f;
				phase++;
			}
			break;
		case 4:
			progress -= 0.01f;
			if (progress <= 0f) {
				progress = 0f;
				phase = 2;
				imageIndex++;
				if (imageIndex == mapFiles.length) {
					imageIndex--;
				}
			}
			break;
		case 5:
			// Adding 4 per call reaches 256 on the 64th call, which is clamped to 255.
			fadeAlpha += 4;
			if (fadeAlpha >= 255) {
				fadeAlpha = 255;
				running = false;
				try {
					int i = 0;
					while (i < mapImages.length) {
						mapImages[i] = null;
						i++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				phase = 0;
				return false;
			}
			break;
		}

		int width = Talviza.frame.width;
		int height = Talviza.frame.height;
		int size = Math.min(width, height);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
		g2.setClip(0, 0, width, height);
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, width, height);
		// Phases 0 and 1 have no loaded images yet, so only the black fill is drawn.
		if (phase <= 1) {
			return true;
		}

		// The image is scaled into a centered square whose side is the shorter frame edge. For
		// example, 320 x 200 gives size 200 at x 60, y 0.
		int x = (width - size) / 2;
		int y = (height - size) / 2;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
		g2.drawImage(mapImages[imageIndex], x, y, x + size, y + size, 0, 0, mapImages[imageIndex].getWidth(null), mapImages[imageIndex].getHeight(null), null);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
		if (phase == 5) {
			// fadeAlpha << 24 with hasAlpha true gives black at that alpha, so 255 is opaque
			// black.
			g2.setColor(new Color(fadeAlpha << 24, true));
			g2.fillRect(0, 0, width, height);
		}

		if (KeyInput.spacePressed || KeyInput.enterPressed) {
			// Both flags are cleared so that one press is not read again on the next call, which
			// would reset fadeAlpha to 0.
			KeyInput.enterPressed = false;
			KeyInput.spacePressed = false;
			fadeAlpha = 0;
			phase = 5;
			Talviza.music.fadeOut(0.01d);
		}
		return running;
	}
}
