/*
 * Static lookup tables that are filled once at class load and have no methods. Each of the four
 * frame tables holds 16 three-byte records, and their first bytes run from 0x20 to 0x5f.
 * frameRects holds 96 four-int groups, and the static block fills groups 0x20 to 0x5f in four
 * blocks of sixteen, so every one of those first bytes equals the number of one filled group. The
 * other arrays are short lists of signed offsets or values. Java zeroes a new int array, so any
 * frameRects slot the static block skips reads as 0.
 */
package talviza;

public final class ActorDataTables {
	/**
	 * Read as 96 groups of four ints, with group n starting at index 4 * n (384 = 96 * 4). Group
	 * 0x5f covers 0x17c to 0x17f, the last slots written below.
	 */
	static final int[] frameRects = new int[384];

	/**
	 * 48 entries forming 16 records of first byte, 0x05, 0x24. The first byte times 4 gives the
	 * frameRects index of the matching group, for example 0x2c * 4 = 0xb0. The third byte, 0x24 =
	 * 36, equals the fourth field of those groups.
	 */
	public static final byte[] playerFrames = new byte[] { 0x20, 0x05, (byte) 0x24, 0x21, 0x05, (byte) 0x24, 0x22, 0x05, (byte) 0x24, 0x23, 0x05, (byte) 0x24, 0x24,
			0x05, (byte) 0x24, 0x25, 0x05, (byte) 0x24, 0x26, 0x05, (byte) 0x24, 0x27, 0x05, (byte) 0x24, 0x28, 0x05, (byte) 0x24, 0x29, 0x05, (byte) 0x24, 0x2a,
			0x05, (byte) 0x24, 0x2b, 0x05, (byte) 0x24, 0x2c, 0x05, (byte) 0x24, 0x2d, 0x05, (byte) 0x24, 0x2e, 0x05, (byte) 0x24, 0x2f, 0x05, (byte) 0x24 };

	/**
	 * Same 16-record, three-byte layout as playerFrames, with first bytes running 0x30..0x3f.
	 */
	public static final byte[] companionFrames = new byte[] { 0x30, 0x05, 0x20, 0x31, 0x05, 0x20, 0x32, 0x05, 0x20, 0x33, 0x05, 0x20, 0x34, 0x05, 0x20, 0x35, 0x05,
			0x20, 0x36, 0x05, 0x20, 0x37, 0x05, 0x20, 0x38, 0x05, 0x20, 0x39, 0x05, 0x20, 0x3a, 0x05, 0x20, 0x3b, 0x05, 0x20, 0x3c, 0x05, 0x20, 0x3d, 0x05, 0x20,
			0x3e, 0x05, 0x20, 0x3f, 0x05, 0x20 };

	/**
	 * Same layout with first bytes 0x40..0x4f and third byte 0x24 = 36. The matching frameRects
	 * groups start at 0x100 and also end in 36.
	 */
	public static final byte[] defaultFrames = new byte[] { 0x40, 0x05, (byte) 0x24, 0x41, 0x05, (byte) 0x24, 0x42, 0x05, (byte) 0x24, 0x43, 0x05, (byte) 0x24,
			0x44, 0x05, (byte) 0x24, 0x45, 0x05, (byte) 0x24, 0x46, 0x05, (byte) 0x24, 0x47, 0x05, (byte) 0x24, 0x48, 0x05, (byte) 0x24, 0x49, 0x05, (byte) 0x24,
			0x4a, 0x05, (byte) 0x24, 0x4b, 0x05, (byte) 0x24, 0x4c, 0x05, (byte) 0x24, 0x4d, 0x05, (byte) 0x24, 0x4e, 0x05, (byte) 0x24, 0x4f, 0x05, (byte) 0x24 };

