/*
 * Draws the heads-up display onto Talviza.currentGraphics: an energy bar, the current stage as up
 * to three numeral glyphs, a status banner, and a text strip that scrolls one 8-pixel character
 * per call. loadAssets must run first, because it loads every image and creates the 56x8
 * off-screen strip. advanceScroll, drawStatusBar and drawBanner copy that strip to the screen at
 * (4, 197). The strip keeps its pixels between frames, so each scroll step only shifts it and
 * paints one new cell.
 */
package talviza;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public final class HudRenderer
{
	// Roman numeral glyph indices into numRoman.png, three per day; a zero
	// in the first position leaves it blank.
	private static byte[] glyphTable =
	{
		0,2,0,0,2,2,2,2,2,0,2,1,0,1,0,0,1,2,1,2,2
	};
	/**
	 * Character codes for the scrolling strip in the current language. advanceScroll reads them
	 * through StageTimer.stepOffset, and the save-slot labels in MainMenu read them seven per
	 * entry.
	 */
	static byte[] scrollText;
	private static byte[][] scrollTextSets = new byte[][] { SpanishTexts.hourNames, EnglishTexts.hourNames, ItalianTexts.hourNames, FrenchTexts.hourNames, GermanTexts.hourNames, PolishTexts.hourNames };
	/**
	 * Seven 8-pixel character cells wide; it holds the visible scroll text between calls.
	 */
	private static BufferedImage scrollBuffer;
	private static Graphics scrollGraphics;
	private static Image statusImage;
	private static Image numeralImage;
	public static Image activeFont;
	public static Image fontImage;
	public static Image fontBackup;
	/**
	 * While nonzero, each advanceScroll call decrements it and pushes one character into the
	 * strip.
	 */
	static int scrollTimer = 0;

	public static void loadAssets()
	{
		HudRenderer.statusImage = ResourceLoader.loadImage(Talviza.languageCodes[Talviza.language] + "/marcador.png");
		HudRenderer.numeralImage = ResourceLoader.loadImage("numRoman.png");
		HudRenderer.fontImage = ResourceLoader.loadImage("fuente.png");
		SpriteObject.colorScales = Talviza.tintNone;
		HudRenderer.fontBackup = SpriteObject.loadImage("fuente.png");
		HudRenderer.activeFont = HudRenderer.fontImage;
		HudRenderer.scrollText = HudRenderer.scrollTextSets[Talviza.language];
		HudRenderer.scrollBuffer = new BufferedImage(56, 8, BufferedImage.TYPE_INT_RGB);
		HudRenderer.scrollGraphics = HudRenderer.scrollBuffer.getGraphics();
		HudRenderer.scrollGraphics.setColor(new Color(0x275947));
		HudRenderer.scrollGraphics.setClip(0, 0, 56, 8);
		HudRenderer.scrollGraphics.fillRect(0, 0, 56, 8);
	}

	/**
	 * Lower the energy bar by the given amount and redraw it. Once it drops
	 * below zero it is clamped and, unless already alerted, actor 3 gets
	 * the value 11.
	 */
	public static void drawHealthBar(int damage)
	{
		// A damage of 2 is applied as 3; other amounts are used as given.
		if(damage == 2)
			damage++;
		Talviza.energyWidth -= damage;
		if(Talviza.energyWidth<0)
		{
			if(!Talviza.alerted)
				Talviza.sprites[3].speedX = 11;
			Talviza.energyWidth = 0;
		}
		Talviza.currentGraphics.setColor(new Color(0x500000));
		Talviza.currentGraphics.setClip(0, 0, 320, 208);
		// The bar spans 45 pixels from x 265. With energyWidth 30, the dark part covers x 295 to
		// 310 and the bright part below covers 265 to 295.
		Talviza.currentGraphics.fillRect(265 + Talviza.energyWidth, 193, 45 - Talviza.energyWidth, 6);
		Talviza.currentGraphics.setColor(new Color(0x900000));
		Talviza.currentGraphics.fillRect(265, 193, Talviza.energyWidth, 6);
		Talviza.currentGraphics.setClip(0, 0, 320, 208);
	}

	static void drawStatusBar()
	{
		// While a redraw is pending, only the scroll strip is recopied; the numerals and the step
		// are left as they are.
		if(Talviza.redrawPending)
		{
			Talviza.currentGraphics.drawImage(HudRenderer.scrollBuffer, 4, 197, null);
			return;
		}
		HudRenderer.drawDigitTriplet(StageTimer.stage);
		StageTimer.step--;
		StageTimer.nextStep();
	}

	static void drawDigitTriplet(int day)
	{
		// Each day owns three consecutive table entries, so day 3 reads entries 6, 7 and 8.
		int firstEntry = (day - 1) * 3;
		// When the first glyph is blank and the third is not, the two that remain move 4 pixels
		// left to centre them in the 24-pixel box.
		int shiftX = (HudRenderer.glyphTable[firstEntry] == 0 && HudRenderer.glyphTable[firstEntry + 2] != 0) ? -4 : 0;
		Talviza.currentGraphics.setClip(37, 183, 24, 8);
		Talviza.currentGraphics.setColor(new Color(0));
		Talviza.currentGraphics.fillRect(37, 183, 24, 8);
		if(HudRenderer.glyphTable[firstEntry] != 0)
			HudRenderer.drawGlyph(HudRenderer.glyphTable[firstEntry], shiftX + 37, 183, Talviza.currentGraphics);
		HudRenderer.drawGlyph(HudRenderer.glyphTable[firstEntry + 1], shiftX + 37 + 8, 183, Talviza.currentGraphics);
		HudRenderer.drawGlyph(HudRenderer.glyphTable[firstEntry + 2], shiftX + 37 + 16, 183, Talviza.currentGraphics);
	}

	private static void drawGlyph(int index, int x, int y, Graphics target)
	{
		target.setClip(x, 183, 8, 8);
		// Shifting the numeral sheet left by index*8 under the 8x8 clip shows only that glyph; for
		// example, index 2 draws the sheet at x-16.
		target.drawImage(HudRenderer.numeralImage, x - index * 8, 183, null);
	}

	static void advanceScroll()
	{
		if(HudRenderer.scrollTimer != 0)
		{
			HudRenderer.scrollTimer--;
			byte ch = 32;
			// Timer values of 7 and above push spaces as a blank lead-in. The last seven ticks, 6
			// down to 0, take seven characters from scrollText.
			if(HudRenderer.scrollTimer < 7)
			{
				ch = HudRenderer.scrollText[StageTimer.stepOffset];
				StageTimer.stepOffset++;
			}
			Talviza.currentGraphics.setClip(0, 0, 255, 255);
			HudRenderer.scrollGraphics.setClip(0, 0, 56, 8);
			// Copying the strip onto itself 8 pixels to the left moves every cell one place; the
			// rightmost cell is then refilled with the background colour.
			HudRenderer.scrollGraphics.drawImage(HudRenderer.scrollBuffer, -8, 0, null);
			HudRenderer.scrollGraphics.setColor(new Color(0x275947));
			HudRenderer.scrollGraphics.fillRect(48, 0, 8, 8);
			HudRenderer.scrollGraphics.setClip(48, 0, 8, 8);
			// The font sheet starts at code 45 with 8-pixel glyphs. A space (32) places the sheet
			// at x 152, outside the 48 to 56 clip, so that cell stays plain background.
			HudRenderer.scrollGraphics.drawImage(HudRenderer.activeFont, 48 - ((ch - 45) << 3), 0, null);
			Talviza.currentGraphics.drawImage(HudRenderer.scrollBuffer, 4, 197, null);
		}
	}

	static void clearHud()
	{
		Talviza.currentGraphics.setColor(Color.BLACK);
		Talviza.currentGraphics.setClip(0, 160, 320, 32);
		Talviza.currentGraphics.fillRect(0, 160, 320, 32);
	}

	static void drawBanner()
	{
		Talviza.currentGraphics.setClip(0, 176, 320, 32);
		Talviza.currentGraphics.drawImage(HudRenderer.statusImage, 0, 176, null);
		Talviza.currentGraphics.drawImage(HudRenderer.scrollBuffer, 4, 197, null);
	}
}
