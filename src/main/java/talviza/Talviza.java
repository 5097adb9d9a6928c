package talviza;

import talviza.audio.AmbientSound;
import talviza.audio.MusicManager;
import talviza.audio.SoundBank;
import talviza.scene.AbbotAi;
import talviza.scene.ChapterHouseScene;
import talviza.scene.CloisterScene;
import talviza.scene.DailyRoutine;
import talviza.scene.DoorSceneHandler;
import talviza.scene.FollowerController;
import talviza.scene.GuardAi;
import talviza.scene.GuardBehavior;
import talviza.scene.IdleRoutine;
import talviza.scene.MonkAi;
import talviza.scene.MonkAiController;
import talviza.scene.OpeningSequence;
import talviza.scene.RoomEventHandler;
import talviza.scene.SceneDirector;
import talviza.scene.ScriptSceneHandler;
import talviza.scene.ScriptoriumScene;
import talviza.scene.SpriteTickHandler;
import talviza.weather.WeatherEffects;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Random;

public class Talviza implements Runnable {

	public static int language = 1;
	public static boolean paused = false;
	public static boolean classicControls = true;
	public static int scale = 4;
	static int frameDelay = 100;
	static int padFactor = 6;
	static int tileSize = 16;
	static int hudRows = 5;
	static int halfHeight = 33;
	static int maxDelay = frameDelay * 3 / 2 + 100;
	static boolean debugA = false;
	static boolean debugB = false;
	// Frame delays set by the screens and the speed keys.
	public static int defaultFrameDelay = 100, baseFrameDelay = 100, normalDelay = 100;
	public static int ctrlDelay = 33, shiftDelay = 50, fastFrameDelay = 6, parchmentDelay = 16;
	// Frame-loop, menu and HUD state of GameWindow.render. The restart block runs on the first
	// stepped frame, where focus and the sprites are first set.
	public static boolean needsRestart = true;
	public static boolean mapShown, mapLoading, frameReady, messageActive, menuOpen, loadRequested;
	public static boolean fullUpdate, alerted, displayModeCheck, pendingSave, pendingLoad;
	public static boolean transitionPending;
	public static int animTick, energyWidth, drawCount, changedCount, idleFrames, tintMode;
	public static int prevPlayerSpeedY, counterValue, clickX, clickY, transitionMode;

	Thread gameThread;
	private static boolean waitFlag = false;

	static boolean running = false; // Si se cumple entonces el juego funciona

	Image roomBuffer, altBuffer; // Imagenes temporales

	Graphics roomGraphics, altGraphics; // Pseudo-pantallas de gráficos de las estancias y alturas
	private byte[] roomData, altitudeData; // Contiene datos de estancias y de alturas

	static GameWindow frame = null; // Ventana principal

	public static Talviza instance;
	public static final String[] languageCodes = {"es", "en", "it", "fr", "de", "pl"};
	static int screenWidth, screenHeight;

	/*
	 *                                       ACTOR RENDERER STATE
	 */
	public static int[] frameRects = ActorDataTables.frameRects;
	private static byte[] maskScanOffsets = ActorDataTables.maskScanOffsets;
	public static byte[] directionSteps = ActorDataTables.directionSteps;
	public static int cachedTileX;
	public static int cachedTileY;
	public static int cachedFloor;
	public static boolean roomChanged = false;
	public static boolean forceRefresh = false;
	public static int roomIndex = 0;
	public static int viewRotation = 0;
	/*
	 * Coordenadas de pantalla de la estancia
	 */
	public static int screenX;
	public static int screenY;
	public static int depth;
	public static int spareCount;
	public static boolean spareFlagK;
	public static boolean spareFlagL;
	public static int triggerMask;
	public static boolean spareFlagN;
	public static int randomValue;
	public static boolean stepDone;
	public static boolean gameCompleted;
	public static int frameCount, pendingItem;
	public static Hud hud = new Hud();

	/** Written by the final sequence (OpeningSequence) when it reaches room type 103. */
	public static final class Hud {
		public boolean visible;
	}
	public static int spareCounter2;
	public static int sceneTicks;
	public static boolean playing, sceneFlag, eventFlag, stateFlag;
	public static int stateValue;
	public static boolean halted, redrawPending;
	public static int cameraDelay, cameraMode;
	public static boolean cameraFixed;

	private static byte[] poseOffsets = ActorDataTables.poseOffsets;
	public static byte[] defaultFrames = ActorDataTables.defaultFrames;

	private static byte[] stepOffsets = ActorDataTables.stepOffsets;

	private static byte[] pathDeltas = ActorDataTables.pathDeltas;

	public static byte[] playerWindows = ActorDataTables.playerWindows;
	private static byte[] sideGoalCells = ActorDataTables.sideGoalCells;
	/**
	 * Pairs of (pattern, bit count) indexed by turnTo's turn amount: "1", "010" (code 2,
	 * turn(-1)), "011011" (code 3 twice) and "011" (code 3, turn(1)).
	 */
	private static int[] turnBits = {0x8000, 1, 0x4000, 3, 0x6c00, 6, 0x6000, 3};

	/**
	 * Pairs of (pattern, bit count) indexed by stepWalk's dirIdx. The patterns are the readCommand
	 * codes "10", "0010", "11", "0011" and the single "1".
	 */
	private static int[] walkBits = {0x8000, 2, 0x2000, 4, 0xc000, 2, 0x3000, 4,
			0x8000, 1};
	public static SpriteObject focus;
	public static SpriteObject currentActor = null;
	public static ActorState currentState = null;
	public static boolean mayPlanRoute = false;
	public static boolean inGame;
	/** Cleared by FollowerController once the player holds object 3; nothing reads it. */
	public static boolean indicatorOn;
	public static boolean redraw;
	public static View[] views = {new View()};

	/** Scroll state of the view, written by MonkAiController while sprite 0 steps. */
	public static final class View {
		public boolean moving;
		public int offset;
		public boolean dirty;
	}
	public static int blockFlags = 0;
	private static int pathLength, pathIndex, searchDepth, searchStartX, searchStartY,
			stepX, stepY, stepDir;
	private static byte[] backupTileMask; // 576
	private static int readIndex = 0;
	public static byte[] exitTable;

	/*
	 *                                      SCREEN
	 */
	public static Image tileSheet, pageBuffer, shadowImage;
	public static BufferedImage frameBuffer;
	public static Graphics frameGraphics, pageGraphics;
	private static byte[] roomCells, actorSnapshot, defaultTileMask;
	public static SpriteObject[] sprites;
	public static ActorState[] spriteStates;
	private static SpriteObject scratchSprite = null;
	WeatherEffects weather;
	AmbientSound ambient;
	public static MusicManager music;
	public static int playerFlags = 0;

	/*
	 *                                      DRAW
	 */
	public static Graphics currentGraphics = null;

	public static boolean skipDialog = false;
	public static boolean flagAn = false, flagAo = false, flagAp = false;
	public static int spareInt;
	public static boolean flagAr = false;
	static int drawPass;
	static boolean assetsReady;
	static boolean flagAu = false;

	static byte[] tileMask;
	private static int roomMinX, roomMinY, roomFloor;
	public static byte[] neighborHeights = new byte[16];
	public static int cellX, cellY;
	static final float[] tintNone = {0.0F, 0.0F, 0.0F};
	static final float[] tintWhite = {1.0F, 1.0F, 1.0F};
	static final float[] tintWarm = {0.9F, 0.8F, 0.7F};
	static final float[] tintBlue = {0.3F, 0.3F, 0.6F};
	static final float[] tintDeepBlue = {0.15F, 0.15F, 0.3F};
	static final float[] tintGray = {0.8F, 0.8F, 0.8F};
	static final float[] tintAmber = {0.8F, 0.8F, 0.4F};
	static final float[] tintRed = {0.8F, 0.4F, 0.2F};
	public static Image spriteSheet;
	private Random random = new Random();
	private static short[] floorOffsets = ActorDataTables.floorOffsets;
	private static int stackWidth = 1024, stackRead;
	private static short[] pathStack = new short[stackWidth << 1];
	private static int stackWrite, blockDistX, blockDistY, goalDir, goalValue, blockDistance, nodeX,
			nodeY;
	private static int[] pathNodes = new int[20];
	int animToggle = 0;
	static int[] drawOrder = new int[55];
	static int offsetX, offsetY, tileCol, tileRow;
	boolean widenClip;
	private int clipX, clipY, clipW, clipH;

	/**
	 * Inicialización
	 */
	public static void main(String args[]) {
		System.setProperty("sun.java2d.d3d", "false");
		// An argument matching a code in languageCodes, ignoring case, selects that index. The
		// last match wins, and with no match language stays 1.
		for (int i = 0; i < args.length; i++) {
			for (int j = 0; j < languageCodes.length; j++) {
				if (args[i].equalsIgnoreCase(languageCodes[j])) {
					language = j;
				}
			}
		}
		frame = GameWindow.create(instance = new Talviza()); // Se crea el juego en una GameWindow
		frame.fullScreen = false;
		frame.setVisible(true); // En primer plano
	}

