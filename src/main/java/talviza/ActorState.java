/*
 * Holds per-sprite position, size and box fields, plus a static frozen flag that GameState and
 * ScreenOverlay read. For ledge-type rooms, updateTileState maps the sprite's tile position to a
 * zone and pushes that zone as the variant of the tile under the cached position, which reloads
 * the room through GameState.replaceTile.
 */
package talviza;

public class ActorState
{
    static boolean frozen;
    public boolean active;
    public boolean visible;
    public int depth;
    public int screenX;
    public int screenY;
    public boolean removed;
    public int width;
    public int height;
    public int graphic;
    public int boxX;
    public int boxY;
    public int state;
    public int boxHeight;
    public int tileX;
    public int tileY;
    public int pixelOffsetX;
    public int pixelOffsetY;
    public boolean flipped;
    public int boxWidth;

    public static boolean updateTileState(SpriteObject sprite)
    {
        boolean changed = false;

        if (GameState.isLedgeType(Talviza.roomIndex))
        {
            int zone = getZone(sprite);
            int tile = GameState.getTile(Talviza.cachedTileX >> 4, Talviza.cachedTileY >> 4, Talviza.floorIndex(Talviza.cachedFloor));

            // Only a change of variant triggers replaceTile, so repeated calls with the sprite in
            // the same zone do not reload the room.
            if (GameState.variantOf(tile) != zone)
            {
                changed = true;
                GameState.replaceTile(tile & 255, zone);
            }
        }

        return changed;
    }

    public static int getZone(SpriteObject sprite)
    {
        ActorState actor = Talviza.spriteStates[sprite.status];
        int x = actor.tileX;
        int y = actor.tileY;
        int zone = 1;

        // Both coordinates below 20 give zone 0, both 20 or more give 2, and a mix such as x 5 and
        // y 30 gives 1.
        if (x < 20 && y < 20)
        {
            zone = 0;
        }
        else if (x >= 20 && y >= 20)
        {
            zone = 2;
        }

        return zone;
    }

    public static boolean isFrozen()
    {
        return frozen;
    }

    public static void freeze()
    {
        frozen = true;
    }
}
