/*
 * Keeps a grid of tile cells for three floors and a set of world settings, each applied by
 * rewriting the variant of certain tile types. A cell holds a tile type in its low 8 bits and a
 * variant above them; tile codes elsewhere combine the two as variant * 150 + type, and the type
 * checks reduce a code mod 150 so any variant matches. Each setter stores its value and then calls
 * replaceTile or setTile, and replaceTile reloads the room through Talviza.instance. save and load
 * write and read the settings in one fixed order, and load then reapplies all of them to the grid.
 */
package talviza;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GameState
{
    /**
     * 672 cells is 3 floors of 224, each floor 14 rows of 16; a cell's index is x + y * 16 + floor
     * * 224.
     */
    private static int[] tileData = new int[672];
    private static int[] blockingTypes;
    private static int[] hazardTypes;
    private static int[] wallTypes;
    private static int[] ledgeTypes;
    public static int mainSetting;
    private static int secondarySetting;
    private static int tertiarySetting;
    private static int[] ceilingTypes;
    public static int phase;
    private static int lampSetting;
    public static int counter;
    private static int alertSetting;
    private static int[] openTypes;
    private static int flag;
    private static int clockSetting;
    private static int doorSetting;
    private static int orderSetting;

    /**
     * Cells not listed here stay 0. The type lists below are compared after a mod 150 reduction,
     * so their entries are bare types.
     */
    static
    {
        tileData[24] = 39;
        tileData[26] = 62;
        tileData[27] = 79;
        tileData[28] = 126;
        tileData[33] = 10;
        tileData[34] = 9;
        tileData[36] = 7;
        tileData[37] = 8;
        tileData[38] = 42;
        tileData[39] = 40;
        tileData[40] = 38;
        tileData[41] = 41;
        tileData[42] = 55;
        tileData[43] = 56;
        tileData[44] = 57;
        tileData[50] = 2;
        tileData[51] = 1;
        tileData[53] = 13;
        tileData[54] = 14;
        tileData[55] = 36;
        tileData[56] = 35;
        tileData[57] = 37;
        tileData[58] = 43;
        tileData[59] = 44;
        tileData[60] = 45;
        tileData[66] = 3;
        tileData[68] = 31;
        tileData[69] = 132;
        tileData[70] = 131;
        tileData[71] = 116;
        tileData[72] = 34;
        tileData[73] = 117;
        tileData[74] = 46;
        tileData[75] = 47;
        tileData[76] = 48;
        tileData[82] = 4;
        tileData[83] = 29;
        tileData[84] = 30;
        tileData[85] = 130;
        tileData[86] = 61;
        tileData[87] = 98;
        tileData[88] = 33;
        tileData[89] = 99;
        tileData[90] = 49;
        tileData[91] = 50;
        tileData[92] = 51;
        tileData[97] = 12;
        tileData[98] = 11;
        tileData[99] = 28;
        tileData[100] = 5;
        tileData[101] = 6;
        tileData[102] = 60;
        tileData[103] = 96;
        tileData[104] = 32;
        tileData[105] = 97;
        tileData[106] = 52;
        tileData[107] = 53;
        tileData[108] = 54;
        tileData[115] = 15;
        tileData[116] = 16;
        tileData[117] = 17;
        tileData[118] = 18;
        tileData[119] = 94;
        tileData[120] = 27;
        tileData[121] = 95;
        tileData[122] = 26;
        tileData[123] = 58;
        tileData[124] = 59;
        tileData[133] = 129;
        tileData[134] = 19;
        tileData[135] = 20;
        tileData[136] = 21;
        tileData[137] = 24;
        tileData[138] = 25;
        tileData[139] = 124;
        tileData[140] = 125;
        tileData[148] = 123;
        tileData[149] = 120;
        tileData[150] = 90;
        tileData[151] = 91;
        tileData[152] = 22;
        tileData[153] = 92;
        tileData[154] = 93;
        tileData[155] = 137;
        tileData[164] = 122;
        tileData[165] = 119;
        tileData[166] = 85;
        tileData[167] = 86;
        tileData[168] = 87;
        tileData[169] = 88;
        tileData[170] = 89;
        tileData[171] = 138;
        tileData[180] = 121;
        tileData[181] = 118;
        tileData[182] = 80;
        tileData[183] = 81;
        tileData[184] = 82;
        tileData[185] = 83;
        tileData[186] = 84;
        tileData[187] = 139;
        tileData[200] = 23;
        tileData[257] = 69;
        tileData[258] = 68;
        tileData[260] = 72;
        tileData[261] = 73;
        tileData[262] = 127;
        tileData[274] = 67;
        tileData[275] = 71;
        tileData[276] = 74;
        tileData[290] = 66;
        tileData[292] = 75;
        tileData[306] = 65;
        tileData[307] = 64;
        tileData[308] = 76;
        tileData[321] = 63;
        tileData[322] = 70;
        tileData[324] = 77;
        tileData[325] = 78;
        tileData[481] = 103;
        tileData[482] = 102;
        tileData[484] = 101;
        tileData[485] = 100;
        tileData[486] = 128;
        tileData[497] = 133;
        tileData[498] = 106;
        tileData[499] = 105;
        tileData[500] = 104;
        tileData[501] = 134;
        tileData[514] = 108;
        tileData[516] = 107;
        tileData[529] = 135;
        tileData[530] = 111;
        tileData[531] = 110;
        tileData[532] = 109;
        tileData[533] = 136;
        tileData[545] = 115;
        tileData[546] = 114;
        tileData[548] = 113;
        tileData[549] = 112;
        tileData[551] = 140;
        blockingTypes = new int[] { 23, 80, 81, 82, 83, 85, 86, 87, 88, 138, 90, 91, 22, 92, 93, 137, 20, 21, 24, 25, 124, 61, 130, 131, 52, 53, 54, 49, 50, 51, 46, 47, 48, 45, 90, 19, 18, 17, 16, 15, 28, 60 };
        hazardTypes = new int[] { 40, 42, 127, 128 };
        wallTypes = new int[] { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 133, 134, 135, 136, 140 };
        ledgeTypes = new int[] { 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 133, 134, 135, 136, 140 };
        ceilingTypes = new int[] { 130, 132, 61 };
        openTypes = new int[] { 96, 98, 116 };
    }

    /**
     * Strips the variant from a combined code: for example 239 gives 89.
     */
    public static int toCode(int value)
    {
        return value % 150;
    }

    public static boolean isBlockingType(int value)
    {
        return matchesAny(value, blockingTypes);
    }

    public static boolean isHazardType(int value)
    {
        return matchesAny(value, hazardTypes);
    }

    public static boolean isWallType(int value)
    {
        return matchesAny(value, wallTypes);
    }

    public static boolean isLedgeType(int value)
    {
        return matchesAny(value, ledgeTypes);
    }

    private static boolean matchesAny(int value, int[] types)
    {
        // Reducing mod 150 lets a code from tileCodeAt match whatever its variant: 239 and 89 both
        // match type 89.
        value %= 150;

        for (int i = 0; i < types.length; ++i)
        {
            if (types[i] == value)
            {
                return true;
            }
        }

        return false;
    }

    static int tileCodeAt(int x, int y, int floor)
    {
        floor *= 224;
        y <<= 4;
        int index = x + y + floor;

        int tile = tileData[index];
        // A raw cell of 345 has type 89 and variant 1, giving code 1 * 150 + 89 = 239.
        return (tile >> 8) * 150 + (tile & 255) % 150;
    }

    static int variantOf(int value)
    {
        return value >> 8;
    }

    private static void setTile(int x, int y, int floor, int value)
    {
        floor *= 224;
        // The row written is y - 1, not y: setTile(5, 12, 0, t) stores at 5 + 11 * 16 = 181 and
        // setTile(2, 7, 2, t) at 2 + 6 * 16 + 448 = 546, both cells the static block fills. It
        // writes a bare type, so that cell's variant drops to 0 and no reload happens.
        y = y - 1 << 4;
        tileData[x + y + floor] = value;
    }

    static int getTile(int x, int y, int floor)
    {
        // Returns the raw cell with its variant still in the high bits, unlike tileCodeAt.
        return tileData[x + (y << 4) + floor * 224];
    }

    /**
     * Drops every variant back to 0 without reloading the room.
     */
    public static void clearVariants()
    {
        for (int i = 0; i < tileData.length; ++i)
        {
            tileData[i] &= 255;
        }
    }

    /**
     * Every cell of this type gets the variant, and the whole value is overwritten. Each call then
     * reloads the room, so each setter here reloads it several times.
     */
    static void replaceTile(int tile, int variant)
    {
        for (int i = 0; i < tileData.length; ++i)
        {
            // Only the low 8 bits are compared, so cells match no matter which variant they hold.
            if (tile == (tileData[i] & 255))
            {
                tileData[i] = tile | variant << 8;
            }
        }

        Talviza.instance.reloadRoom();
    }

    /**
     * Each entry calls replaceTile, so the room reloads once per type in the list.
     */
    private static void setTiles(int[] tiles, int variant)
    {
        for (int i = 0; i < tiles.length; ++i)
        {
            replaceTile(tiles[i], variant);
        }
    }

    /**
     * Zeroes every setting, then applySettings rewrites the grid variants to match.
     */
    public static void reset()
    {
        mainSetting = 0;
        secondarySetting = 0;
        tertiarySetting = 0;
        orderSetting = 0;
        phase = 0;
        lampSetting = 0;
        clockSetting = 0;
        doorSetting = 0;
        mainSetting = 0;
        counter = 0;
        alertSetting = 0;
        flag = 0;
        applySettings();
    }

    /**
     * Pushes every stored setting back into the grid through its setter; load relies on this after
     * reading the fields directly.
     */
    private static void applySettings()
    {
        setMainSetting(mainSetting);
        setSecondarySetting(secondarySetting);
        setTertiarySetting(tertiarySetting);
        setOrderSetting(orderSetting);
        setPhase(phase);
        setLampSetting(lampSetting);
        setClockSetting(clockSetting);
        setDoorSetting(doorSetting);
        setMainSetting(mainSetting);
        setCounter(counter);
        setAlertSetting(alertSetting);
        setFlag(flag);
    }

    /**
     * Writes ten ints in a fixed order that load must read back in the same order; flag is not
     * written. Errors are printed and the rest of the write is skipped.
     */
    public static void save(DataOutputStream stream)
    {
        try
        {
            stream.writeInt(mainSetting);
            stream.writeInt(secondarySetting);
            stream.writeInt(tertiarySetting);
            stream.writeInt(orderSetting);
            stream.writeInt(phase);
            stream.writeInt(lampSetting);
            stream.writeInt(counter);
            stream.writeInt(alertSetting);
            stream.writeInt(clockSetting);
            stream.writeInt(doorSetting);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void load(DataInputStream stream)
    {
        try
        {
            mainSetting = stream.readInt();
            secondarySetting = stream.readInt();
            tertiarySetting = stream.readInt();
            orderSetting = stream.readInt();
            phase = stream.readInt();
            lampSetting = stream.readInt();
            counter = stream.readInt();
            alertSetting = stream.readInt();
            clockSetting = stream.readInt();
            doorSetting = stream.readInt();

            // flag is not in the stream, so it comes from the stage: 1 from stage 6 onward,
            // otherwise whatever value it already had.
            if (StageTimer.stage >= 6)
            {
                setFlag(1);
            }

            // If any read fails, the fields read before it keep their new values and this reapply
            // is skipped.
            applySettings();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Restricts only floor index 2 when the debug overlay is off; there the action is allowed
     * while frozen or in the room whose code mod 150 is 115, and refused elsewhere. Every other
     * floor allows it.
     */
    public static boolean isActionAllowed()
    {
        if (Talviza.floorIndex(Talviza.cachedFloor) == 2 && !DebugOverlay.active)
        {
            if (ActorState.frozen)
            {
                return true;
            }

            if (Talviza.roomIndex % 150 != 115)
            {
                return false;
            }
        }

        return true;
    }

    public static void setMainSetting(int value)
    {
        mainSetting = value;
        replaceTile(89, value);
    }

    public static void setSecondarySetting(int value)
    {
        secondarySetting = value;
        int tile;

        // Values 0 to 2 use type 118 and 3 or more use 121, each with variant value % 3; for
        // example 4 gives type 121, variant 1.
        if (value < 3)
        {
            tile = 118;
        }
        else
        {
            tile = 121;
        }

        // The fixed cell at index 181 gets the chosen bare type first, so the replaceTile below
        // gives it the variant as well.
        setTile(5, 12, 0, tile);
        replaceTile(tile, value % 3);
    }

    public static void setTertiarySetting(int value)
    {
        tertiarySetting = value;
        replaceTile(122, value);
        replaceTile(85, value);
        replaceTile(119, value);
    }

    public static void setPhase(int value)
    {
        phase = value;
        setTiles(ceilingTypes, value);
    }

    public static void clearSpecialTile(int value)
    {
        // Resets every type-75 cell to variant 0.
        replaceTile(75, 0);
    }

    public static void setLampSetting(int value)
    {
        lampSetting = value;
        replaceTile(28, value);
        replaceTile(29, value);
    }

    public static void setCounter(int value)
    {
        counter = value;
        replaceTile(137, value);
        replaceTile(138, value);
    }

    public static void setAlertSetting(int value)
    {
        alertSetting = value;
        replaceTile(26, value);
        replaceTile(52, value);
        replaceTile(58, value);
    }

    public static void setFlag(int value)
    {
        flag = value;
        setTiles(openTypes, value);
    }

    public static void setClockSetting(int value)
    {
        clockSetting = value;
        replaceTile(62, value);
    }

    public static void setDoorSetting(int value)
    {
        doorSetting = value;
        replaceTile(34, value);
    }

    public static void setOrderSetting(int value)
    {
        orderSetting = value;
        // Puts bare type 114 for 0 and 140 for any other value at cell 546; replaceTile is not
        // called, so this does not reload the room.
        setTile(2, 7, 2, value == 0 ? 114 : 140);
    }
}