	/**
	 * Carga de recursos
	 */
	public final void loadAssets() {
		// Order matters: the light and lamp sizes must be read before initActors copies them into
		// state 54. Any exception is printed and the rest is skipped, leaving assetsReady false.
		// defaultTileMask keeps the first array because rebuildMap and tryMove swap tileMask.
		try {
			SoundBank.init();
			DoorManager.game = this;
			roomData = ResourceLoader.readResource("mapa/habitaciones.bin");
			altitudeData = ResourceLoader.readResource("mapa/alturas.bin");
			exitTable = ResourceLoader.readResource("mapa/salidas.bin");
			// With scale 4 this gives 1296 by 871, the same as setFullSize.
			screenWidth = scale * 320 + 16;
			screenHeight = scale * 208 + 39;
			MainMenu.initMenu(this);
			roomBuffer = new BufferedImage(320, 208, BufferedImage.TYPE_INT_RGB);
			altBuffer = new BufferedImage(320, 208, BufferedImage.TYPE_INT_ARGB);
			roomGraphics = roomBuffer.getGraphics();
			altGraphics = altBuffer.getGraphics();
			ParchmentText.loadResources();
			frameBuffer = new BufferedImage(320, 208, BufferedImage.TYPE_INT_RGB);
			frameGraphics = frameBuffer.getGraphics();
			// The page buffer ParchmentText draws on before copying it to the screen.
			pageBuffer = new BufferedImage(320, 208, BufferedImage.TYPE_INT_RGB);
			pageGraphics = pageBuffer.getGraphics();
			HudRenderer.loadAssets();
			SpriteObject.lightImage = ResourceLoader.loadImage("luz.png");
			SpriteObject.lightWidth = SpriteObject.lightImage.getWidth(null) / 2;
			SpriteObject.lightHeight = SpriteObject.lightImage.getHeight(null);
			SpriteObject.lampImage = ResourceLoader.loadImage("lampara.png");
			SpriteObject.lampWidth = SpriteObject.lampImage.getWidth(null);
			SpriteObject.lampHeight = SpriteObject.lampImage.getHeight(null);
			shadowImage = ResourceLoader.loadImage("sombra.png");
			spriteSheet = ResourceLoader.loadImage("sprites.png");
			FadeOverlay.load();
			Dialogue.init();
			MapView.loadImages();
			ScreenOverlay.loadImages();
			weather = new WeatherEffects();
			AnimationOverlay.loadBackground();
			ambient = new AmbientSound();
			music = new MusicManager();
			MainMenu.menuBackground = ResourceLoader.loadImage("pergamino2.png");
			roomChanged = true;
			tileMask = new byte[576];
			roomCells = new byte[5280];
			backupTileMask = new byte[576];
			actorSnapshot = new byte[10];
			defaultTileMask = tileMask;
			initActors();
			assetsReady = true;
			ParchmentText.textData = ParchmentText.pageData1;
			ParchmentText.soundToPlay = 0;
			ParchmentText.pendingSound = MusicManager.TRACK_PERGAMINO_INTRO;
			SoundBank.loadAll();
			IntroScreen.initIntro();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setFullSize() {
		screenWidth = 1296;
		screenHeight = 871;
	}

	/**
	 * Repaints every frameDelay ms and waits out the rest of the period; a slower frame yields
	 * instead. resume and wake notify the monitor to cut the wait short.
	 */
	public void run() {
		long ms;
		try {
			do {
				if (running) {
					ms = System.currentTimeMillis();
					if (frame != null) {
						frame.repaint();
					}
					if ((ms = System.currentTimeMillis() - ms) < frameDelay) {
						synchronized (this) {
							wait(frameDelay - ms);
						}
					}
					else {
						Thread.yield();
					}
				}
			} while (true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void resume() {
		waitFlag = false;
		notify();
	}

	public final synchronized void wake() {
		notify();
	}

	/**
	 * States 0-16 follow the sprites, 34-51 the 18 slots, and 54 is placed at 254, 254.
	 */
	private static void initActors() {
		sprites = new SpriteObject[17];
		for (int i = 0; i < 17; i++) {
			sprites[i] = new SpriteObject();
		}
		scratchSprite = new SpriteObject();
		spriteStates = new ActorState[55];
		for (int i = 0; i < 55; i++) {
			spriteStates[i] = new ActorState();
		}
		for (int i = 0; i < 18; i++) {
			spriteStates[i + 34].width = 4;
			spriteStates[i + 34].height = 12;
			spriteStates[i + 34].graphic = SlotTable.slotIcons[i];
		}
		spriteStates[54].width = SpriteObject.lightWidth >> 2;
		spriteStates[54].height = SpriteObject.lightHeight;
		spriteStates[54].tileY = 254;
		spriteStates[54].tileX = 254;
		spriteStates[54].graphic = 18;
		DoorManager.initDoors();
		DoorManager.updateSpriteFrames();
		SlotTable.initSlots(34, spriteStates);
	}

	final void setTargetDirection(int x, int y, boolean reverseTurn) {
		if (!classicControls) {
			KeyInput.leftHeld = false;
			KeyInput.rightHeld = false;
			KeyInput.downPressed = false;
			KeyInput.upPressed = false;
			switch (quadrantOf(x, y)) {
				case 0:
					KeyInput.rightHeld = true;
					break;
				case 1:
					KeyInput.upPressed = true;
					break;
				case 2:
					KeyInput.leftHeld = true;
					break;
				case 3:
					KeyInput.downPressed = true;
					break;
			}
			MonkAiController.lastMoveDir = -1;
			MonkAiController.reverseTurn = reverseTurn;
		}
	}

	/**
	 * Compares against the centre of state 0's image (screenX*4+12, screenY): 2 is up-left, 1
	 * up-right, 3 down-left and 0 down-right. Points on a centre line take the first case that
	 * matches.
	 */
	static int quadrantOf(int x, int y) {
		int centerX = (spriteStates[0].screenX << 2) + 12;
		int centerY = spriteStates[0].screenY;
		if (x <= centerX && y <= centerY)
			return 2;
		if (x >= centerX && y <= centerY)
			return 1;
		if (x <= centerX && y >= centerY)
			return 3;
		return x < centerX || y < centerY ? 1 : 0;
	}

	static void triggerAction() {
		if (!classicControls) {
			MonkAiController.firstRun = true;
		}
	}

	static void redrawHud() {
		HudRenderer.drawStatusBar();
		HudRenderer.drawBanner();
		HudRenderer.drawDigitTriplet(StageTimer.stage);
		SlotTable.drawSlots(sprites[0].objects);
		HudRenderer.drawHealthBar(0);
		if (!skipDialog) {
			Dialogue.redraw();
		}
	}


	/**
	 * Draw rooms
	 */
	final void renderRooms() {
		// Draws 20 by 22 cells of 16 by 8 pixels. Each cell has three 4-byte layers in roomCells,
		// with bytes 2-3 a little-endian tile index and 0 meaning empty, hence 5280 bytes. Tile 0
		// is drawn first as a base.
		Graphics graphics = currentGraphics;
		currentGraphics = frameGraphics;
		drawPass = 0;
		int roomPtr = 0;
		ScreenOverlay.clearLights();
		clipY = 0;
		clipX = 0;
		clipW = 320;
		clipH = 208;
		for (int row = 0; row < 22; row++) {
			for (int col = 0; col < 20; col++) {
				drawTile(col << 4, row << 3, 0);
				for (int layer = 0; layer < 3; layer++) {
					int tileIndex;
					if ((tileIndex = (roomCells[roomPtr + 2] & 0xff)
							+ ((roomCells[roomPtr + 3] & 0xff) << 8)) != 0) {
						drawTile(col << 4, row << 3, tileIndex);
					}
					ScreenOverlay.addLightForTile(col, row, tileIndex);
					roomPtr += 4;
				}
			}
		}
		currentGraphics = graphics;
	}

	/**
	 * The low nibble picks an 8-pixel row, bits 4-7 a 16-pixel column, and every 256 tiles move
	 * 128 pixels down. Example: tile 0x123 is read at sheet (32, 152).
	 */
	private void drawTile(int x, int y, int tileId) {
		int row = (tileId & 0xf) << 3;
		int sheetX = tileId & 0xf0;
		int sheetY = row + tileId / 256 * 128;
		currentGraphics.setClip(x, y, 16, 8);
		currentGraphics.clipRect(clipX, clipY, clipW, clipH);
		currentGraphics.drawImage(tileSheet, x - sheetX, y - sheetY, null);
	}


	/**
	 * The 24-cell window starts 4 units before the focus block, so that block's own cells fall at
	 * 4..19.
	 */
	static void updateRoomBounds() {
		roomMinX = (currentActor.posX & 0xf0) - 4;
		roomMinY = (currentActor.posY & 0xf0) - 4;
		roomFloor = floorOf(currentActor.posZ);
	}


	private void loadRoomAltitude() {
		for (int i = 0; i < 576; i++) {
			tileMask[i] = 0;
		}
		updateRoomBounds();
		int code = GameState.tileCodeAt(currentActor.posX / 16, currentActor.posY / 16,
				floorIndex(floorOf(currentActor.posZ)));
		System.arraycopy(altitudeData, code * 576, tileMask, 0, 576);
	}

	/**
	 * Converts world coordinates to tileMask cells relative to roomMinX/roomMinY and accepts 2..21
	 * on both axes. cellY is updated only once x passes, and a low miss resets cellX to 0.
	 * Example: posX 0x35 gives roomMinX 44 and cellX 9.
	 */
	private static boolean isInRange(int x, int y) {
		if ((cellX = x - roomMinX) < 2) {
			cellX = 0;
			return false;
		} else if (cellX >= 22) {
			return false;
		} else if ((cellY = y - roomMinY) < 2) {
			cellX = 0;
			return false;
		} else if (cellY >= 22) {
			return false;
		} else {
			return true;
		}
	}

	static boolean isInGrid() {
		if (floorOf(currentActor.posZ) != roomFloor) {
			return false;
		}
		if (!isInRange(currentActor.posX, currentActor.posY)) {
			return false;
		}
		return true;
	}

	public static boolean canMoveTo() {
		if (floorOf(currentActor.posZ) != roomFloor) {
			return false;
		}
		int heightBase = currentActor.posZ - floorOf(currentActor.posZ);
		return computeMoveMask(heightBase);
	}

	/**
	 * Samples a 4 by 4 block ahead of the actor from maskScanOffsets, with heights relative to
	 * heightBase and occupied cells kept as 0x10/0x20. cellX/cellY are restored for the caller.
	 * When visible is clear and the two front cells differ, firstCellHeight becomes 2, which
	 * moveStep treats as blocked.
	 */
	private static boolean computeMoveMask(int heightBase) {
		int savedX = cellX, savedY = cellY;
		boolean near = isInGrid();
		int startX = cellX;
		int startY = cellY;
		cellX = savedX;
		cellY = savedY;
		if (!near) {
			return false;
		}
		int offset = currentActor.visible ? 6 : 4;
		offset = (currentActor.mode << 3) + offset;
		int x = startX + maskScanOffsets[offset];
		int y = startY + maskScanOffsets[offset + 1];
		for (int row = 0; row < 4; row++) {
			int rowStartX = x;
			int rowStartY = y;
			for (int col = 0; col < 4; col++) {
				int value;
				if ((value = tileMask[y * 24 + x]) < 16) {
					value -= heightBase;
				} else {
					value &= 0x30;
				}
				neighborHeights[(row << 2) + col] = (byte) value;
				x += maskScanOffsets[currentActor.mode << 3];
				y += maskScanOffsets[(currentActor.mode << 3) + 1];
			}

			x = rowStartX + maskScanOffsets[(currentActor.mode << 3) + 2];
			y = rowStartY + maskScanOffsets[(currentActor.mode << 3) + 3];
		}

		if (!currentActor.visible) {
			firstCellHeight = neighborHeights[1];
			secondCellHeight = neighborHeights[2];
			if (firstCellHeight != secondCellHeight) {
				firstCellHeight = 2;
			}
		} else {
			firstCellHeight = neighborHeights[5];
			secondCellHeight = neighborHeights[1];
		}
		deltaX = directionSteps[currentActor.mode << 1];
		deltaY = directionSteps[(currentActor.mode << 1) + 1];
		return true;
	}
	private static int firstCellHeight;
	private static int secondCellHeight, deltaX, deltaY;

	/**
	 * When focus crosses into another block or floor, or updateTileState reports a change, it
	 * reloads the height map and rotation, then reprojects and remarks all sprites and slot
	 * objects.
	 */
	final void updateTarget() {
		boolean changed = false;
		if ((focus.posX & 0xf0) != cachedTileX) {
			changed = true;
			cachedTileX = focus.posX & 0xf0;
		}
		if ((focus.posY & 0xf0) != cachedTileY) {
			changed = true;
			cachedTileY = focus.posY & 0xf0;
		}
		if (floorOf(focus.posZ) != cachedFloor) {
			changed = true;
			cachedFloor = floorOf(focus.posZ);
		}
		if (changed) {
			roomIndex = -1;
			roomIndex = GameState.tileCodeAt(cachedTileX >> 4, cachedTileY >> 4,
					floorIndex(cachedFloor));
		}
		if (ActorState.updateTileState(focus)) {
			changed = true;
		}
		if (!changed) {
			return;
		}
		forceRefresh = true;
		roomChanged = true;
		spriteStates[54].active = false;
		roomIndex = GameState.tileCodeAt(cachedTileX >> 4, cachedTileY >> 4,
				floorIndex(cachedFloor));
		roomChanged = GameState.isActionAllowed();
		currentActor = focus;
		loadRoomAltitude();
		// From the block's parity: even x and even y give 0, even x and odd y give 1, odd x and
		// odd y give 2, odd x and even y give 3.
		viewRotation = (((cachedTileX >> 4) & 1) << 1) + (((cachedTileX >> 4) & 1) ^ (((cachedTileY >> 4) & 1)));
		DoorManager.updateDoors();
		projectSlotObjects();
		for (int j = 0; j < 17; j++) {
			currentActor = sprites[j];
			currentState = spriteStates[j];
			if (projectActor() != -1) {
				loadSprite();
				setAnimation(computeDirCode(), depth);
			} else {
				currentState.active = false;
			}
			markTile(currentActor.type);
		}

	}

	/**
	 * Repeats until updateTileState reports no change.
	 */
	public final void reloadRoom() {
		do {
			updateTarget();
			roomIndex = GameState.tileCodeAt(cachedTileX >> 4, cachedTileY >> 4, floorIndex(cachedFloor));
			loadRoomData();
			renderRooms();
		} while (ActorState.updateTileState(focus));
	}


	/**
	 * Projects the 18 slot objects through states 34..51 and restores the globals afterwards.
	 */
	public static void projectSlotObjects() {
		SpriteObject playerSave = currentActor;
		ActorState destSave = currentState;
		for (int i = 0; i < 18; i++) {
			currentActor = SlotTable.slots[i];
			currentState = spriteStates[34 + i];
			if (projectActor() != -1) {
				SlotTable.placeCursor();
			} else {
				currentState.active = false;
			}
		}

		currentState = destSave;
		currentActor = playerSave;
	}

	/**
	 * Projects currentActor into the view around the focus block and stores the rotated cell in
	 * currentState.tileX/tileY. Returns -1 when the actor is outside cachedTile-12 to +69, on
	 * another floor or off screen. Otherwise it leaves screenX, screenY and depth set and returns
	 * depth. Example: x = y = 20 at dz 0 gives screenY ((40-6)+1)<<2 = 140, screenX 40, and depth
	 * 40 + width/7.
	 */
	static int projectActor() {
		int swap, x = currentActor.posX - (cachedTileX - 12), y = currentActor.posY - (cachedTileY - 12);
		int dz = currentActor.posZ - cachedFloor;
		if (x >= 0 && x < 82) {
			if (y >= 0 && y < 82) {
				if (floorOf(currentActor.posZ) != cachedFloor) {
					return -1;
				}
				switch (viewRotation) {
					case 1:
						swap = y;
						y = x;
						x = (40 - swap);
						break;

					case 2:
						x = (40 - x);
						y = (40 - y);
						break;

					case 3:
						swap = x;
						x = y;
						y = (40 - swap);
						break;
				}
				currentState.tileX = x;
				currentState.tileY = y;
				if ((screenY = x + y - dz) < 0) {
					return -1;
				}
				if ((screenY -= 6) < -8 || screenY >= 66) {
					return -1;
				}
				// Shift binds after +, so this is (screenY + 1) * 4.
				screenY = screenY + 1 << 2;
				if ((screenX = (x - y << 1) + 80 - 40) < 0
						|| screenX >= 96) {
					return -1;
				}
				if ((depth = x + y + currentState.width / 7) < 0) {
					depth = 0;
				}
				return depth;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}


	final void loadRoomData() {
		System.arraycopy(roomData, roomIndex * 5280, roomCells, 0, 5280);
	}

	public static void clearBuffer() {
		for (int i = 0; i < 5280; i++) {
			roomCells[i] = 0;
		}

		clearScreen();
	}

	public static void clearScreen() {
		currentGraphics.setClip(0, 0, 320, 176);
		currentGraphics.setColor(Color.BLACK);
		currentGraphics.fillRect(0, 0, 320, 176);
	}

	/**
	 * Buckets a height into floor bases: below 13 gives 0, 13 to 23 gives 11, and 24 or more gives
	 * 22.
	 */
	public static int floorOf(int z) {
		if (z < 13) {
			return 0;
		} else if (z >= 24) {
			return 22;
		} else {
			return 11;
		}
	}

	/**
	 * Maps the bases 0, 11 and 22 to 0, 1 and 2; any other value gives 0.
	 */
	public static int floorIndex(int base) {
		if (base == 0)
			return 0;
		if (base == 11)
			return 1;
		if (base == 22)
			return 2;
		return 0;
	}

	/**
	 * Subtraction binds tighter than &, so this is (dir - viewRotation) mod 4 and never negative.
	 */
	static int relativeDir(int dir) {
		return dir - viewRotation & 3;
	}

	/**
	 * Writes type into the upper bits and keeps the height in the low nibble; type 0 clears the
	 * mark. With visible clear, the actor covers the 2 by 2 block at 0, -1, -24 and -25.
	 */
	static void markTile(int type) {
		if (isInGrid()) {
			int pos = cellY * 24 + cellX;
			tileMask[pos] = (byte) (tileMask[pos] & 0xf | type);
			if (!currentActor.visible) {
				tileMask[pos - 1] = (byte) (tileMask[pos - 1] & 0xf | type);
				tileMask[pos - 24] = (byte) (tileMask[pos - 24] & 0xf | type);
				tileMask[pos - 25] = (byte) (tileMask[pos - 25] & 0xf | type);
			}
		}
	}

	private void markObstacles() {
		SpriteObject savedActor = currentActor;
		ActorState savedState = currentState;
		for (int j = 0; j < 17; j++) {
			if ((currentActor = sprites[j]) != savedActor)
				markTile(16);
		}

		for (int k = 0; k < 17; k++) {
			currentActor = DoorManager.doors[k];
			DoorManager.markCells(15);
		}

		currentState = savedState;
		currentActor = savedActor;
	}


	/**
	 * Runs one tick for currentActor by status. 0 follows player input, 1 follows the follower
	 * logic, and 2 to 16 use their handlers. All statuses then share the movement and goal steps
	 * unless they return first.
	 */
	final void stepCharacter() {
		mayPlanRoute = true;
		if (currentActor.status > 1) {
			rebuildMap();
			if (isPlayerNear()) {
				markObstacles();
			}
		}
		switch (currentActor.status) {
			case 0:
				DoorManager.applyTriggers(currentActor.doorMask);
				loadRoomAltitude();
				markObstacles();
				updateMovement();
				return;
			case 1:
				if (!FollowerController.waiting) {
					if (!MonkAiController.autoMove && !FollowerController.finished && instance.isPlayerAdjacent()) {
						clearRoute();
						mayPlanRoute = false;
						updateMovement();
					} else {
						mayPlanRoute = true;
						int savedTriggerMask = triggerMask;
						triggerMask |= 0x10;

						FollowerController.update(this);

						randomValue = random.nextInt();
						DoorManager.applyTriggers(currentActor.doorMask);
						updateMovement();

						triggerMask = savedTriggerMask;
						if (currentActor.startY != 1000) {
							updateGoal();
						} else if (TargetSelector.currentTarget <= 1) {
							if (!currentActor.paused) {
								// After 10 idle steps with nothing pending, the stream is reset to
								// the stop byte 16.
								if (!stepDone && ++FollowerController.stepCount >= 10) {
									FollowerController.stepCount = 0;
									currentActor.routeByteIndex = 0;
									currentActor.routeBitCount = 0;
									currentActor.routeBytes[0] = 16;
								}
							} else {
								SpriteObject savedPlayer = sprites[0];
								if (isInGrid() && TargetSelector.currentTarget == 0) {
									if ((classicControls && KeyInput.upPressed)
											|| (!classicControls && (KeyInput.upPressed || KeyInput.downPressed || KeyInput.rightHeld || KeyInput.leftHeld || KeyInput.wPressed))) {
										firstCellHeight = 0;
										currentActor = savedPlayer;
										computeMoveMask(0);
										currentActor = sprites[1];
										if (((neighborHeights[1] | neighborHeights[2] | neighborHeights[5] | neighborHeights[6]) & 0x20) != 0) {
											markTile(0);
											// Index 0..7 from relative position: +4 when
											// sprites[1] lies at lower x than sprites[0], +2 at
											// lower y, +1 when the y gap is the smaller.
											int dir = 0;
											int dx;
											if ((dx = currentActor.posX - sprites[0].posX) < 0) {
												dx = -dx;
												dir = 4;
											}
											int dy;
											if ((dy = currentActor.posY - sprites[0].posY) < 0) {
												dy = -dy;
												dir |= 2;
											}
											if (dy < dx) {
												dir++;
											}
											tryMove(dir);
											MapView.markRevealed(currentActor);
											return;
										}
									}
									if ((classicControls && KeyInput.downPressed)
											|| (!classicControls && KeyInput.spacePressed)) {
										markTile(0);
										int turnDir = sprites[0].mode + 1;
										if (turnDir == 3) {
											turnDir = 7;
										}
										tryMove(turnDir);
									} else {
										markTile(0);
										currentActor = savedPlayer;
										markTile(0);
										isInRange((currentActor = sprites[1]).posX, currentActor.posY);
										int monkCellX = cellX, monkCellY = cellY;
										isInRange(savedPlayer.posX, savedPlayer.posY);
										searchStartX = cellX;
										searchStartY = cellY;
										byte savedMask[] = backupTileMask;
										backupTileMask = tileMask;
										boolean canReach = tryCellMark(monkCellX, monkCellY);
										clearMarkBits();
										backupTileMask = savedMask;
										markTile(sprites[1].type);
										currentActor = sprites[0];
										markTile(savedPlayer.type);
										currentActor = sprites[1];
										if (canReach) {
											// A step is planned only if the path needs at least
											// stepsNeeded cells: 4, or 3 when visible is clear and
											// the two share an x or y.
											int stepsNeeded = 4;
											if (!currentActor.visible) {
												stepsNeeded--;
												if (currentActor.posX != savedPlayer.posX && currentActor.posY != savedPlayer.posY) {
													stepsNeeded++;
												}
											}

											if (searchDepth >= stepsNeeded) {
												recordStep(stepDir);
												stepCharacter();
											}
										}
									}
								} else {
									pathIndex = 0;
									pathLength = 1;
									if (findPath(savedPlayer) == -1) {
										stepCharacter();
									}
									tileMask = defaultTileMask;
									SpriteObject savedActor = currentActor;
									currentActor = focus;
									updateRoomBounds();
									currentActor = savedActor;
								}
							}
						}
					}
				}
				MapView.markRevealed(currentActor);
				return;
			case 2:
				GuardBehavior.update(this);
				break;
			case 3:
				SceneDirector.update(this);
				break;

			case 4:
				DailyRoutine.update(this);
				break;

			case 5:
				GuardAi.update(this);
				break;

			case 6:
				OpeningSequence.update(this);
				break;

			case 7:
				ScriptSceneHandler.update(this);
				break;

			case 8:
				MonkAi.update(this);
				break;

			case 9:
				ScriptoriumScene.update(this);
				break;

			case 10:
				AbbotAi.update(this);
				break;

			case 11:
				IdleRoutine.update(this);
				break;

			case 12:
				DoorSceneHandler.update(this);
				break;

			case 13:
				ChapterHouseScene.update(this);
				break;

			case 14:
				RoomEventHandler.update(this);
				break;

			case 15:
				CloisterScene.update(this);
				break;
			case 16:
				SpriteTickHandler.update(this);
				break;
			default:
		}
		DoorManager.applyTriggers(currentActor.doorMask);

		// With bit 1 of playerFlags set, status 16 moves only while sprites[0] is within 3 units
		// on both axes on the same floor.
		if (currentActor.status == 16 && (playerFlags & 2) != 0) {
			SpriteObject player = sprites[0];
			int dx, dy;
			if (!(floorOf(currentActor.posZ) == floorOf(player.posZ)
					&& (dx = player.posX - currentActor.posX + 3) >= 0 && dx < 7
					&& (dy = player.posY - currentActor.posY + 3) >= 0 && dy < 7)) {
				return;
			}
		}
		updateMovement();
		updateGoal();
	}

	private void updateMovement() {
		// The actor's own mark is removed during the move so it does not block itself, and is
		// reapplied at the new position.
		markTile(0);
		if (currentActor.status == 2 && GuardBehavior.tick == 1) {
			applyPlanned();
		} else {
			if (currentActor.weight != 0) {
				currentActor.weight--;
			} else if ((currentActor.speedY & 3) != 2) {
				advanceFrame();
			} else if (currentActor.status == 0) {
				MonkAiController.tick();
				if (!MonkAiController.autoMove) {
					runNextCommand();
					updateGoal();
				}
			} else {
				runNextCommand();
			}
		}
		markTile(currentActor.type);
	}

	/**
	 * Applies one step from firstCellHeight (height change -1, 0 or +1) and secondCellHeight; the
	 * occupant values 16 and 32 stop a visible actor. Only a completed step reaches applyPlanned, which
	 * sets stepDone; an early return leaves it false.
	 */
	public static void moveStep() {
		currentActor.descending = false;

		if (!currentActor.visible) {
			if (firstCellHeight == 1) {
				currentActor.posZ++;
				currentActor.visible = true;
			} else if (firstCellHeight == -1) {
				currentActor.posZ--;
				currentActor.visible = true;
				currentActor.descending = true;
			} else if (firstCellHeight != 0) {
				return;
			}
			if (firstCellHeight != 0) {
				shift(deltaX, deltaY);
				if (isFacingSide()) {
					shift(deltaX, deltaY);
				}
				advanceFrame();
				return;
			}
		} else {
			if (secondCellHeight == 16 || secondCellHeight == 32) {
				return;
			}
			if (!currentActor.active) {
				if (firstCellHeight == 1) {
					currentActor.posZ++;
				} else if (firstCellHeight == -1) {
					currentActor.posZ--;
					currentActor.descending = true;
				} else if (firstCellHeight < -1 || firstCellHeight > 1) {
					return;
				}
				if (firstCellHeight == secondCellHeight) {
					currentActor.visible = false;
					shift(deltaX, deltaY);
					if (!isFacingSide()) {
						shift(deltaX, deltaY);
					}
					advanceFrame();
					return;
				} else {
					shift(deltaX, deltaY);
					advanceFrame();
					return;
				}
			}
			if ((isFacingSide() ? secondCellHeight : firstCellHeight) != 0) {
				return;
			}
		}
		shift(deltaX, deltaY);
		advanceFrame();
	}

	private static void shift(int dx, int dy) {
		currentActor.posX += dx;
		currentActor.posY += dy;
	}

	public static void turn(int spinDir) {
		currentActor.speedY = 2;
		if (currentActor.visible) {
			currentActor.active = !currentActor.active;
		}
		// This is (mode + spinDir) & 3, so -1 from mode 0 gives 3.
		currentActor.mode = currentActor.mode + spinDir & 3;
		applyPlanned();
	}

	private static boolean isFacingSide() {
		if (currentActor.mode == 1 || currentActor.mode == 2) {
			return true;
		} else {
			return false;
		}
	}

	private static void advanceFrame() {
		// The animation phase cycles 0..7.
		currentActor.speedY = currentActor.speedY + 1 & 7;
		applyPlanned();
	}

	public static void applyPlanned() {
		if (projectActor() != -1) {
			loadSprite();
			setAnimation(computeDirCode(), depth);
		} else if (currentState.active) {
			currentState.removed = true;
			currentState.visible = true;
			currentState.depth = 0;
		}
		stepDone = true;
	}

	/**
	 * Counterpart of applyPlanned's off-screen branch for a state whose sprite was just marked
	 * removed: its depth is reset to 0, as there.
	 */
	public static void resetDepth() {
		currentState.depth = 0;
	}

	/**
	 * Called by FollowerController when the lamp runs out: the next drawn frame reloads the
	 * palette and renders the room again, as after a room change.
	 */
	public static void refreshScene() {
		forceRefresh = true;
	}

	/**
	 * flipped is toggled only when it differs from bit 1 of the relative direction, so it ends
	 * equal to that bit.
	 */
	private static void setAnimation(byte dirCode, int order) {
		currentState.active = true;
		currentState.visible = true;
		currentState.depth = order;
		int relative = currentActor.mode - viewRotation & 3;
		boolean mustFlip = ((relative >> 1 & 1) ^ (currentActor.flipped ? 1 : 0)) == 1;
		if (mustFlip) {
			currentActor.flipped = !currentActor.flipped;
		}
		byte frameBase = (byte) (dirCode * 3);
		currentState.graphic = currentActor.frameTable[frameBase];
		currentState.width = currentActor.frameTable[frameBase + 1];
		currentState.height = currentActor.frameTable[frameBase + 2];
		currentState.flipped = currentActor.flipped;
		stepDone = true;
	}

	/**
	 * Bit 3 is set when the direction relative to the view is 1 or 2, and the low bits are the
	 * phase (speedY + 6) mod 8. The result 0..15 indexes three-byte entries, so frameTable must
	 * hold 48 bytes.
	 */
	private static byte computeDirCode() {
		return (byte) (((((currentActor.mode - viewRotation & 3) + 1) & 2) << 2)
				| ((currentActor.speedY + 6) % 8));
	}

	/**
	 * Chooses a pose 0..5 from visible, active, descending and bit 1 of the phase, then reads its
	 * offset pair from poseOffsets. poseOffsets holds 14 bytes per relative direction and 56 per view
	 * rotation. Example: rotation 1, relative 2 and pose 3 read bytes 90 and 91 from base 84.
	 */
	private static void loadSprite() {
		int phase, frame = 0;
		phase = (currentActor.speedY + 3) % 8;
		if (currentActor.visible) {
			frame += 2;
			if (!currentActor.active) {
				frame += 2;
				if ((phase & 2) == 2) {
					frame++;
					if (currentActor.descending) {
						frame++;
					}
				}
			} else {
				frame = 2 + ((phase & 2) >> 1);
			}
		} else {
			frame = 0 + ((phase & 2) >> 1);
		}
		currentState.pixelOffsetX = 0;
		currentState.pixelOffsetY = 0;
		poseOffsets = ActorDataTables.poseOffsets;
		int relative = currentActor.mode - viewRotation & 3;
		int base = (viewRotation * 14 << 2) + relative * 14;
		int offsetX = poseOffsets[base + (frame << 1)];
		int offsetY = poseOffsets[base + (frame << 1) + 1];
		if (currentActor.status < 17 && (phase & 1) == 0) {
			currentState.pixelOffsetX = poseOffsets[base + 2] << 1;
			if (frame > 1) {
				currentState.pixelOffsetY = poseOffsets[base + 3] / 2;
			} else {
				currentState.pixelOffsetY = offsetY / 2;
			}
		}
		currentState.screenX = screenX + currentActor.drawOffsetX + offsetX;
		currentState.screenY = screenY + currentActor.drawOffsetY + offsetY;
	}

	public static void clearRoute() {
		currentActor.routeByteIndex = 0;
		currentActor.routeBitCount = 0;
		currentActor.paused = false;
		// 16 is the byte 00010000, whose leading "0001" readCommand decodes as the stop code, so the
		// actor halts on its next read.
		currentActor.routeBytes[0] = 16;
	}

	public static void clearRoute(int idx) {
		sprites[idx].routeByteIndex = 0;
		sprites[idx].routeBitCount = 0;
		sprites[idx].paused = false;
		sprites[idx].routeBytes[0] = 16;
	}

	/**
	 * Snapshots the fields a move can change, decodes the next command and performs it; codes 2
	 * and 3 turn. If the move leaves stepDone false, the snapshot is restored, and about one
	 * time in seven weight gets a delay of 0..15 updates. posX and posY come back masked to
	 * 0..255.
	 */
	private void runNextCommand() {
		if (currentActor.paused) {
			return;
		}
		actorSnapshot[0] = (byte) currentActor.mode;
		actorSnapshot[1] = (byte) currentActor.posX;
		actorSnapshot[2] = (byte) currentActor.posY;
		actorSnapshot[3] = (byte) currentActor.posZ;
		actorSnapshot[4] = (byte) (currentActor.descending ? 1 : 0);
		actorSnapshot[5] = (byte) (currentActor.visible ? 1 : 0);
		actorSnapshot[6] = (byte) (currentActor.active ? 1 : 0);
		actorSnapshot[7] = (byte) currentActor.routeBitCount;
		actorSnapshot[8] = currentActor.routeByte;
		actorSnapshot[9] = (byte) currentActor.routeByteIndex;
		int dir;
		if ((dir = readCommand()) == -1) {
			return;
		}
		if (dir == 3) {
			turn(1);
			return;
		}
		if (dir == 2) {
			turn(-1);
			return;
		}
		stepDone = false;
		deltaY = 0;
		deltaX = 0;
		secondCellHeight = 0;
		firstCellHeight = 0;
		// When canMoveTo fails, fixed firstCellHeight/secondCellHeight values are chosen from the
		// command, so the step goes ahead without the tile test.
		if (!canMoveTo()) {
			if (!currentActor.visible) {
				secondCellHeight = 0;
				if (dir == 1) {
					firstCellHeight = 0;
					secondCellHeight = 7;
				} else if (dir == 5) {
					firstCellHeight = -1;
					secondCellHeight = 8;
				} else {
					firstCellHeight = 1;
					secondCellHeight = 9;
				}
			} else if (dir == 0) {
				if (currentActor.active) {
					firstCellHeight = 0;
					secondCellHeight = 0;
				} else {
					firstCellHeight = 1;
					secondCellHeight = 2;
				}
			} else if (dir == 1) {
				firstCellHeight = -1;
				secondCellHeight = -2;
			} else if (dir == 4) {
				firstCellHeight = 1;
				secondCellHeight = 1;
			} else {
				firstCellHeight = -1;
				secondCellHeight = -1;
			}
			deltaX = directionSteps[currentActor.mode << 1];
			deltaY = directionSteps[(currentActor.mode << 1) + 1];
		}
		moveStep();
		if (!stepDone) {
			currentActor.mode = actorSnapshot[0];
			currentActor.posX = actorSnapshot[1] & 0xff;
			currentActor.posY = actorSnapshot[2] & 0xff;
			currentActor.posZ = actorSnapshot[3];
			currentActor.descending = actorSnapshot[4] == 1;
			currentActor.visible = actorSnapshot[5] == 1;
			currentActor.active = actorSnapshot[6] == 1;
			currentActor.routeBitCount = actorSnapshot[7];
			currentActor.routeByte = actorSnapshot[8];
			currentActor.routeByteIndex = actorSnapshot[9];
			if (random.nextInt() % 7 == 0) {
				currentActor.weight = random.nextInt() & 0xf;
			}
		}
	}

	/**
	 * Planning counterpart of moveStep. It applies the step from the firstCellHeight,
	 * secondCellHeight, deltaX and deltaY left by canMoveTo and records its code through walkBits.
	 */
	private void stepWalk()
	{
		currentActor.descending = false;
		byte dirIdx = 0;
		if(!currentActor.visible)
		{
			if(firstCellHeight == 1)
			{
				dirIdx = 1;
				currentActor.posZ++;
				currentActor.visible = true;
			} else
			if(firstCellHeight == -1)
			{
				dirIdx = 3;
				currentActor.posZ--;
				currentActor.visible = true;
				currentActor.descending = true;
			} else
			{
				dirIdx = 4;
				shift(deltaX, deltaY);
			}
			if(currentActor.visible)
			{
				shift(deltaX, deltaY);
				if(isFacingSide())
					shift(deltaX, deltaY);
			}
		} else
		if(currentActor.active)
		{
			shift(deltaX, deltaY);
		} else
		{
			if(firstCellHeight == 1)
				currentActor.posZ++;
			else
			{
				dirIdx = 2;
				currentActor.posZ--;
				currentActor.descending = true;
			}
			if(firstCellHeight == secondCellHeight)
			{
				dirIdx++;
				currentActor.visible = false;
				shift(deltaX, deltaY);
				if(!isFacingSide())
					shift(deltaX, deltaY);
			} else
			{
				shift(deltaX, deltaY);
			}
		}
		emitBits(walkBits[dirIdx << 1], walkBits[(dirIdx << 1) + 1]);
	}

	/**
	 * Writer side of readBit. It appends the top count bits of the 16-bit pattern into routeByte, most
	 * significant first, and stores the byte at routeBytes[routeByteIndex] once 8 bits are held. A partly
	 * filled byte is stored only when a later bit arrives.
	 */
	private static void emitBits(int bits, int count)
	{
		for(int i = 0; i < count; i++)
		{
			if(currentActor.routeBitCount == 8)
			{
				currentActor.routeBitCount = 0;
				currentActor.routeBytes[currentActor.routeByteIndex] = currentActor.routeByte;
				currentActor.routeByteIndex++;
			}
			currentActor.routeByte = (byte)(currentActor.routeByte << 1 | bits >> 15 & 1);
			bits <<= 1;
			currentActor.routeBitCount++;
		}
	}

	/**
	 * Rewinds the bit stream to its first byte and clears paused. Bytes already in routeBytes are
	 * left as they are.
	 */
	private static void resetBits()
	{
		currentActor.routeBitCount = 0;
		currentActor.paused = false;
		currentActor.routeByteIndex = 0;
	}

	/**
	 * Writes a route toward destActor into the actor's bit stream. Returns -2 when bit 0 of
	 * blockFlags is set and 0 when no route is found. Returns -3 when the actor is already on the
	 * target spot, after recording a turn if the facing differs. Once a route is recorded it
	 * returns -1.
	 */
	private int findPath(SpriteObject destActor)
	{
		SpriteObject actor = currentActor;
		if((blockFlags & 1) != 0)
			return -2;
		int curFloor, destFloor, floorIdx = floorIndex(curFloor = floorOf(actor.posZ));
		if(curFloor != (destFloor = floorOf(destActor.posZ)))
		{
			// 32 is looked for when the destination floor is lower and 16 when it is higher. The
			// current block is tested first, so the block search runs only when the actor is not
			// already on a block with that bit.
			int exitFace = curFloor >= destFloor ? 32 : 16;
			// + binds before |, so this is the floor base plus posY & 0xf0 (already 16 times the
			// block row), ORed with the block column.
			if((exitTable[floorOffsets[floorIdx] + (actor.posY & 0xf0) | actor.posX >> 4 & 0xf] & exitFace) == 0)
			{
				// Searches from the actor's block for the nearest block carrying exitFace, then
				// plans a route to that block.
				searchStartX = actor.posX >> 4;
				searchStartY = actor.posY >> 4;
				boolean found = searchPath(floorIdx, exitFace);
				clearExitMarks();
				if(!found)
					return 0;
				searchStartX = stepX;
				searchStartY = stepY;
				return planRoute(actor, floorIdx);
			}
			rebuildMap();
			// Cells in the actor's block whose stored value equals 13 (going up) or 1 (going down)
			// become goals with 0x40.
			int scanCode = curFloor < destFloor ? 13 : 1;
			for(int row = 0; row < 24; row++)
			{
				for(int col = 0; col < 24; col++)
					if(tileMask[row * 24 + col] == scanCode)
						tileMask[row * 24 + col] |= 0x40;

			}

			pathLength = pathIndex + 1;
			return pathStep(0, 0);
		}
		boolean same = false;
		if(((destActor.posX ^ actor.posX) & 0xf0) == 0 && ((destActor.posY ^ actor.posY) & 0xf0) == 0)
			same = true;
		if(same)
		{
			if(((destActor.posX ^ actor.posX) & 0xf) != 0 || ((destActor.posY ^ actor.posY) & 0xf) != 0)
			{
				rebuildMap();
				isInRange(destActor.posX, destActor.posY);
				return moveToward(cellX, cellY);
			}
			if(actor.mode != destActor.mode)
			{
				resetBits();
				turnTo(destActor.mode);
				emitBits(4096, 12);
				resetBits();
			}
			return -3;
		}
		searchStartX = destActor.posX >> 4;
		searchStartY = destActor.posY >> 4;
		return planRoute(actor, floorIdx);
	}

	/**
	 * Searches from the actor's cell to cell (x, y). A goal of height 14 or more, or one checkCell
	 * rejects at its own height, fails without searching.
	 */
	private int moveToward(int x, int y)
	{
		isInRange(currentActor.posX, currentActor.posY);
		searchStartX = cellX;
		searchStartY = cellY;
		int height;
		boolean found;
		if((height = tileMask[y * 24 + x] & 0xf) >= 14)
			found = false;
		else
		if(!checkCell(x, y, height, height, false))
		{
			found = false;
		} else
		{
			// checkCell set the visit bit on the goal, so it is cleared to let the search enter
			// it.
			tileMask[y * 24 + x] &= 0x7f;
			tileMask[y * 24 + x] |= 0x40;
			found = searchNearest();
			stepX = x;
			stepY = y;
		}
		return finishPath(found);
	}

	private int pathStep(int x, int y)
	{
		isInRange(currentActor.posX, currentActor.posY);
		searchStartX = cellX;
		searchStartY = cellY;
		return finishPath(tryCellMark(x, y));
	}

	/**
	 * On failure, moves on to the next node in pathNodes and retries, returning 0 when none is
	 * left. On success, rebuilds the route from the search queue, replays it into the bit stream,
	 * restores the position fields and returns -1.
	 */
	private int finishPath(boolean found)
	{
		clearMarkBits();
		if(!found)
		{
			if(++pathIndex >= pathLength)
				return 0;
			int x = pathNodes[(pathIndex << 2) + 1];
			int y = pathNodes[(pathIndex << 2) + 2];
			int dir = pathNodes[pathIndex << 2];
			if((x ^ currentActor.posX) == 0 && (y ^ currentActor.posY) == 0)
			{
				if(currentActor.mode != dir)
				{
					resetBits();
					turnTo(dir);
					emitBits(4096, 12);
					resetBits();
				}
				return -3;
			}
			isInRange(x, y);
			return moveToward(cellX, cellY);
		}
		int savedX = currentActor.posX;
		int savedY = currentActor.posY;
		int savedZ = currentActor.posZ;
		int savedMode = currentActor.mode;
		boolean savedVisible = currentActor.visible;
		boolean savedActive = currentActor.active;
		boolean savedDescending = currentActor.descending;
		resetBits();
		// Cutting the queue at readIndex leaves the node being expanded on top, so the two pops
		// give the cell the hit was reached from.
		stackWrite = readIndex;
		int prevY = popStack();
		int prevX = popStack();
		// The route is built downward from the middle of pathStack (stackWidth), clear of the
		// queue growing up from 0. The -1 pair written first ends the replay.
		stackRead = stackWidth;
		pushStackEntry(-1);
		pushStackEntry(-1);
		pushStackEntry(stepX);
		pushStackEntry(stepY);
		pushStackEntry(stepDir ^ 2);
		// Walk the search layers backwards to record the route directions
		if(searchDepth != 1)
		{
			// Each (-1,-1) separator opens the previous layer. Only the first cell in it that is
			// adjacent to the last recorded cell is kept, and the rest of that layer is popped
			// unused, until the start cell is reached. This is skipped when searchDepth is 1,
			// since the hit was then reached straight from the start cell.
			search:
			while(true)
			{
				nodeY = popStack();
				if((nodeX = popStack()) == -1 && nodeY == -1)
				{
					pushStackEntry(prevX);
					pushStackEntry(prevY);
					while(true)
					{
						nodeY = popStack();
						nodeX = popStack();
						int dy, dx;
						if((dy = nodeY - prevY + 1) >= 0 && dy < 3 && (dx = nodeX - prevX + 1) >= 0 && dx < 3)
						{
							int dir;
							// dx and dy are offsets plus one, so 4*dx+dy is 1 for x-1, 4 for y-1,
							// 6 for y+1 and 9 for x+1. Equal or diagonal cells fall to default and
							// are passed over. Example: a node at (prevX-1, prevY) gives dx 0, dy
							// 1, case 1 and code 0.
							switch(4 * dx + dy)
							{
							case 1:
								dir = 0;
								break;

							case 4:
								dir = 3;
								break;

							case 6:
								dir = 1;
								break;

							case 9:
								dir = 2;
								break;

							default:
								continue;
							}
							prevX = nodeX;
							prevY = nodeY;
							pushStackEntry(dir);
							if(searchStartX == nodeX && searchStartY == nodeY)
								break search;
							break;
						}
					}
				}
			}
		}
		// Replay: the direction stored after a node is applied, with turnTo and stepWalk, only
		// while the actor's current cell equals that node; otherwise the direction is skipped.
		boolean moved = true;
		while(true)
		{
			if(moved)
			{
				int dir = readNext();
				// Turning by an odd amount flips active for a visible actor.
				if(currentActor.visible && ((currentActor.mode ^ dir) & 1) != 0)
					currentActor.active = !currentActor.active;
				if(currentActor.mode != dir)
				{
					turnTo(dir);
					currentActor.mode = dir;
				}
				canMoveTo();
				stepWalk();
			} else
			{
				stackRead++;
			}
			// The replay stops once the -1 pair written first lies three entries ahead; -1 reads
			// back as 65535.
			if((pathStack[stackRead + 3] & 0xffff) == 65535)
				break;
			int y = readNext();
			int x = readNext();
			isInRange(currentActor.posX, currentActor.posY);
			moved = cellX == x && cellY == y;
		}

		// 0x1000 over 12 bits starts with "0001", which readCommand decodes as the stop code. The
		// eight zeros after it force the byte holding those bits into routeBytes, since emitBits
		// stores a byte only when the next bit arrives.
		emitBits(4096, 12);
		resetBits();
		currentActor.descending = savedDescending;
		currentActor.active = savedActive;
		currentActor.visible = savedVisible;
		currentActor.mode = savedMode;
		currentActor.posZ = savedZ;
		currentActor.posY = savedY;
		currentActor.posX = savedX;
		return -1;
	}

	/**
	 * Queue writes grow upward from index 0, stored as shorts.
	 */
	private static void pushStack(int i)
	{
		pathStack[stackWrite] = (short)i;
		stackWrite++;
	}

	/**
	 * Pops from the write end; used to walk the queue backward.
	 */
	private static int popStack()
	{
		stackWrite--;
		return pathStack[stackWrite];
	}

	/**
	 * Route entries are written downward from stackRead.
	 */
	private static void pushStackEntry(int i)
	{
		pathStack[stackRead] = (short)i;
		stackRead--;
	}

	/**
	 * Reads route entries upward as unsigned 16-bit values.
	 */
	private static int readNext()
	{
		stackRead++;
		return pathStack[stackRead] & 0xffff;
	}

	/**
	 * Marks the actor's block 0x40 and searches exitTable from searchStartX/Y toward it. The hit
	 * leaves stepDir as the side of the actor's block the route enters from. A 16-cell line just
	 * outside that side (row or column 3 or 20, covering cells 4..19) becomes the goal, plus one
	 * cell taken from sideGoalCells.
	 */
	private int planRoute(SpriteObject actor, int floorCode)
	{
		int cx = actor.posX >> 4;
		int cy = actor.posY >> 4;
		exitTable[floorOffsets[floorCode] + (cy << 4) | cx] |= 0x40;
		boolean found = searchPath(floorCode, 64);
		clearExitMarks();
		if(!found)
			return 0;
		rebuildMap();
		int markX,markY, stepDx, stepDy;
		switch(stepDir)
		{
		case 0:
			markX = 20;
			markY = 4;
			stepDx = 0;
			stepDy = 1;
			break;

		case 1:
			markX = 4;
			markY = 3;
			stepDx = 1;
			stepDy = 0;
			break;

		case 2:
			markX = 3;
			markY = 4;
			stepDx = 0;
			stepDy = 1;
			break;

		default:
			markX = 4;
			markY = 20;
			stepDx = 1;
			stepDy = 0;
			break;
		}
		for(int k = 0; k < 16; k++)
		{
			tileMask[markY * 24 + markX] |= 0x40;
			markX += stepDx;
			markY += stepDy;
		}

		pathLength = pathIndex + 1;
		return pathStep(sideGoalCells[stepDir << 1], sideGoalCells[(stepDir << 1) + 1]);
	}

	/**
	 * Reloads the height map into backupTileMask. It then marks the other sprites (16) and
	 * jumpable objects only when currentActor is within one block of sprites[0] on its floor, or
	 * failing that of the focus block. Sprite 0 is marked only when both block distances are 0.
	 */
	private void rebuildMap()
	{
		tileMask = backupTileMask;
		loadRoomAltitude();
		boolean nearPlayer = false;
		if(isWithinOneBlock(sprites[0].posX, currentActor.posX))
		{
			blockDistX = blockDistance;
			if(isWithinOneBlock(sprites[0].posY, currentActor.posY))
			{
				blockDistY = blockDistance;
				if(floorOf(sprites[0].posZ) == floorOf(currentActor.posZ))
					nearPlayer = true;
			}
		}
		if(!nearPlayer)
		{
			if(!isWithinOneBlock(cachedTileX, currentActor.posX))
				return;
			blockDistX = blockDistance;
			if(!isWithinOneBlock(cachedTileY, currentActor.posY))
				return;
			blockDistY = blockDistance;
			if(cachedFloor != floorOf(currentActor.posZ))
				return;
		}

		int firstSprite = 1;
		if(blockDistX == 0 && blockDistY == 0)
			firstSprite = 0;
		SpriteObject savedActor = currentActor;
		for(int index = firstSprite; index < 17; index++)
			if((currentActor = sprites[index]) != savedActor)
				markTile(16);

		for(int index = 0; index < 17; index++)
		{
			currentActor = DoorManager.doors[index];
			if(currentActor.open)
				DoorManager.markCells(15);
		}

		currentActor = savedActor;
		markTile(0);
	}

	/**
	 * Drops the 0x40 and 0x80 marks from every exitTable entry and keeps the low six bits.
	 */
	private static void clearExitMarks()
	{
		for(int i = 0; i < exitTable.length; i++)
			exitTable[i] = (byte)(exitTable[i] & 0x3f);
	}

	/**
	 * Drops the 0x40 and 0x80 marks from tileMask, keeping height and the occupant bits 0x30.
	 */
	private static void clearMarkBits()
	{
		for(int i = 0; i < 576; i++)
			tileMask[i] &= 0x3f;
	}

	/**
	 * The window depends on mode: playerWindows gives the x and y offsets at mode*4 and mode*4+2 and
	 * the widths at +1 and +3.
	 */
	public final boolean isPlayerNear() {
		SpriteObject start = sprites[0];
		if (floorOf(currentActor.posZ) != floorOf(start.posZ)) {
			return false;
		}

		int dx;
		if (!((dx = start.posX - currentActor.posX + playerWindows[currentActor.mode << 2]) >= 0 && dx < playerWindows[(currentActor.mode << 2) + 1])) {
			return false;
		}
		int dy;
		if (!((dy = start.posY - currentActor.posY + playerWindows[(currentActor.mode << 2) + 2]) >= 0 && dy < playerWindows[(currentActor.mode << 2) + 3])) {
			return false;
		}
		return true;
	}

	/**
	 * True when sprites[0] is on the same floor and within 2 units on each axis.
	 */
	public final boolean isPlayerAdjacent() {
		SpriteObject start = sprites[0];
		if (floorOf(currentActor.posZ) != floorOf(start.posZ)) {
			return false;
		}

		int dx;
		if (!((dx = start.posX - currentActor.posX + 2) >= 0 && dx < 5)) {
			return false;
		}
		int dy;
		if (!((dy = start.posY - currentActor.posY + 2) >= 0 && dy < 5)) {
			return false;
		}
		return true;
	}

	/**
	 * Tries the three directions stepOffsets lists for dir and takes the first cell checkCell
	 * accepts. backupTileMask points at tileMask meanwhile, so a rebuildMap inside the nested
	 * stepCharacter refills the same array.
	 */
	private void tryMove(int dir)
	{
		isInGrid();
		int height = tileMask[cellY * 24 + cellX] & 0xf;
		byte savedMask[] = backupTileMask;
		backupTileMask = tileMask;
		for(int i = 0; i < 3; i++)
		{
			byte stepDirection = stepOffsets[(dir << 2) + i];
			int x = cellX + directionSteps[stepDirection << 1];
			int y = cellY + directionSteps[(stepDirection << 1) + 1];
			tileMask[y * 24 + x] &= 0x7f;
			if(checkCell(x, y, tileMask[y * 24 + x], height, false))
			{
				tileMask[y * 24 + x] &= 0x7f;
				recordStep(stepDirection);
				markTile(currentActor.type);
				backupTileMask = savedMask;
				stepCharacter();
				return;
			}
		}
		markTile(currentActor.type);
		backupTileMask = savedMask;
	}

	/**
	 * Plans one step: it turns, steps and records the codes, then restores every position field.
	 * The actor only moves later, when runNextCommand replays the stream.
	 */
	private void recordStep(int dir)
	{
		int savedX = currentActor.posX;
		int savedY = currentActor.posY;
		int savedZ = currentActor.posZ;
		int savedMode = currentActor.mode;
		boolean savedVisible = currentActor.visible;
		boolean savedActive = currentActor.active;
		boolean savedDescending = currentActor.descending;
		resetBits();
		if(currentActor.mode != dir)
		{
			turnTo(dir);
			currentActor.mode = dir;
		}
		canMoveTo();
		stepWalk();
		emitBits(4096, 12);
		resetBits();
		currentActor.descending = savedDescending;
		currentActor.active = savedActive;
		currentActor.visible = savedVisible;
		currentActor.mode = savedMode;
		currentActor.posZ = savedZ;
		currentActor.posY = savedY;
		currentActor.posX = savedX;
	}

	/**
	 * Encodes the turns needed to go from mode to i. j = mode - i; a negative value is mapped with
	 * ^2, so -1 becomes 3 and -3 becomes 1, and -2 (which ^2 makes 0) is forced back to 2.
	 * Example: mode 0 and i 3 give j = -3, then 1, emitted as one turn(-1), and (0 - 1) & 3 is 3.
	 */
	private void turnTo(int i)
	{
		int j;
		if((j = currentActor.mode - i) < 0 && (j = -j ^ 2) == 0)
			j = 2;
		emitBits(turnBits[j << 1], turnBits[(j << 1) + 1]);
	}

	/**
	 * Breadth-first search over exitTable blocks, starting at (searchStartX, searchStartY).
	 * pathStack serves as a queue, read at readIndex and written at stackWrite, with (-1,-1) pairs
	 * between layers. Reading a separator with nothing queued behind it means no block is
	 * reachable. Visited blocks get 0x80, which clearExitMarks must remove afterwards. Neighbours are
	 * tried in the order +x, -y, -x, +y; the first hit is left in stepX, stepY and stepDir.
	 */
	private boolean searchPath(int floorCode, int exitFace)
	{
		stackWrite = 0;
		pushStack(searchStartX);
		pushStack(searchStartY);
		exitTable[floorOffsets[floorCode] + (searchStartY << 4) | searchStartX] |= 0x80;
		pushStack(-1);
		pushStack(-1);
		readIndex = 0;
		do
		{
			nodeX = pathStack[readIndex++];
			nodeY = pathStack[readIndex];
			readIndex++;
			if(nodeX == -1 && nodeY == -1)
			{
				if(readIndex == stackWrite)
					return false;
				pushStack(-1);
				pushStack(-1);
			} else
			{
				if(canStep(nodeX + 1, nodeY, floorCode, exitFace, 4))
				{
					stepX = nodeX + 1;
					stepY = nodeY;
					stepDir = 2;
					return true;
				}
				if(canStep(nodeX, nodeY - 1, floorCode, exitFace, 8))
				{
					stepX = nodeX;
					stepY = nodeY - 1;
					stepDir = 3;
					return true;
				}
				if(canStep(nodeX - 1, nodeY, floorCode, exitFace, 1))
				{
					stepX = nodeX - 1;
					stepY = nodeY;
					stepDir = 0;
					return true;
				}
				if(canStep(nodeX, nodeY + 1, floorCode, exitFace, 2))
				{
					stepX = nodeX;
					stepY = nodeY + 1;
					stepDir = 1;
					return true;
				}
			}
		} while(true);
	}

	/**
	 * A move into (x, y) is refused when that block has wallBit set. A block with exitFace ends
	 * the search; any other unvisited block is queued and marked 0x80.
	 */
	private boolean canStep(int x, int y, int floorCode, int exitFace, int wallBit)
	{
		if(x < 0 || x > 15 || y < 0 || y > 15)
			return false;
		int index = floorOffsets[floorCode] + (y << 4) | x;
		if((exitTable[index] & wallBit) == 0)
			if((exitTable[index] & exitFace) != 0)
				return true;
			else
			if((exitTable[index] & 0x80) == 0)
			{
				pushStack(x);
				pushStack(y);
				exitTable[index] |= 0x80;
			}
		return false;
	}

	private boolean tryCell(int x, int y, int height)
	{
		int value;
		if(((value = cellAt(y * 24 + x)) & 0x80) != 0)
			return false;
		else
			return checkCell(x, y, value, height, true);
	}

	/**
	 * Outside the grid this reads 15.
	 */
	private static int cellAt(int index)
	{
		if(index >= tileMask.length || index < 0)
			return 15;
		else
			return tileMask[index];
	}

	/**
	 * Tests whether a walker at the given height may enter cell (x, y) with the stored value. Masking
	 * with 0x3f drops the marks but keeps the occupant bits 0x10 and 0x20, so an occupied cell reads
	 * 16 or more and fails the height test. value must lie from height-1 to height+1. The 2 by 2
	 * footprint with the left, upper and upper-left cells must be level or sloped one step along a
	 * single axis. With searching false the cell is only marked visited; with searching true a goal
	 * cell ends the search and any other cell is queued.
	 */
	private boolean checkCell(int x, int y, int value, int height, boolean searching)
	{
		value &= 0x3f;
		int diff;
		if((diff = height - value + 1) < 0 || diff >= 3)
			return false;
		int index = y * 24 + x;
		if(value != (tileMask[index - 1] & 0x3f))
		{
			int leftDiff;
			if((leftDiff = (tileMask[index - 1] & 0x3f) - value + 1) < 0 || leftDiff >= 3)
				return false;
			if(value != (tileMask[index - 24] & 0x3f))
				return false;
			if(leftDiff != (tileMask[index - 25] & 0x3f) - value + 1)
				return false;
		} else
		{
			int upDiff;
			if((upDiff = (tileMask[index - 24] & 0x3f) - value + 1) < 0 || upDiff >= 3)
				return false;
			if(upDiff != (tileMask[index - 25] & 0x3f) - value + 1)
				return false;
		}
		tileMask[y * 24 + x] |= 0x80;
		if(!searching)
			return true;
		if((tileMask[index] & 0x40) != 0)
		{
			tileMask[index] &= 0x7f;
			return true;
		}
		pushStack(x);
		pushStack(y);
		return false;
	}

	/**
	 * When paused and mayPlanRoute is set, picks a destination from startY. 1000 to 1017 take
	 * sprites[startY - 1000] (1008 with the low direction bit flipped). 1100, 1101 and 1102 take
	 * slots 0, 3 and 13. Any other value reads mode, x, y and z from pathPoints at startY*4. A -3
	 * result copies startY into resumeGoal, and 0 increments ammo. When not paused, ammo counts
	 * turns without a step and resets the stream, and a step sets it back to 0.
	 */
	private void updateGoal()
	{
		if(currentActor.paused)
		{
			if(!mayPlanRoute)
				return;
			pathLength = 0;
			pathIndex = 0;
			goalDir = 0;
			goalValue = 0;
			if(currentActor.startY >= 1000 && currentActor.startY <= 1017)
			{
				scratchSprite.posX = sprites[currentActor.startY - 1000].posX;
				scratchSprite.posY = sprites[currentActor.startY - 1000].posY;
				scratchSprite.posZ = sprites[currentActor.startY - 1000].posZ;
				goalDir = sprites[currentActor.startY - 1000].mode;
				if(currentActor.startY == 1008)
					goalDir ^= 1;
			} else
			{
				switch(currentActor.startY)
				{
				default:
					for(int i = 0; i < 4; i++)
						pathNodes[i] = currentActor.pathPoints[(currentActor.startY << 2) + i];

					scratchSprite.mode = pathNodes[0];
					scratchSprite.posX = pathNodes[1];
					scratchSprite.posY = pathNodes[2];
					scratchSprite.posZ = pathNodes[3];
					goalValue = scratchSprite.mode;
					pathLength = 1;
					break;

				case 1101:
					scratchSprite.posX = SlotTable.slots[3].posX;
					scratchSprite.posY = SlotTable.slots[3].posY;
					scratchSprite.posZ = SlotTable.slots[3].posZ;
					goalDir = SlotTable.slots[3].mode;
					break;

				case 1100:
					scratchSprite.posX = SlotTable.slots[0].posX;
					scratchSprite.posY = SlotTable.slots[0].posY;
					scratchSprite.posZ = SlotTable.slots[0].posZ;
					goalDir = SlotTable.slots[0].mode;
					break;

				case 1102:
					scratchSprite.posX = SlotTable.slots[13].posX;
					scratchSprite.posY = SlotTable.slots[13].posY;
					scratchSprite.posZ = SlotTable.slots[13].posZ;
					goalDir = SlotTable.slots[13].mode;
					break;
				}
			}
			if(pathLength == 0)
			{
				// Builds up to four approach points around the target, one per pathDeltas offset
				// starting at goalDir. Each records the reverse of dir combined with goalValue.
				// Only points in the target's 16-unit block are kept.
				for(int j = 0; j < 4; j++)
				{
					int dir = goalDir + j & 3;
					pathNodes[(pathLength << 2) + 1] = (short)(scratchSprite.posX + pathDeltas[dir << 1]);
					pathNodes[(pathLength << 2) + 2] = (short)(scratchSprite.posY + pathDeltas[(dir << 1) + 1]);
					pathNodes[(pathLength << 2) + 3] = (short)scratchSprite.posZ;
					pathNodes[pathLength << 2] = (short)(dir ^ 2 | goalValue);
					SpriteObject savedActor = currentActor;
					currentActor = scratchSprite;
					boolean inGrid = isInGrid();
					currentActor = savedActor;
					if(inGrid)
					{
						int cellHeight = tileMask[cellY * 24 + cellX] & 0xef;
						int heightDiff;
						if((heightDiff = (scratchSprite.posZ - floorOf(scratchSprite.posZ)) - cellHeight + 1) < 0 && heightDiff <= 5)
							continue;
					}
					if((scratchSprite.posX & 0xf0) == (pathNodes[(pathLength << 2) + 1] & 0xf0) && (scratchSprite.posY & 0xf0) == (pathNodes[(pathLength << 2) + 2] & 0xf0))
						pathLength++;
				}

			}
			if(pathLength > 0)
			{
				scratchSprite.mode = pathNodes[0];
				scratchSprite.posX = pathNodes[1];
				scratchSprite.posY = pathNodes[2];
				scratchSprite.posZ = pathNodes[3];
				int result = findPath(scratchSprite);
				tileMask = defaultTileMask;
				SpriteObject savedActor = currentActor;
				currentActor = focus;
				updateRoomBounds();
				currentActor = savedActor;
				if(result == -3)
					currentActor.resumeGoal = currentActor.startY;
				if(result == 0)
					currentActor.ammo++;
			}
		} else
		if(!stepDone)
		{
			currentActor.ammo++;
			clearRoute();
		} else
		{
			currentActor.ammo = 0;
		}
	}

	/**
	 * Decodes one movement command from the actor's bit stream. With visible set, "11" gives 1 and
	 * "10" gives 0; with visible clear, a single "1" gives 1. After that, "01x" gives 2+x, "001x"
	 * gives 4+x, and "0001" sets paused and returns -1. "0000" returns 0 when visible is set;
	 * otherwise it rewinds the stream to its first byte and decodes again.
	 */
	private int readCommand()
	{
		do
		{
			if(currentActor.visible)
			{
				if(readBit() == 1)
					return readBit();
			} else
			if(readBit() == 1)
				return 1;
			if(readBit() == 1)
				return 2 + readBit();
			if(readBit() == 1)
				return 4 + readBit();
			if(readBit() != 0)
			{
				currentActor.paused = true;
				return -1;
			}
			if(currentActor.visible)
				return 0;
			currentActor.routeByteIndex = 0;
			currentActor.routeBitCount = 0;
			currentActor.paused = false;
		} while(true);
	}

	/**
	 * Reads the stream most significant bit first. routeByteIndex indexes the byte in routeBytes, routeByte
	 * holds the current byte, and routeBitCount counts the bits already taken from it (0..7). A new byte
	 * is loaded whenever routeBitCount wraps to 0.
	 */
	private static int readBit()
	{
		if(currentActor.routeBitCount == 0)
		{
			currentActor.routeByte = currentActor.routeBytes[currentActor.routeByteIndex];
			currentActor.routeByteIndex++;
		}
		boolean bitSet = (currentActor.routeByte & 1 << 7 - currentActor.routeBitCount) != 0;
		currentActor.routeBitCount = currentActor.routeBitCount + 1 & 7;
		return bitSet ? 1 : 0;
	}

	/**
	 * Leaves the block distance in blockDistance; true for 0 or 1.
	 */
	private static boolean isWithinOneBlock(int i, int j)
	{
		if((blockDistance = (i >> 4) - (j >> 4)) < 0)
			blockDistance = -blockDistance;
		if(blockDistance <= 1)
			return true;
		else
			return false;
	}

	/**
	 * Marks (x, y) as a goal and searches, then leaves (x, y) in stepX and stepY in place of the
	 * search's hit.
	 */
	private boolean tryCellMark(int x, int y)
	{
		tileMask[y * 24 + x] |= 0x40;
		boolean found = searchNearest();
		stepX = x;
		stepY = y;
		return found;
	}

	/**
	 * Breadth-first search on the 24 by 24 tileMask, from (searchStartX, searchStartY) to the
	 * nearest cell marked 0x40. Border cells are marked visited first, so no queued cell lies on
	 * the edge and checkCell can read the cells at -1, -24 and -25. searchDepth counts layers and
	 * ends equal to the hit's distance in cells.
	 */
	private boolean searchNearest()
	{
		for(int i = 0; i < 24; i++)
		{
			tileMask[i * 24] |= 0x80;
			tileMask[i * 24 + 23] |= 0x80;
			tileMask[0 + i] |= 0x80;
			tileMask[552 + i] |= 0x80;
		}

		searchDepth = 1;
		stackWrite = 0;
		pushStack(searchStartX);
		pushStack(searchStartY);
		try
		{
			// An out-of-grid start cell only loses this mark; the search still runs.
			tileMask[searchStartY * 24 + searchStartX] |= 0x80;
		}
		catch(Exception exception) { }
		pushStack(-1);
		pushStack(-1);
		readIndex = 0;
		do
		{
			nodeX = pathStack[readIndex++];
			nodeY = pathStack[readIndex];
			readIndex++;
			if(nodeX == -1 && nodeY == -1)
			{
				if(readIndex == stackWrite)
					return false;
				pushStack(-1);
				pushStack(-1);
				searchDepth++;
			} else
			{
				int k;
				if(tryCell(nodeX + 1, nodeY, k = cellAt(nodeY * 24 + nodeX) & 0xf))
				{
					stepX = nodeX + 1;
					stepY = nodeY;
					stepDir = 2;
					return true;
				}
				if(tryCell(nodeX, nodeY - 1, k))
				{
					stepX = nodeX;
					stepY = nodeY - 1;
					stepDir = 3;
					return true;
				}
				if(tryCell(nodeX - 1, nodeY, k))
				{
					stepX = nodeX - 1;
					stepY = nodeY;
					stepDir = 0;
					return true;
				}
				if(tryCell(nodeX, nodeY + 1, k))
				{
					stepX = nodeX;
					stepY = nodeY + 1;
					stepDir = 1;
					return true;
				}
			}
		} while(true);
	}

	// Redraws the room tiles that lie in front of the given sprite area
	final void redrawOverSprite(ActorState state, int limitX, int limitY, int spanX, int spanY, boolean option)
	{
		// The first non-empty layer in each cell is skipped when both of its first two bytes are
		// below limitX and limitY, or when either is 253 or more. Bit 0x80 of the first byte marks
		// a layer as drawn and is cleared at the end of each layer. Once a layer is drawn, later
		// layers carrying 0x80 are drawn as well. A clip wider than 32 falls back to the whole
		// frame.
		int cols = state.boxWidth / 4;
		int rows = state.boxHeight / 8;
		clipX = (state.screenX << 2) + currentState.pixelOffsetX;
		clipY = state.screenY - 32 + currentState.pixelOffsetY;
		clipW = state.width << 2;
		clipH = state.height;
		if(widenClip)
		{
			if(spriteStates[1].flipped)
			{
				clipX -= 12;
				clipW += 12;
				cols++;
				tileCol--;
			} else
			{
				clipW += 12;
				cols++;
			}
		}
		if(clipW > 32)
		{
			clipY = 0;
			clipX = 0;
			clipW = 320;
			clipH = 208;
		}
		for(int row = 0; row < rows; row++)
		{
			for(int col = 0; col < cols; col++)
			{
				int cx = tileCol + col;
				int cy = tileRow + row;
				if(cx >= 0 && cx < 20 && cy >= 0 && cy < 22)
				{
					int base = ((tileRow + row) * 20 + tileCol + col) * 12;
					boolean drawn = false;
					for(int layer = 0; layer < 3; layer++)
					{
						int ptr = base + (layer << 2);
						if((roomCells[ptr + 2] & 0xff) + ((roomCells[ptr + 3] & 0xff) << 8) != 0)
						{
							boolean draw = true;
							if(!drawn)
							{
								if((roomCells[ptr] & 0xff) < limitX && (roomCells[ptr + 1] & 0xff) < limitY)
									draw = false;
								if(draw)
								{
									if((roomCells[ptr + 1] & 0xff) >= 253)
										draw = false;
									else
									if((roomCells[ptr] & 0xff) >= 253)
										draw = false;
								}
							} else
							if((roomCells[ptr] & 0xff & 0x80) == 128)
							{
								int tile = (roomCells[ptr + 2] & 0xff) + ((roomCells[ptr + 3] & 0xff) << 8);
								drawTile((tileCol + col) << 4, (tileRow + row) << 3, tile);
							}
							if(draw && (roomCells[ptr] & 0xff & 0x80) == 0)
							{
								roomCells[ptr] |= 0x80;
								drawn = true;
								int tile = (roomCells[ptr + 2] & 0xff) + ((roomCells[ptr + 3] & 0xff) << 8);
								drawTile((tileCol + col) << 4, (tileRow + row) << 3, tile);
							}
						}
						roomCells[ptr] &= 0x7f;
					}
				}
			}
		}
	}

	/**
	 * Counts speedX only while resumeGoal, set on a -3 result, equals startY.
	 */
	public static boolean advanceRound()
	{
		if(currentActor.resumeGoal != currentActor.startY)
			return false;
		currentActor.speedX++;
		return true;
	}
}
