/*
 * Draws the parchment map with the explored cells of the actor's floor, plus position markers for
 * that actor and sprites[1]. Explored state is 672 flags: three floors of 16 by 14 cells, 224 per
 * floor. markRevealed sets the flags from an actor's position, and they are stored or restored one
 * boolean each. loadImages and initRevealed must run before paintMap.
 */
package talviza;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class MapView
{
	private static Image mapImage;
	private static Image tileImage;
	private static boolean[] revealed;
	private static int originX = 16;
	private static int originY = 0;

	static void loadImages()
	{
		MapView.mapImage = ResourceLoader.loadImage("pergamino_mapa.png");
		MapView.tileImage = ResourceLoader.loadImage("mapas.png");
		// Centres the map in the 320x208 screen; a 288-pixel-wide map gives originX 16.
		MapView.originX = (320 - MapView.mapImage.getWidth(null)) / 2;
		MapView.originY = (208 - MapView.mapImage.getHeight(null)) / 2;
	}

	static void initRevealed()
	{
		MapView.revealed = new boolean[672];
	}

	/**
	 * Compose the parchment map plus explored tiles and two markers.
	 */
	public static void paintMap(SpriteObject actor, Graphics into)
	{
		int z = Talviza.floorOf(actor.posZ);
		int floor = Talviza.floorIndex(z);
		into.setClip(0, 0, 320, 208);
		into.clipRect(0, 0, 320, 208);
		into.drawImage(MapView.mapImage, MapView.originX, MapView.originY, null);
		int floorStart = floor * 224;
		int cellW;
		int cellH;
		int startX;
		// The ground floor uses 16-pixel cells and upper floors use 32-pixel cells, each with its
		// own horizontal offset.
		if(floor == 0)
		{
			cellW = 16;
			cellH = 16;
			startX = -8;
		}
		else
		{
			cellW = 32;
			cellH = 32;
			startX = -20;
		}
		// Each floor has a 256-pixel band in the tile sheet. Shifting the sheet left by that band
		// makes the clip window show this floor's art for the cell.
		int tileOffset = floor * 256;
		// Flags are indexed column, then row times 16, then floor times 224; floor 1, tx 3, ty 2
		// gives 3 + 32 + 224 = 259.
		for(int ty = 0; ty < 14; ty++)
			for(int tx = 0; tx < 16; tx++)
				if(MapView.revealed[tx + (ty << 4) + floorStart])
				{
					into.setClip(MapView.originX + tx * cellW - 2 + startX, MapView.originY + ty * cellH - 2 - 6, cellW + 4, cellH + 4);
					into.drawImage(MapView.tileImage, MapView.originX - tileOffset + startX, MapView.originY - 6, null);
				}
		MapView.drawMarker(actor, floor, into, Color.RED.getRGB());
		MapView.drawMarker(Talviza.sprites[1], floor, into, Color.BLUE.getRGB());
	}

	private static void drawMarker(SpriteObject actor, int floor, Graphics into, int color)
	{
		int offX;
		int offY;
		int markerSize;
		int x = actor.posX;
		int y = actor.posY;
		// Markers for actors on another floor are not drawn.
		if(floor != Talviza.floorIndex(Talviza.floorOf(actor.posZ)))
			return;
		if(floor == 0)
		{
			offX = -8;
			offY = -6;
			markerSize = 2;
		}
		else
		{
			offX = -19;
			offY = -37;
			markerSize = 4;
			// Upper floors double the position to match their 32-pixel cells.
			x <<= 1;
			y <<= 1;
		}
		into.setClip(0, 0, 320, 208);
		x += MapView.originX + offX;
		y += MapView.originY + offY;
		into.setColor(new Color(color));
		into.fillRect(x - markerSize + 1, y - markerSize + 1, markerSize, markerSize);
	}

	static void markRevealed(SpriteObject actor)
	{
		int x = actor.posX / 16;
		int y = actor.posY / 16;
		int floor = Talviza.floorIndex(Talviza.floorOf(actor.posZ));
		if(!SlotTable.hasObjects(1, 65536))
			return;
		if(floor == 2 && !SlotTable.hasObjects(0, 2048))
			return;
		// On upper floors the row moves up by one; posX 40 and posY 70 on floor 1 give cell 2 +
		// 3*16 + 224 = 274.
		if(floor != 0)
			y--;
		MapView.revealed[x + (y << 4) + floor * 224] = true;
	}

	public static void saveRevealed(DataOutputStream into)
	{
		try
		{
			for(int i = 0; i<MapView.revealed.length; i++)
				into.writeBoolean(MapView.revealed[i]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void loadRevealed(DataInputStream from)
	{
		try
		{
			// Reads as many flags as initRevealed allocated, in the order saveRevealed wrote them.
			// A read error is printed, and the later flags keep their values.
			for(int i = 0; i<MapView.revealed.length; i++)
				MapView.revealed[i] = from.readBoolean();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