	/**
	 * Same layout with first bytes 0x50..0x5f and third byte 0x20 = 32, which matches the fourth
	 * field 32 of its groups. Its last record, 0x5f, matches the last frameRects group.
	 */
	public static final byte[] sprite16Frames = new byte[] { 0x50, 0x05, 0x20, 0x51, 0x05, 0x20, 0x52, 0x05, 0x20, 0x53, 0x05, 0x20, 0x54, 0x05, 0x20, 0x55, 0x05,
			0x20, 0x56, 0x05, 0x20, 0x57, 0x05, 0x20, 0x58, 0x05, 0x20, 0x59, 0x05, 0x20, 0x5a, 0x05, 0x20, 0x5b, 0x05, 0x20, 0x5c, 0x05, 0x20, 0x5d, 0x05, 0x20,
			0x5e, 0x05, 0x20, 0x5f, 0x05, 0x20 };

	/**
	 * Eight groups of four. Each group is a different ordering of 0, 1, 2 and 3, so indexing one
	 * group with 0..3 yields every one of those numbers exactly once.
	 */
	static final byte[] stepOffsets = new byte[] { 3, 0, 2, 1, 0, 3, 1, 2, 1, 0, 2, 3, 0, 1, 3, 2, 3, 2, 0, 1, 2, 3, 1, 0, 1, 2, 0, 3, 2, 1, 3, 0 };

	/**
	 * Four (dx, dy) pairs, each a move of 2 along one axis. Each pair is exactly twice the pair at
	 * the same place in directionSteps.
	 */
	static byte[] pathDeltas = new byte[] { 2, 0, 0, -2, -2, 0, 0, 2 };
	/**
	 * Eight identical (8, 16) pairs.
	 */
	static byte[] playerWindows = new byte[] { 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16 };
	/**
	 * Four pairs with values between 2 and 22. Pair 3 is pair 0 reversed, (22, 12) and (12, 22),
	 * and pair 2 is pair 1 reversed.
	 */
	static byte[] sideGoalCells = new byte[] { 22, 12, 12, 2, 2, 12, 12, 22 };

	/**
	 * Signed values from -6 to 6 stored as bytes. Java sign-extends a byte when it is widened to
	 * int, so an entry such as -2 stays -2 when read.
	 */
	static final byte[] poseOffsets = new byte[] { 0, 0, -1, -2, -1, 2, -2, 0, 1, 2, 0, 0, 0, -2, 0, 0, -1, 2, 1, 2, 0, 4, -1, 2, -2, 6, -2, 0, 0, 0, 1, 2,
			-1, 2, 0, 4, 1, 2, 2, 6, 2, 0, 0, 0, 1, -2, 1, 2, 2, 0, -1, 2, 0, 0, 0, -2, 0, 0, -1, -2, -1, 2, -2, 0,
			-1, -2, -2, -4, -2, -6, 0, 0, -1, 2, -1, -2, -2, 0, -1, 2, -2, 6, -2, 0, 0, 0, 1, 2, -1, 2, 0, 4, -1, -2, 0, 2,
			0, -4, 0, 0, 1, -2, -1, -2, 0, -4, -1, 2, 0, 0, 0, -2, 0, 0, -1, -2, 1, -2, 0, -4, -1, -2, -2, -4, -2, -6, 0, 0,
			-1, 2, -1, -2, -2, 0, 1, -2, 0, 2, 0, -4, 0, 0, 1, 2, 1, -2, 2, 0, -1, -2, 0, 2, 0, -4, 0, 0, 1, -2, -1, -2,
			0, -4, 1, -2, 2, -4, 2, -6, 0, 0, -1, -2, 1, -2, 0, -4, 1, 2, 0, 0, 0, -2, 0, 0, -1, 2, 1, 2, 0, 4, 1, -2,
			0, 2, 0, -4, 0, 0, 1, 2, 1, -2, 2, 0, 1, 2, 2, 6, 2, 0, 0, 0, 1, -2, 1, 2, 2, 0, 1, -2, 2, -4, 2, -6 };

