/*
 * When visible, draws a column of labeled fields for the sprite chosen by
 * TargetSelector.currentTarget, plus the stage timer and room index. draw stores the Graphics and
 * resets the text cursor in static fields, and every helper uses them, so the helpers only work
 * once draw has set those fields.
 */
package talviza;

import java.awt.Color;
import java.awt.Graphics;

public final class DebugOverlay
{
	static boolean active = false;
	/**
	 * This is the only flag draw checks; while it is false, draw returns before touching the
	 * Graphics.
	 */
	static boolean visible;
	private static int textX;
	private static int textY;
	private static Graphics graphics;
	/**
	 * Indexed by the sprite's status, so status must be 0..16 or draw throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] characterNames = new String[] {
			"Guillermo",
			"Adso",
			"Malaquías",
			"Abad",
			"Berengario",
			"Severino",
			"Jorge",
			"Bernardo",
			"Remigio",
			"Venancio",
			"Salvatore",
			"Aldeano",
			"Chica",
			"Ubertino",
			"Nicola",
			"Soldado",
			"Gallina",
	};
	public static void draw(Graphics g)
	{
		if (!visible) {
			return;
		}

		g.setClip(0, 0, 320, 176);
		graphics = g;
		SpriteObject character = Talviza.sprites[TargetSelector.currentTarget];

		textX = 8;
		textY = 8;
		drawText("Personanje = " + characterNames[character.status]);
		drawHexByte("Estado = ", character.speedX);
		drawHexByte("Orientación = ", character.mode);
		drawHexPair("Posición = ", character.posX, character.posY);
		drawHexByte("Altura = ", character.posZ);
		drawHexPair("Posición Local = ", Talviza.spriteStates[TargetSelector.currentTarget].tileX, Talviza.spriteStates[TargetSelector.currentTarget].tileY);
		drawFlag("Bajando = ", character.descending);
		drawFlag("En desnivel = ", character.visible);
		drawFlag("Girado en desnivel = ", character.active);
		drawHexWord("Destino = ", character.startY);
		drawHexWord("Destino ha llegado = ", character.resumeGoal);
		drawHexWord("Objetos = ", character.objects);
		drawHexWord("Duracion momento dia = ", StageTimer.timer);
		drawHexByte("Habitación = ", Talviza.roomIndex);
	}

	private static void drawHexPair(String label, int a, int b)
	{
		drawText(label + String.format("%02X", a) + ", " + String.format("%02X", b));
	}

	/**
	 * %02X pads to two digits but never cuts digits off: 0x1A4 prints as 1A4, and a negative int
	 * prints as eight hex digits.
	 */
	private static void drawHexByte(String label, int value)
	{
		drawText(label + String.format("%02X", value));
	}

	private static void drawHexWord(String label, int value)
	{
		drawText(label + String.format("%04X", value));
	}

	private static void drawFlag(String label, boolean value)
	{
		drawText(label + value);
	}

	private static void drawText(String s)
	{
		// The cursor moves down before drawing, so the fourteen lines land on baselines 18 to 148,
		// inside the 176-pixel clip. Drawing the text first in black, one pixel down and right,
		// gives it a shadow.
		textY += 10;
		graphics.setColor(Color.BLACK);
		graphics.drawString(s, textX + 1, textY + 1);
		graphics.setColor(Color.WHITE);
		graphics.drawString(s, textX, textY);
	}
}