	/**
	 * These are short rather than byte because 208 and 216 are above the byte maximum of 127. As
	 * bytes they would need a cast and would wrap to negative values.
	 */
	static final short[] floorOffsets = new short[] { 0, 208, 216 };

	/**
	 * 32 signed offsets, each between -2 and 2.
	 */
	static final byte[] maskScanOffsets = new byte[] { 0, 1, -1, 0, 1, -2, 2, -1, 1, 0, 0, 1, -2, -2, -1, -2, 0, -1, 1, 0, -2, 1, -2, 1, -1, 0, 0, -1, 1, 1, 1, 2 };
	/**
	 * Four unit (dx, dy) steps in the order +x, -y, -x, +y. Each step is a quarter turn from the
	 * one before it, always in the same rotational direction.
	 */
	static final byte[] directionSteps = new byte[] { 1, 0, 0, -1, -1, 0, 0, 1 };

	static {
		// Groups 0x00 to 0x11 walk a grid of steps of 16. The first field goes 0, 16, ... 80 over
		// six groups, and the second field is 0, then 16, then 32. The third and fourth fields are
		// 16 and 12 or 16 and 16. Skipped slots such as 0, 1 and 5 supply the zero fields.
		frameRects[2] = 16;
		frameRects[3] = 12;
		frameRects[4] = 16;
		frameRects[6] = 16;
		frameRects[7] = 12;
		frameRects[8] = 32;
		frameRects[0xa] = 16;
		frameRects[0xb] = 12;
		frameRects[0xc] = 48;
		frameRects[0xe] = 16;
		frameRects[0xf] = 12;
		frameRects[0x10] = 64;
		frameRects[0x12] = 16;
		frameRects[0x13] = 12;
		frameRects[0x14] = 80;
		frameRects[0x16] = 16;
		frameRects[0x17] = 12;
		frameRects[0x19] = 16;
		frameRects[0x1a] = 16;
		frameRects[0x1b] = 12;
		frameRects[0x1c] = 16;
		frameRects[0x1d] = 16;
		frameRects[0x1e] = 16;
		frameRects[0x1f] = 12;
		frameRects[0x20] = 32;
		frameRects[0x21] = 16;
		frameRects[0x22] = 16;
		frameRects[0x23] = 12;
		frameRects[0x24] = 48;
		frameRects[0x25] = 16;
		frameRects[0x26] = 16;
		frameRects[0x27] = 12;
		frameRects[0x28] = 64;
		frameRects[0x29] = 16;
		frameRects[0x2a] = 16;
		frameRects[0x2b] = 12;
		frameRects[0x2c] = 80;
		frameRects[0x2d] = 16;
		frameRects[0x2e] = 16;
		frameRects[0x2f] = 16;
		// Slot 0x30 is skipped, so group 0x0c begins at 0 with a second field of 32, starting the
		// third row.
		frameRects[0x31] = 32;
		frameRects[0x32] = 16;
		frameRects[0x33] = 12;
		frameRects[0x34] = 16;
		frameRects[0x35] = 32;
		frameRects[0x36] = 16;
		frameRects[0x37] = 16;
		frameRects[0x38] = 32;
		frameRects[0x39] = 32;
		frameRects[0x3a] = 16;
		frameRects[0x3b] = 16;
		frameRects[0x3c] = 48;
		frameRects[0x3d] = 32;
		frameRects[0x3e] = 16;
		frameRects[0x3f] = 16;
		frameRects[0x40] = 64;
		frameRects[0x41] = 32;
		frameRects[0x42] = 16;
		frameRects[0x43] = 16;
		frameRects[0x44] = 80;
		frameRects[0x45] = 32;
		frameRects[0x46] = 16;
		frameRects[0x47] = 16;
		// Groups 0x12 to 0x17 break the grid. Slot 0x48 stays 0, and groups 0x13 to 0x17 hold
		// first fields 108, 136, 244, 192 and 164 with a zero second field. Groups 0x18 to 0x1f
		// (slots 0x60 to 0x7f) are never set, so they read all zeros.
		frameRects[0x49] = 52;
		frameRects[0x4a] = 72;
		frameRects[0x4b] = 72;
		frameRects[0x4c] = 108;
		frameRects[0x4e] = 24;
		frameRects[0x4f] = 38;
		frameRects[0x50] = 136;
		frameRects[0x52] = 24;
		frameRects[0x53] = 38;
		frameRects[0x54] = 244;
		frameRects[0x56] = 32;
		frameRects[0x57] = 54;
		frameRects[0x58] = 192;
		frameRects[0x5a] = 48;
		frameRects[0x5b] = 52;
		frameRects[0x5c] = 164;
		frameRects[0x5e] = 24;
		frameRects[0x5f] = 38;
		// From here on, every group from 0x20 to 0x5f follows one rule. The fields are 20 * (group
		// mod 16), a second value fixed for each block of sixteen, then 20, then 36 or 32.
		// Example: group 0x2c sits at 0x2c * 4 = 0xb0 and holds 20 * 12 = 240, 72, 20, 36. Slot
		// 0x80 is skipped, yet it still reads 20 * 0 = 0 because Java's default is 0.
		frameRects[0x81] = 72;
		frameRects[0x82] = 20;
		frameRects[0x83] = 36;
		frameRects[0x84] = 20;
		frameRects[0x85] = 72;
		frameRects[0x86] = 20;
		frameRects[0x87] = 36;
		frameRects[0x88] = 40;
		frameRects[0x89] = 72;
		frameRects[0x8a] = 20;
		frameRects[0x8b] = 36;
		frameRects[0x8c] = 60;
		frameRects[0x8d] = 72;
		frameRects[0x8e] = 20;
		frameRects[0x8f] = 36;
		frameRects[0x90] = 80;
		frameRects[0x91] = 72;
		frameRects[0x92] = 20;
		frameRects[0x93] = 36;
		frameRects[0x94] = 100;
		frameRects[0x95] = 72;
		frameRects[0x96] = 20;
		frameRects[0x97] = 36;
		frameRects[0x98] = 120;
		frameRects[0x99] = 72;
		frameRects[0x9a] = 20;
		frameRects[0x9b] = 36;
		frameRects[0x9c] = 140;
		frameRects[0x9d] = 72;
		frameRects[0x9e] = 20;
		frameRects[0x9f] = 36;
		frameRects[0xa0] = 160;
		frameRects[0xa1] = 72;
		frameRects[0xa2] = 20;
		frameRects[0xa3] = 36;
		frameRects[0xa4] = 180;
		frameRects[0xa5] = 72;
		frameRects[0xa6] = 20;
		frameRects[0xa7] = 36;
		frameRects[0xa8] = 200;
		frameRects[0xa9] = 72;
		frameRects[0xaa] = 20;
		frameRects[0xab] = 36;
		frameRects[0xac] = 220;
		frameRects[0xad] = 72;
		frameRects[0xae] = 20;
		frameRects[0xaf] = 36;
		frameRects[0xb0] = 240;
		frameRects[0xb1] = 72;
		frameRects[0xb2] = 20;
		frameRects[0xb3] = 36;
		frameRects[0xb4] = 260;
		frameRects[0xb5] = 72;
		frameRects[0xb6] = 20;
		frameRects[0xb7] = 36;
		frameRects[0xb8] = 280;
		frameRects[0xb9] = 72;
		frameRects[0xba] = 20;
		frameRects[0xbb] = 36;
		frameRects[0xbc] = 300;
		frameRects[0xbd] = 72;
		frameRects[0xbe] = 20;
		frameRects[0xbf] = 36;
		// Block 0x30..0x3f, whose group numbers match companionFrames' first bytes. Its second
		// field is 108 and its fourth is 32.
		frameRects[0xc1] = 108;
		frameRects[0xc2] = 20;
		frameRects[0xc3] = 32;
		frameRects[0xc4] = 20;
		frameRects[0xc5] = 108;
		frameRects[0xc6] = 20;
		frameRects[0xc7] = 32;
		frameRects[0xc8] = 40;
		frameRects[0xc9] = 108;
		frameRects[0xca] = 20;
		frameRects[0xcb] = 32;
		frameRects[0xcc] = 60;
		frameRects[0xcd] = 108;
		frameRects[0xce] = 20;
		frameRects[0xcf] = 32;
		frameRects[0xd0] = 80;
		frameRects[0xd1] = 108;
		frameRects[0xd2] = 20;
		frameRects[0xd3] = 32;
		frameRects[0xd4] = 100;
		frameRects[0xd5] = 108;
		frameRects[0xd6] = 20;
		frameRects[0xd7] = 32;
		frameRects[0xd8] = 120;
		frameRects[0xd9] = 108;
		frameRects[0xda] = 20;
		frameRects[0xdb] = 32;
		frameRects[0xdc] = 140;
		frameRects[0xdd] = 108;
		frameRects[0xde] = 20;
		frameRects[0xdf] = 32;
		frameRects[0xe0] = 160;
		frameRects[0xe1] = 108;
		frameRects[0xe2] = 20;
		frameRects[0xe3] = 32;
		frameRects[0xe4] = 180;
		frameRects[0xe5] = 108;
		frameRects[0xe6] = 20;
		frameRects[0xe7] = 32;
		frameRects[0xe8] = 200;
		frameRects[0xe9] = 108;
		frameRects[0xea] = 20;
		frameRects[0xeb] = 32;
		frameRects[0xec] = 220;
		frameRects[0xed] = 108;
		frameRects[0xee] = 20;
		frameRects[0xef] = 32;
		frameRects[0xf0] = 240;
		frameRects[0xf1] = 108;
		frameRects[0xf2] = 20;
		frameRects[0xf3] = 32;
		frameRects[0xf4] = 260;
		frameRects[0xf5] = 108;
		frameRects[0xf6] = 20;
		frameRects[0xf7] = 32;
		frameRects[0xf8] = 280;
		frameRects[0xf9] = 108;
		frameRects[0xfa] = 20;
		frameRects[0xfb] = 32;
		frameRects[0xfc] = 300;
		frameRects[0xfd] = 108;
		frameRects[0xfe] = 20;
		frameRects[0xff] = 32;
		// Block 0x40..0x4f, matching defaultFrames. Its second field is 144 and its fourth is 36.
		frameRects[0x101] = 144;
		frameRects[0x102] = 20;
		frameRects[0x103] = 36;
		frameRects[0x104] = 20;
		frameRects[0x105] = 144;
		frameRects[0x106] = 20;
		frameRects[0x107] = 36;
		frameRects[0x108] = 40;
		frameRects[0x109] = 144;
		frameRects[0x10a] = 20;
		frameRects[0x10b] = 36;
		frameRects[0x10c] = 60;
		frameRects[0x10d] = 144;
		frameRects[0x10e] = 20;
		frameRects[0x10f] = 36;
		frameRects[0x110] = 80;
		frameRects[0x111] = 144;
		frameRects[0x112] = 20;
		frameRects[0x113] = 36;
		frameRects[0x114] = 100;
		frameRects[0x115] = 144;
		frameRects[0x116] = 20;
		frameRects[0x117] = 36;
		frameRects[0x118] = 120;
		frameRects[0x119] = 144;
		frameRects[0x11a] = 20;
		frameRects[0x11b] = 36;
		frameRects[0x11c] = 140;
		frameRects[0x11d] = 144;
		frameRects[0x11e] = 20;
		frameRects[0x11f] = 36;
		frameRects[0x120] = 160;
		frameRects[0x121] = 144;
		frameRects[0x122] = 20;
		frameRects[0x123] = 36;
		frameRects[0x124] = 180;
		frameRects[0x125] = 144;
		frameRects[0x126] = 20;
		frameRects[0x127] = 36;
		frameRects[0x128] = 200;
		frameRects[0x129] = 144;
		frameRects[0x12a] = 20;
		frameRects[0x12b] = 36;
		frameRects[0x12c] = 220;
		frameRects[0x12d] = 144;
		frameRects[0x12e] = 20;
		frameRects[0x12f] = 36;
		frameRects[0x130] = 240;
		frameRects[0x131] = 144;
		frameRects[0x132] = 20;
		frameRects[0x133] = 36;
		frameRects[0x134] = 260;
		frameRects[0x135] = 144;
		frameRects[0x136] = 20;
		frameRects[0x137] = 36;
		frameRects[0x138] = 280;
		frameRects[0x139] = 144;
		frameRects[0x13a] = 20;
		frameRects[0x13b] = 36;
		frameRects[0x13c] = 300;
		frameRects[0x13d] = 144;
		frameRects[0x13e] = 20;
		frameRects[0x13f] = 36;
		// Block 0x50..0x5f, matching sprite16Frames. Its second field is 828 and its fourth is 32,
		// and group 0x5f fills the array's last slot, 0x17f.
		frameRects[0x141] = 828;
		frameRects[0x142] = 20;
		frameRects[0x143] = 32;
		frameRects[0x144] = 20;
		frameRects[0x145] = 828;
		frameRects[0x146] = 20;
		frameRects[0x147] = 32;
		frameRects[0x148] = 40;
		frameRects[0x149] = 828;
		frameRects[0x14a] = 20;
		frameRects[0x14b] = 32;
		frameRects[0x14c] = 60;
		frameRects[0x14d] = 828;
		frameRects[0x14e] = 20;
		frameRects[0x14f] = 32;
		frameRects[0x150] = 80;
		frameRects[0x151] = 828;
		frameRects[0x152] = 20;
		frameRects[0x153] = 32;
		frameRects[0x154] = 100;
		frameRects[0x155] = 828;
		frameRects[0x156] = 20;
		frameRects[0x157] = 32;
		frameRects[0x158] = 120;
		frameRects[0x159] = 828;
		frameRects[0x15a] = 20;
		frameRects[0x15b] = 32;
		frameRects[0x15c] = 140;
		frameRects[0x15d] = 828;
		frameRects[0x15e] = 20;
		frameRects[0x15f] = 32;
		frameRects[0x160] = 160;
		frameRects[0x161] = 828;
		frameRects[0x162] = 20;
		frameRects[0x163] = 32;
		frameRects[0x164] = 180;
		frameRects[0x165] = 828;
		frameRects[0x166] = 20;
		frameRects[0x167] = 32;
		frameRects[0x168] = 200;
		frameRects[0x169] = 828;
		frameRects[0x16a] = 20;
		frameRects[0x16b] = 32;
		frameRects[0x16c] = 220;
		frameRects[0x16d] = 828;
		frameRects[0x16e] = 20;
		frameRects[0x16f] = 32;
		frameRects[0x170] = 240;
		frameRects[0x171] = 828;
		frameRects[0x172] = 20;
		frameRects[0x173] = 32;
		frameRects[0x174] = 260;
		frameRects[0x175] = 828;
		frameRects[0x176] = 20;
		frameRects[0x177] = 32;
		frameRects[0x178] = 280;
		frameRects[0x179] = 828;
		frameRects[0x17a] = 20;
		frameRects[0x17b] = 32;
		frameRects[0x17c] = 300;
		frameRects[0x17d] = 828;
		frameRects[0x17e] = 20;
		frameRects[0x17f] = 32;
		// built but never stored or read
		byte[] unusedOffsets = new byte[] { 3, 1, 0, 0, 1, 3, 0, -4, 3, 1, -6, 1, 1, 3, 0, 2 };
	}
}
