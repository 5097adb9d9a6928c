package talviza;

import talviza.scene.FollowerController;
import talviza.scene.IdleRoutine;
import talviza.scene.SceneDirector;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * GameWindow extends JFrame to manage the main game window, including fullscreen support, 
 * asset loading, rendering, and input handling. It provides the core logic for displaying and updating 
 * the application window, rendering the game UI, and responding to user events.
 * <p>
 * Key responsibilities:
 * <ul>
 *   <li>Manage window creation and fullscreen toggling.</li>
 *   <li>Load and manage UI assets such as icons and cursors.</li>
 *   <li>Handle input events (keyboard, mouse, focus, window state).</li>
 *   <li>Render game graphics and UI overlays.</li>
 * </ul>
 */
public final class GameWindow extends JFrame implements FocusListener, KeyListener, MouseListener, MouseMotionListener {

    /**
     * Used to manage fullscreen mode.
     */
    private GraphicsDevice screenDevice;

    /**
     * Indicates if the window is shown undecorated (set when fullscreen is supported).
     */
    private boolean undecorated = false;

    /**
     * Indicates if the window is currently in fullscreen mode.
     */
    public boolean fullScreen;

    /**
     * The main game object.
     */
    private Talviza game;

    /**
     * The main game panel.
     */
    private JPanel panel;

    /**
     * Drawing area dimensions used to center the game image.
     */
    public int width, height;

    /**
     * Titles for the window in different languages.
     */
    private static String[] titles = {"La Abadía del Crimen Extensum", "The Abbey of Crime Extensum",
        "L'Abbazia del Crimine Extensum", "L'abbaye du crime Extensum",
        "Die Abtei Des Crime Extensum", "The Abbey of Crime Extensum"};

    /**
     * Custom cursors for the game.
     */
    private Cursor[] cursors;

    /**
     * Number of initial frames that are only cleared to black.
     */
    private int startupDelay = 2;

    /**
     * Factory method to create and initialize a GameWindow.
     *
     * <p>This static factory method creates a configured Swing window, initializes assets,
     * starts the main game loop in its own thread, and returns the window instance
     * centered on the screen.</p>
     *
     * @param talviza The Talviza game instance to be rendered in the window.
     * @return The initialized GameWindow instance.
     */
    public static GameWindow create(Talviza talviza) {
        GraphicsDevice screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        DisplayMode[] modes = screenDevice.getDisplayModes();
        // the display modes are only walked, nothing is selected
        for (int i = 0; i < modes.length; i++) {
            boolean check = Talviza.displayModeCheck;
        }
        GameWindow window;
        (window = new GameWindow(screenDevice)).game = talviza;
        // Assets are loaded before the game thread is started.
        talviza.loadAssets();
        talviza.gameThread = new Thread(talviza);
        talviza.gameThread.start();
        Talviza.running = true;
        window.setSize(Talviza.screenWidth, Talviza.screenHeight);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a screen 1920 wide and a window 960 wide give x = 480.
        window.setLocation((screenSize.width - window.getSize().width) / 2, (screenSize.height - window.getSize().height) / 2);
        return window;
    }

    /**
     * Internal constructor for GameWindow.
     *
     * <p>This constructor is used internally by the static factory method 'create' and should not be called directly.
     * It initializes the window assets, sets up the main panel, and configures event listeners.</p>
     *
     * @param screenDevice The default screen device used for fullscreen management.
     */
    private GameWindow(GraphicsDevice screenDevice) {
        this.screenDevice = screenDevice;
        // Talviza.language must be 0 to 5, or this throws ArrayIndexOutOfBoundsException.
        String title = titles[Talviza.language];
        List list;
        (list = new ArrayList<Image>()).add(ResourceLoader.loadImage("icon.png"));
        list.add(ResourceLoader.loadImage("icon2.png"));
        this.setIconImages(list);
        // 3 is JFrame.EXIT_ON_CLOSE.
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setTitle(title);
        this.requestFocus();
        // The window is its own listener for focus, keys and mouse events.
        this.addFocusListener(this);
        this.addKeyListener(this);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        // Cursors are loaded before any setCursor(int) call can index them.
        this.loadCursors();
        this.panel = new GamePanel(this);
        this.add(this.panel);
        this.addWindowStateListener(new WindowStateHandler(this));
        this.addComponentListener(new ResizeHandler(this));
        this.addWindowListener(new ClosingHandler(this));
    }

    /**
     * Loads mouse cursors from an image resource and assigns 
     * them to the window.
     *
     * <p>Loads a base cursor image, copies it into an ARGB image and generates
     * four directional cursors (right, up, left, down) by flipping the base image.</p>
     */
    final void loadCursors() {
        this.cursors = new Cursor[4];
        Image cursorImage;
        int width = (cursorImage = ResourceLoader.loadImage("cursor.png")).getWidth(null);
        int height = cursorImage.getHeight(null);
        BufferedImage bufferedImage;
        Graphics2D g2d;
        (g2d = (bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)).createGraphics()).drawImage(cursorImage, 0, 0, width, height, null);
        g2d.dispose();
        Image rightImage = flipImage(bufferedImage, false, false);
        Image downImage = flipImage(bufferedImage, true, false);
        Image upImage = flipImage(bufferedImage, false, true);
        Image leftImage = flipImage(bufferedImage, true, true);
        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        // Index order is 0 right, 1 up, 2 left, 3 down. They use the unflipped image, the vertical
        // flip, the double flip and the horizontal flip in turn. Every cursor shares the hotspot
        // (8, 8).
        this.cursors[0] = defaultToolkit.createCustomCursor(rightImage, new Point(8, 8), "cursor derecha");
        this.cursors[1] = defaultToolkit.createCustomCursor(upImage, new Point(8, 8), "cursor arriba");
        this.cursors[2] = defaultToolkit.createCustomCursor(leftImage, new Point(8, 8), "cursor izquierda");
        this.cursors[3] = defaultToolkit.createCustomCursor(downImage, new Point(8, 8), "cursor abajo");
    }

    /**
     * Flips a BufferedImage horizontally, vertically, or both, using an affine transformation.
     * 
     * @param srcImage The source image to be flipped.
     * @param flipX If true, flip horizontally.
     * @param flipY If true, flip vertically.
     * @return The transformed BufferedImage (may be a new instance).
     */
    private static Image flipImage(BufferedImage srcImage, boolean flipX, boolean flipY) {
        int scaleX = 1;
        int scaleY = 1;
        int translateX = 0;
        int translateY = 0;
        if (flipX) {
            scaleX = -1;
            translateX = -1;
        }
        if (flipY) {
            scaleY = -1;
            translateY = -1;
        }
        AffineTransform affineTransform;
        (affineTransform = AffineTransform.getScaleInstance(scaleX, scaleY)).translate(srcImage.getWidth(null) * translateX, srcImage.getHeight(null) * translateY);
        // Type 1 is AffineTransformOp.TYPE_NEAREST_NEIGHBOR, so no pixels are blended. A null
        // destination makes filter create a new image.
        return new AffineTransformOp(affineTransform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(srcImage, null);
    }

    /**
     * Sets the current cursor for the window using a Cursor index.
     *
     * <p>This method applies one of the custom cursors to the current window instance.
     * The cursor to use is selected by its index in the cursors array.</p>
     *
     * @param cursorInd The index of the cursor to set (0-3).
     */
    @Override
    public final void setCursor(int cursorInd) {
        // cursorInd must be 0 to 3 and loadCursors must have run.
        this.setCursor(this.cursors[cursorInd]);
    }

    final void render(Graphics graphics) {
        graphics.setColor(Color.BLACK);
        // The whole area is cleared every call, so the bars around the centered image stay black.
        graphics.setClip(0, 0, this.width, this.height);
        graphics.fillRect(0, 0, this.width, this.height);
        // The first two calls only clear to black. startupDelay is never raised again here.
        if (this.startupDelay > 0) {
            this.startupDelay--;
            return;
        }
        Talviza game = this.game;
        // offsets that center the scaled 320x208 game image
        int x = (this.width - 320 * Talviza.scale) / 2;
        int y = (this.height - 208 * Talviza.scale) / 2;
        // The flag is cleared before toggling so one press toggles only once.
        if (KeyInput.f1Pressed) {
            KeyInput.f1Pressed = false;
            Talviza.frame.toggleFullScreen();
        }
        // mapShown is dropped as soon as slot 1 flag 65536 is no longer set. While it holds, the map
        // view below is drawn instead of the room.
        if (Talviza.mapShown && !SlotTable.hasObjects(1, 65536)) {
            Talviza.mapShown = false;
        }
        if (Talviza.mapLoading) {
            // The loading screen is drawn until drawFrame returns false. Returning here skips
            // copying the room buffer for this frame.
            Talviza.mapLoading = MapLoadScreen.drawFrame(graphics);
            return;
        }
        if (!Talviza.mapShown) {
            Graphics roomGraphics = game.roomGraphics;
            Talviza.frameCount++;
            Talviza.currentGraphics = roomGraphics;
            Talviza.music.updateFade();
            // The intro takes precedence over everything else. frameCount and the music fade
            // advance on every unfrozen frame, but tick advances only past the intro and message.
            if (IntroScreen.drawFrame(Talviza.currentGraphics)) {
                Talviza.frameReady = false;
            } else if (Talviza.messageActive) {
                if (KeyInput.spacePressed && !SpriteObject.fadeRunning) {
                    KeyInput.spacePressed = false;
                    SpriteObject.startFadeIn(0, 1);
                    Talviza.music.fadeOut(0.01f);
                }
                if (SpriteObject.fadeRunning) {
                    SpriteObject.drawFade(roomGraphics);
                    if (!SpriteObject.fadeRunning || Talviza.inGame) {
                        Talviza.music.stopCurrent();
                        Talviza.messageActive = false;
                        Talviza.frameReady = false;
                        SpriteObject.fadeActive = false;
                        // After the closing parchment, the first page is restored and the intro
                        // and map loading run again. Other messages simply return to play.
                        if (ParchmentText.textData == ParchmentText.pageData2) {
                            ParchmentText.textData = ParchmentText.pageData1;
                            ParchmentText.pendingSound = talviza.audio.MusicManager.TRACK_PERGAMINO_INTRO;
                            ParchmentText.soundToPlay = 0;
                            Talviza.forceRefresh = true;
                            IntroScreen.reset();
                            Talviza.mapLoading = true;
                        }
                    }
                }
            } else {
                Talviza.animTick++;
                if (ParchmentText.soundToPlay != -1) {
                    ParchmentText.drawText(Talviza.pageGraphics, Talviza.currentGraphics);
                } else if (Talviza.menuOpen) {
                    MainMenu.updateMenu();
                } else if (ScreenWipeEffect.active) {
                    ScreenWipeEffect.draw(roomGraphics);
                } else {
                    if (KeyInput.escPressed) {
                        Talviza.menuOpen = true;
                        KeyInput.escPressed = false;
                    }
                    // the game state advances every other frame
                    if ((Talviza.animTick & 1) == 1 || !Talviza.frameReady) {
                        Talviza.frameReady = true;
                        if (Talviza.needsRestart) {
                            Talviza.needsRestart = false;
                            Talviza.focus = Talviza.sprites[0];
                            HudRenderer.clearHud();
                            for (int k = 0; k < 55; k++) {
                                Talviza.spriteStates[k].active = false;
                            }
                            // All 17 sprites get the same start values, except status, which is
                            // set to the sprite's own index. As a result, the step loop below
                            // always updates sprites 0 and 1.
                            for (int i = 0; i < 17; i++) {
                                SpriteObject spriteObject;
                                (spriteObject = Talviza.sprites[i]).dead = false;
                                spriteObject.objects = 0;
                                spriteObject.wantedObjects = 0;
                                spriteObject.pickupDelay = 0;
                                spriteObject.speedY = 0;
                                spriteObject.flipped = false;
                                spriteObject.drawOffsetX = -2;
                                spriteObject.drawOffsetY = -34;
                                spriteObject.type = 16;
                                spriteObject.status = (byte) i;
                                spriteObject.speedY = 0;
                                spriteObject.mode = 0;
                                spriteObject.descending = false;
                                spriteObject.active = false;
                                spriteObject.visible = false;
                                spriteObject.frameTable = Talviza.defaultFrames;
                                spriteObject.width = 8;
                                spriteObject.resumeGoal = -1;
                                spriteObject.speedX = 0;
                                spriteObject.coins = 0;
                                spriteObject.startX = 0;
                                spriteObject.routeBitCount = 0;
                                spriteObject.paused = false;
                                spriteObject.routeByteIndex = 0;
                                spriteObject.routeBytes[0] = 16;
                                spriteObject.selected = true;
                            }
                            talviza.scene.MonkAiController.reset();
                            FollowerController.resetFollower();
                            talviza.scene.GuardBehavior.reset();
                            SceneDirector.resetState();
                            talviza.scene.DailyRoutine.reset();
                            talviza.scene.GuardAi.configureSprite();
                            talviza.scene.OpeningSequence.reset();
                            talviza.scene.ScriptSceneHandler.resetSprite7();
                            talviza.scene.MonkAi.configureSprite();
                            talviza.scene.ScriptoriumScene.resetState();
                            talviza.scene.AbbotAi.configureSprite();
                            IdleRoutine.reset();
                            talviza.scene.DoorSceneHandler.resetSprite12();
                            talviza.scene.ChapterHouseScene.resetState();
                            talviza.scene.RoomEventHandler.reset();
                            talviza.scene.CloisterScene.resetState();
                            talviza.scene.SpriteTickHandler.resetSprite16();
                            DoorManager.loadDoors();
                            SlotTable.loadInitialState();
                            GameState.reset();
                            TriggerFlags.reset();
                            AnimationOverlay.hideSprite();
                            game.ambient.reset();
                            ActorState.frozen = false;
                            AnimationOverlay.hideSprite();
                            AnimationOverlay.reset();
                            FadeOverlay.fadeLevel = 0.0f;
                            GameState.setOrderSetting(0);
                            GameState.clearVariants();
                            Talviza.energyWidth = 46;
                            Talviza.inGame = false;
                            Talviza.playing = true;
                            Talviza.gameCompleted = false;
                            GrowableByteArray.flags = 0;
                            Talviza.triggerMask = 524271;
                            StageTimer.reset();
                            Talviza.pendingSave = false;
                            Talviza.pendingLoad = false;
                            Talviza.counterValue = 0;
                            TargetSelector.reset();
                            Dialogue.speaking = false;
                            MapView.initRevealed();
                            SpriteObject.fadeActive = false;
                            SpriteObject.fadeRunning = false;
                            // The timer read right after loadGame is written back after
                            // clearScreen and redrawHud. Whatever those calls do to
                            // StageTimer.timer therefore does not survive a load.
                            int savedTimer = 0;
                            boolean restoreTimer = false;
                            if (Talviza.loadRequested) {
                                SpriteObject.loadGame();
                                Talviza.loadRequested = false;
                                Talviza.music.stop();
                                Talviza.music.playForState();
                                savedTimer = StageTimer.timer;
                                restoreTimer = true;
                            }
                            Talviza.clearScreen();
                            Talviza.cachedTileX = Talviza.cachedTileY = -1;
                            Talviza.redrawPending = false;
                            Talviza.redrawHud();
                            if (restoreTimer) {
                                StageTimer.timer = savedTimer;
                            }
                        }
                        // Shift is checked after Ctrl, so it wins when both are held.
                        Talviza.frameDelay = Talviza.normalDelay;
                        if (KeyInput.ctrlPressed) {
                            Talviza.frameDelay = Talviza.ctrlDelay;
                        }
                        if (KeyInput.shiftPressed) {
                            Talviza.frameDelay = Talviza.shiftDelay;
                        }
                        // A fresh press is turned into a held state once per step, and the
                        // just-pressed flag is consumed.
                        if (KeyInput.leftJustPressed) {
                            KeyInput.leftJustPressed = false;
                            KeyInput.leftHeld = true;
                        }
                        if (KeyInput.rightJustPressed) {
                            KeyInput.rightJustPressed = false;
                            KeyInput.rightHeld = true;
                        }
                        // This is captured before the step changes the player's speedY.
                        Talviza.prevPlayerSpeedY = Talviza.sprites[0].speedY;
                        // This branch fires at most once, because it requires flagSlot34 to be
                        // unset and then sets it. Both the q and r keys must be held while the
                        // player stands at the given position and mode.
                        if (!Dialogue.speaking && TriggerFlags.isSet(TriggerFlags.flagSlot33) && !TriggerFlags.isSet(TriggerFlags.flagSlot34)
                            && (Talviza.sprites[0].posX <= 34 && Talviza.sprites[0].posY == 108 && Talviza.sprites[0].posZ == 24
                            && Talviza.sprites[0].mode == 2 ? (KeyInput.qPressed && KeyInput.rPressed) : false)) {
                            GrowableByteArray.flags |= 1024;
                            GameState.setOrderSetting(1);
                            GameState.replaceTile(140, 1);
                            TriggerFlags.setFlag(TriggerFlags.flagSlot34);
                            // Setting both cached tiles to -1 makes the next updateTarget reload
                            // the room; the footstep check is muted until then.
                            Talviza.cachedTileX = Talviza.cachedTileY = -1;
                        }
                        StageTimer.update();
                        boolean restart;
                        if (!Talviza.inGame) {
                            restart = false;
                        } else if (Dialogue.speaking) {
                            restart = false;
                        } else {
                            Talviza.clearScreen();
                            game.ambient.stopClip();
                            Talviza.music.stopCurrent();
                            int score;
                            if (!Talviza.gameCompleted) {
                                // Example: stage 3, step 2 and 4 trigger flags set give 7 * 2 + 2
                                // + 4 = 20, plus 5 if slot 0 flag 2 is set. Any total below 5 is
                                // shown as 0.
                                int total = 7 * (StageTimer.stage - 1) + StageTimer.step + TriggerFlags.countSet();
                                if (SlotTable.hasObjects(0, 2)) {
                                    total += 5;
                                }
                                if (total < 5) {
                                    total = 0;
                                }
                                score = total;
                            } else {
                                ParchmentText.textData = ParchmentText.pageData2;
                                ParchmentText.soundToPlay = 0;
                                ParchmentText.pendingSound = talviza.audio.MusicManager.TRACK_PERGAMINO_FINAL;
                                score = 100;
                            }
                            // Once the game is completed the restart follows without the score message.
                            // The parchment page set above is shown through the soundToPlay
                            // branch.
                            if (Talviza.gameCompleted) {
                                restart = true;
                            } else {
                                Dialogue.show(Dialogue.endScreenTexts[0], -1, 32, Talviza.currentGraphics);
                                Dialogue.show(String.valueOf(score).concat(Dialogue.endScreenTexts[1]), -1, 48, Talviza.currentGraphics);
                                Dialogue.show(Dialogue.endScreenTexts[2], -1, 64, Talviza.currentGraphics);
                                Dialogue.show(Dialogue.endScreenTexts[3], -1, 128, Talviza.currentGraphics);
                                // The message stays up until space starts a fade in the
                                // messageActive branch. needsRestart is only acted on at the start
                                // of the next stepped frame.
                                Talviza.messageActive = true;
                                restart = true;
                            }
                        }
                        if (restart) {
                            Talviza.needsRestart = true;
                        } else {
                            SlotTable.checkTimeout();
                            HudRenderer.advanceScroll();
                            if ((Talviza.focus.speedY & 1) == 0) {
                                // A pause ends only once no dialogue is busy. Ending it also
                                // advances the timer to the next step.
                                if (!StageTimer.paused) {
                                    SpriteObject.runStepActions();
                                } else if (!Dialogue.speaking) {
                                    StageTimer.paused = false;
                                    AnimationOverlay.reset();
                                    StageTimer.nextStep();
                                    SpriteObject.runStepActions();
                                }
                            }
                            // The flag bits are only ever ORed in here. In this method the restart
                            // reset is the only place that clears them, so a bit stays set for the
                            // rest of a game.
                            if (!ScreenWipeEffect.active) {
                                TriggerFlags.update();
                                TargetSelector.selectTarget();
                                if (SlotTable.hasObjects(0, 2)) {
                                    GrowableByteArray.flags |= 64;
                                }
                                if (SlotTable.hasObjects(0, 16)) {
                                    GrowableByteArray.flags |= 8;
                                }
                                if (SlotTable.hasObjects(0, 32)) {
                                    GrowableByteArray.flags |= 4;
                                }
                                if (SlotTable.hasObjects(1, 64)) {
                                    GrowableByteArray.flags |= 2;
                                }
                                if (SlotTable.hasObjects(0, 8)) {
                                    if (StageTimer.stage == 3 && StageTimer.step == 0) {
                                        GrowableByteArray.flags |= 4096;
                                    }
                                    if (SlotTable.hasObjects(0, 4)) {
                                        GrowableByteArray.flags |= 256;
                                    }
                                    if (Talviza.roomIndex == 13 && TargetSelector.currentTarget == 0) {
                                        GrowableByteArray.flags |= 8192;
                                    }
                                }
                                if (StageTimer.step == 0 && Talviza.sprites[0].posX < 96) {
                                    GrowableByteArray.flags |= 1;
                                }
                                if (Talviza.sprites[0].posZ >= 22) {
                                    if (SlotTable.hasObjects(0, 4)) {
                                        GrowableByteArray.flags |= 128;
                                    }
                                    if (SlotTable.hasObjects(0, 128)) {
                                        GrowableByteArray.flags |= 32;
                                    }
                                    GrowableByteArray.flags |= 16;
                                }
                                if (Talviza.roomIndex == 114) {
                                    GrowableByteArray.flags |= 512;
                                }
                                game.updateTarget();
                                SlotTable.updateSlots();
                                DoorManager.updateDoors();
                                for (int l = 0; l < 17; l++) {
                                    Talviza.currentActor = Talviza.sprites[l];
                                    Talviza.currentState = Talviza.spriteStates[l];
                                    // Sprites with status 0 or 1 are stepped every time. The
                                    // others are stepped only while fullUpdate is false. The
                                    // globals currentActor and currentState must be set before
                                    // stepCharacter, and currentActor is put back to the focus
                                    // after the loop.
                                    if (Talviza.currentActor.status == 0 || Talviza.currentActor.status == 1 || !Talviza.fullUpdate) {
                                        game.stepCharacter();
                                    }
                                }
                                Talviza.currentActor = Talviza.focus;
                                Talviza.updateRoomBounds();
                                // Actor 54 is switched off on every step and only switched back on
                                // in the dark-room block of the drawing pass, when sprite 1 is
                                // active with bit 7 of its objects set.
                                Talviza.spriteStates[54].active = false;
                                if (!Talviza.roomChanged) {
                                    if (!Talviza.spriteStates[1].active) {
                                        for (int i = 0; i < 55; ++i) {
                                            if (Talviza.spriteStates[i].active) {
                                                Talviza.spriteStates[i].visible = false;
                                            }
                                        }
                                    } else {
                                        // Actor 54 is placed relative to actor 1, and both values
                                        // are clamped at zero. Example: screenX 40 and
                                        // lightWidth 48 give 40 - (32 / 8) = 36. screenY 100
                                        // and lightHeight 32 give 100 - 8 - 16 = 76.
                                        Talviza.spriteStates[54].tileX = 254;
                                        Talviza.spriteStates[54].tileY = 254;
                                        Talviza.spriteStates[54].screenX = Talviza.spriteStates[1].screenX - (SpriteObject.lightWidth - 16) / 8;
                                        if (Talviza.spriteStates[54].screenX < 0) {
                                            Talviza.spriteStates[54].screenX = 0;
                                        }
                                        Talviza.spriteStates[54].screenY = Talviza.spriteStates[1].screenY - SpriteObject.lightHeight / 4 - 16;
                                        if (Talviza.spriteStates[54].screenY < 0) {
                                            Talviza.spriteStates[54].screenY = 0;
                                        }
                                    }
                                }
                                Dialogue.update();
                                // A footstep plays only when the low two bits of the player's
                                // speedY are zero, so on every fourth value. Bit 2 alternates the
                                // sound: speedY 0 uses slot 1, 4 uses slot 2, 8 uses slot 1 again.
                                if ((Talviza.sprites[0].speedY & 3) == 0) {
                                    byte type;
                                    if ((Talviza.sprites[0].speedY & 4) == 0) {
                                        type = talviza.audio.SoundBank.SOUND_STEP_1;
                                    } else {
                                        type = talviza.audio.SoundBank.SOUND_STEP_2;
                                    }
                                    // posX & 240 keeps bits 4 to 7, so it is always in 0..240 in
                                    // steps of 16. A cachedTileX or cachedTileY of -1 therefore
                                    // never matches, and the footstep stays silent until
                                    // updateTarget sets them to the focus block.
                                    if ((Talviza.sprites[0].posX & 240) == Talviza.cachedTileX && (Talviza.sprites[0].posY & 240) == Talviza.cachedTileY) {
                                        talviza.audio.SoundBank.playVoice(type);
                                    }
                                }
                            }
                        }
                    }
                    // Drawing runs on every frame that reaches here, while the game state only
                    // advances every other frame.
                    if (!ScreenWipeEffect.active && Talviza.frameReady && !Talviza.messageActive) {
                        // Palette priority from lowest to highest: key-code and zone choice, then
                        // the tint for tintMode 11, then the dark palette, then the frozen
                        // palette. Every palette needs at least 3 entries.
                        if (Talviza.forceRefresh) {
                            float[] palette;
                            if (Talviza.roomIndex != 42 && Talviza.roomIndex != 40 && Talviza.roomIndex != 127 && Talviza.roomIndex != 128) {
                                if (GameState.toCode(Talviza.roomIndex) != 115) {
                                    if (StageTimer.step > 0 && StageTimer.step < 4) {
                                        palette = Talviza.tintWhite;
                                    } else if (StageTimer.step == 4 || StageTimer.step == 5) {
                                        palette = Talviza.tintWarm;
                                    } else {
                                        palette = Talviza.tintBlue;
                                    }
                                } else {
                                    palette = Talviza.tintBlue;
                                }
                            } else {
                                palette = Talviza.tintDeepBlue;
                            }
                            if (Talviza.tintMode == 11) {
                                // A fresh array keeps the shared base palette from being
                                // multiplied in place.
                                float[] tinted = new float[3];
                                for (int i = 0; i < 3; i++) {
                                    tinted[i] = palette[i] * Talviza.tintGray[i];
                                }
                                palette = tinted;
                            }
                            if (!Talviza.roomChanged) {
                                palette = Talviza.tintAmber;
                            }
                            if (ActorState.frozen) {
                                palette = Talviza.tintRed;
                            }
                            // Only the first three components are compared, and tiles and sprites
                            // are reloaded only when they differ.
                            float[] current = SpriteObject.colorScales;
                            boolean same = true;
                            for (int i = 0; i < 3; i++) {
                                if (current[i] != palette[i]) {
                                    same = false;
                                    break;
                                }
                            }
                            // the tinted images are only rebuilt when the palette changes
                            if (!same) {
                                SpriteObject.colorScales = palette;
                                Talviza.tileSheet = SpriteObject.loadImage("tiles.png");
                                Talviza.spriteSheet = SpriteObject.loadImage("sprites.png");
                                Talviza.forceRefresh = true;
                                Talviza.redrawPending = true;
                            }
                            Talviza.clearBuffer();
                            game.loadRoomData();
                            game.renderRooms();
                            game.weather.reset();
                            game.ambient.update(Talviza.roomIndex, game.weather);
                            Talviza.forceRefresh = false;
                        }
                        if (Talviza.redrawPending) {
                            HudRenderer.clearHud();
                            Talviza.redrawHud();
                            Talviza.redrawPending = false;
                        }
                        if (!Talviza.roomChanged) {
                            for (int i = 0; i < 55; i++) {
                                if (Talviza.spriteStates[i].active) {
                                    Talviza.spriteStates[i].visible = false;
                                }
                            }
                            // Bit 7 of sprite 1's objects decides whether actor 54 is shown.
                            // Depth 60 sets its place in the sort.
                            if (Talviza.spriteStates[1].active && (Talviza.sprites[1].objects & 0x80) != 0) {
                                Talviza.spriteStates[54].active = true;
                                Talviza.spriteStates[54].visible = true;
                                Talviza.spriteStates[54].depth = 60;
                            }
                        }
                        Talviza.changedCount = 0;
                        Talviza.drawCount = 0;
                        // Walking from 54 down to 0 fills drawOrder with active actors only.
                        // changedCount counts those still marked visible, and that count decides
                        // below whether anything is drawn in a dark room.
                        for (int i = 54; i >= 0; i--) {
                            if (Talviza.spriteStates[i].active) {
                                Talviza.drawOrder[Talviza.drawCount] = i;
                                Talviza.drawCount++;
                                if (Talviza.spriteStates[i].visible) {
                                    Talviza.changedCount++;
                                }
                            }
                        }
                        // A dark room with no visible actor skips all sprite drawing and is shown
                        // as black plus the dark-room overlay.
                        if (Talviza.roomChanged || Talviza.changedCount != 0) {
                            Talviza.idleFrames = 0;
                            Talviza.currentGraphics.setClip(0, 0, 320, 176);
                            Talviza.currentGraphics.drawImage(Talviza.frameBuffer, 0, 0, null);
                            // bubble sort of the draw order by depth
                            int pass = 1;
                            while (true) {
                                boolean swapped = false;
                                for (int j = Talviza.drawCount - 1; j >= pass; j--) {
                                    if (Talviza.spriteStates[Talviza.drawOrder[j - 1]].depth > Talviza.spriteStates[Talviza.drawOrder[j]].depth) {
                                        int tmp = Talviza.drawOrder[j - 1];
                                        Talviza.drawOrder[j - 1] = Talviza.drawOrder[j];
                                        Talviza.drawOrder[j] = tmp;
                                        swapped = true;
                                    }
                                }
                                pass++;
                                if (!swapped && pass >= 55) {
                                    break;
                                }
                            }
                            for (int i = 0; i < Talviza.drawCount; ++i) {
                                // A removed actor is dropped for this frame: it is cleared and
                                // deactivated, and nothing is drawn for it.
                                if ((Talviza.currentState = Talviza.spriteStates[Talviza.drawOrder[i]]).removed) {
                                    Talviza.currentState.removed = false;
                                    Talviza.currentState.active = false;
                                } else {
                                    // The actor's box is aligned to a 4-unit grid horizontally and
                                    // an 8-unit grid vertically. Example: screenX 10, width 6
                                    // gives boxX = 9, boxX = 9 & 0xFFFC = 8 and maxX =
                                    // (8 + 1 + 3) & 0xFFFC = 12, so the right edge is rounded up
                                    // to a multiple of 4.
                                    int boxX = Talviza.currentState.screenX - 1;
                                    int boxY = Talviza.currentState.screenY - 1;
                                    int boxWidth = Talviza.currentState.width + 2;
                                    int boxHeight = Talviza.currentState.height + 2;
                                    Talviza.currentState.boxX = (boxX & 0xFFFC);
                                    Talviza.currentState.boxY = (boxY & 0xFFF8);
                                    Talviza.currentState.boxWidth = (boxWidth + (boxX & 0x3) + 3 & 0xFFFC);
                                    // Example: screenY 20, height 4 gives boxY = 19, boxY = 16 and
                                    // boxHeight = (6 + 3 + 7) & 0xFFF8 = 16.
                                    Talviza.currentState.boxHeight = (boxHeight + (boxY & 0x7) + 7 & 0xFFF8);
                                    // Example: boxX 8 gives tileCol 2; boxY 16 gives
                                    // tileRow -2.
                                    Talviza.tileCol = 4 * Talviza.currentState.boxX / 16;
                                    Talviza.tileRow = Talviza.currentState.boxY / 8 - 4;
                                    // Masking a negative value yields a large positive one:
                                    // screenX 0 gives boxX = -1, -1 & 0xFFFC = 65532 and tileCol
                                    // = 4 * 65532 / 16 = 16383, which this check turns back into
                                    // 0.
                                    if (Talviza.tileCol > 16000) {
                                        Talviza.tileCol = 0;
                                    }
                                    // Same wraparound for rows: screenY 0 gives boxY = -1, -1 &
                                    // 0xFFF8 = 65528 and tileRow = 65528 / 8 - 4 = 8187, which is
                                    // reset to 0.
                                    if (Talviza.tileRow > 8000) {
                                        Talviza.tileRow = 0;
                                    }
                                    ActorState tileActor;
                                    int tileX = (tileActor = Talviza.spriteStates[Talviza.drawOrder[i]]).tileX + 1;
                                    int tileY = tileActor.tileY + 1;
                                    int index = Talviza.drawOrder[i];
                                    ActorState actor = Talviza.spriteStates[index];
                                    Image image = Talviza.spriteSheet;
                                    // frameRects holds four ints per graphic (x, y, width, height),
                                    // so graphic 5 reads entries 20 to 23.
                                    int rectIndex = actor.graphic << 2;
                                    int frame_x_location = Talviza.frameRects[rectIndex];
                                    int frame_y_location = Talviza.frameRects[rectIndex + 1];
                                    int frame_width = Talviza.frameRects[rectIndex + 2];
                                    int frame_height = Talviza.frameRects[rectIndex + 3];
                                    Talviza.currentGraphics.setClip(0, 0, 320, 176);
                                    // Character sprites choose a sheet row by their height value.
                                    // Height 2 with a 32-pixel frame moves the source down by 64.
                                    if (index < 17) {
                                        frame_y_location += Talviza.sprites[index].height * frame_height;
                                    }
                                    if (index == 1 && Talviza.sprites[index].height != 0) {
                                        frame_y_location = 756;
                                    }
                                    if (index == 1 && (SpriteObject.showsLampLight() || !Talviza.roomChanged)) {
                                        if (Talviza.sprites[index].height == 0) {
                                            frame_y_location = 612;
                                        } else {
                                            frame_y_location = 792;
                                        }
                                        frame_x_location++;
                                    }
                                    // Screen position is screenX * 4 + pixelOffsetX horizontally and
                                    // screenY - 32 + pixelOffsetY vertically. Example: screenX
                                    // 20, pixelOffsetX 2 gives x = 82.
                                    int screenX = (actor.screenX << 2) + Talviza.currentState.pixelOffsetX;
                                    int screenY = (actor.screenY - 32) + Talviza.currentState.pixelOffsetY;
                                    if (index == 54) {
                                        image = SpriteObject.lightImage;
                                        frame_width = SpriteObject.lightWidth;
                                        frame_height = SpriteObject.lightHeight;
                                        frame_x_location = (game.animToggle & 1) * frame_width;
                                        frame_y_location = 0;
                                        // (tick & 2) == 0 holds for ticks 0 and 1 of every four,
                                        // so animToggle flips on two frames in a row and then
                                        // rests for two.
                                        if ((Talviza.animTick & 2) == 0) {
                                            game.animToggle ^= 1;
                                        }
                                        Talviza.currentGraphics.setClip(screenX, screenY, frame_width, frame_height);
                                        // Rule 3 is AlphaComposite.SRC_OVER. The shade is drawn at
                                        // half opacity, and full opacity is restored straight
                                        // after so later drawing is not affected.
                                        if (GameState.isLedgeType(Talviza.roomIndex) && (ActorState.getZone(Talviza.sprites[0]) > ActorState.getZone(Talviza.sprites[1]))) {
                                            Graphics2D shade;
                                            (shade = (Graphics2D) Talviza.currentGraphics).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                                            shade.setColor(Color.BLACK);
                                            shade.fillRect(screenX, screenY, frame_width, frame_height);
                                            shade.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                                        }
                                        // clipRect intersects with the current clip, so drawing
                                        // stays inside both the frame rectangle and the 320x176
                                        // room area.
                                        Talviza.currentGraphics.clipRect(0, 0, 320, 176);
                                    } else if (index < 17) {
                                        Talviza.currentGraphics.drawImage(Talviza.shadowImage, screenX,
                                                screenY + frame_height - Talviza.shadowImage.getHeight(null), null);
                                    }
                                    // Swapping the source x bounds draws the frame mirrored
                                    // horizontally.
                                    if (actor.flipped) {
                                        Talviza.currentGraphics.drawImage(image, screenX, screenY, screenX + frame_width, screenY + frame_height, frame_x_location + frame_width, frame_y_location, frame_x_location, frame_y_location + frame_height, null);
                                    } else {
                                        Talviza.currentGraphics.drawImage(image, screenX, screenY, screenX + frame_width, screenY + frame_height, frame_x_location, frame_y_location, frame_x_location + frame_width, frame_y_location + frame_height, null);
                                    }
                                    if (index == 1 && SpriteObject.showsLampLight()) {
                                        int lightX;
                                        if (actor.flipped) {
                                            lightX = screenX;
                                        } else {
                                            // The light sits at 80 percent of the frame width on
                                            // the unmirrored side. With a width of 20 it is drawn
                                            // 16 pixels right of the frame's left edge.
                                            lightX = screenX + (int) (frame_width * 0.8f);
                                        }
                                        ScreenOverlay.drawLightAt(lightX, screenY + frame_height / 2, Talviza.currentGraphics, 1);
                                        game.widenClip = true;
                                    } else {
                                        game.widenClip = false;
                                    }
                                    // Everything outside actor 54's rectangle is painted black.
                                    // The last fill is taller than 176, but the clip just set
                                    // limits it to the room area.
                                    if (index == 54) {
                                        Talviza.currentGraphics.setColor(Color.black);
                                        Talviza.currentGraphics.setClip(0, 0, 320, 176);
                                        Talviza.currentGraphics.fillRect(0, screenY, screenX, frame_height);
                                        Talviza.currentGraphics.fillRect(screenX + frame_width, screenY, 320 - (screenX + frame_width), frame_height);
                                        Talviza.currentGraphics.fillRect(0, 0, 320, screenY);
                                        Talviza.currentGraphics.fillRect(0, screenY + frame_height, 320, 320 - (screenY + frame_height));
                                    }
                                    game.redrawOverSprite(Talviza.currentState, tileX, tileY, 253, 253, true);
                                    Talviza.spriteStates[index].visible = false;
                                }
                            }
                        } else {
                            Talviza.currentGraphics.setColor(new Color(0));
                            Talviza.currentGraphics.setClip(0, 0, 320, 176);
                            Talviza.currentGraphics.fillRect(0, 0, 320, 176);
                        }
                        ScreenOverlay.drawLights(Talviza.currentGraphics);
                        game.weather.draw(Talviza.currentGraphics);
                        FadeOverlay.render(game.roomGraphics);
                        Dialogue.draw();
                        if (MainMenu.extrasEnabled && SlotTable.hasObjects(1, 128) && StageTimer.lampLit && !Talviza.roomChanged) {
                            // The bar's visible width shrinks by one pixel per 134 units of
                            // elapsed time: elapsed 1340 removes 10 pixels. The top half of
                            // lampImage is drawn first, then its bottom half across the full width
                            // into the same strip, over it.
                            Talviza.currentGraphics.setClip(4, 4, SpriteObject.lampWidth - StageTimer.lampTicks / 134, SpriteObject.lampHeight >> 1);
                            Talviza.currentGraphics.drawImage(SpriteObject.lampImage, 4, 4, null);
                            Talviza.currentGraphics.setClip(4, 4, SpriteObject.lampWidth, SpriteObject.lampHeight >> 1);
                            Talviza.currentGraphics.drawImage(SpriteObject.lampImage, 4, 4 - (SpriteObject.lampHeight >> 1), null);
                        }
                        ScreenOverlay.drawSleepIcon(Talviza.currentGraphics);
                        ScreenOverlay.drawCamIcon(Talviza.currentGraphics);
                        AnimationOverlay.draw(Talviza.currentGraphics);
                        SpriteObject.drawFade(game.roomGraphics);
                        DebugOverlay.draw(roomGraphics);
                    }
                }
            }
            // roomBuffer must be a BufferedImage. The 320x208 buffer is stretched to 320 * scale
            // by 208 * scale at the centered offset.
            BufferedImage roomBuffer = (BufferedImage) game.roomBuffer;
            graphics.drawImage(roomBuffer, x, y, x + 320 * Talviza.scale, y + 208 * Talviza.scale, 0, 0, 320, 208, null);
            return;
        }
        // While mapShown, the map is painted on the alternate buffer and drawn over the last room
        // image.
        MapView.paintMap(Talviza.sprites[0], game.altGraphics);
        graphics.drawImage(game.roomBuffer, x, y, x + 320 * Talviza.scale, y + 208 * Talviza.scale, 0, 0, 320, 208, null);
        graphics.drawImage(game.altBuffer, x, y, x + 320 * Talviza.scale, y + 208 * Talviza.scale, 0, 0, 320, 208, null);
    }

    public static void handleWindowState(WindowEvent windowEvent) {
        int n = windowEvent.getNewState();
        n &= 0x1;
        if (!(n == 1)) {
            final int newState = windowEvent.getNewState();
        }
    }

    @Override
    public final void keyTyped(KeyEvent keyEvent) {
    }

    @Override
    public final void keyPressed(KeyEvent keyEvent) {
        KeyInput.onKeyPressed(keyEvent);
    }

    @Override
    public final void keyReleased(KeyEvent keyEvent) {
        KeyInput.onKeyReleased(keyEvent);
    }

    @Override
    public final synchronized void focusGained(FocusEvent focusEvent) {
        // Focus gained calls resume and focus lost calls wake. Both handlers synchronize on the
        // window.
        this.game.resume();
    }

    @Override
    public final synchronized void focusLost(FocusEvent focusEvent) {
        this.game.wake();
    }

    private int toGameX(MouseEvent mouseEvent) {
        // Example: a width of 1000 at scale 3 gives an offset of 20, so a mouse x of 320 maps to
        // (320 - 20) / 3 = 100. Integer division truncates toward zero, so points just left of the
        // image also map to 0.
        return (mouseEvent.getX() - (this.width - 320 * Talviza.scale) / 2) / Talviza.scale;
    }

    /**
     * Calculates the vertical coordinate within the game window.
     *
     * <p>This method subtracts vertical offsets based on window decorations and
     * centering adjustments, returning the vertical position relative to the scaled
     * game window. If the window is not in full-screen mode, it subtracts an
     * additional fixed offset.</p>
     *
     * @param mouseEvent The mouse event triggering this calculation.
     * @return The vertical coordinate of the mouse event relative to the game window.
     */
    private int toGameY(MouseEvent mouseEvent) {
        int y = mouseEvent.getY();
        int offsetY = (this.height - 208 * Talviza.scale) / 2;
        if (!this.fullScreen) {
            // Outside full-screen a fixed 30 pixels is taken off the frame coordinate before
            // centering. Example: scale 2, height 480, y 100 gives (100 - 30 - 32) / 2 = 19.
            y -= 30;
        }
        return (y - offsetY) / Talviza.scale;
    }

    @Override
    public final void mouseDragged(MouseEvent mouseEvent) {
    }

    /**
     * Handles mouse movement events within the game window, adjusting the cursor.
     *
     * <p>The physical mouse coordinates are converted to game-relative coordinates.
     * Without classic controls, the directional cursor for the
     * region under the mouse is shown; otherwise the default cursor is used.</p>
     *
     * @param mouseEvent The mouse event containing physical screen coordinates.
     */
    @Override
    public final void mouseMoved(MouseEvent mouseEvent) {
        int gameX = toGameX(mouseEvent);
        int gameY = toGameY(mouseEvent);
        if (!Talviza.classicControls) {
            // quadrantOf must return 0 to 3, since it indexes the cursor array.
            Talviza.frame.setCursor(Talviza.quadrantOf(gameX, gameY));
            return;
        }
        Talviza.frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public final void mouseEntered(MouseEvent mouseEvent) {
    }

    @Override
    public final void mouseExited(MouseEvent mouseEvent) {
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
        // The two checks are independent: a right press passes true and a left press passes false.
        if (SwingUtilities.isRightMouseButton(mouseEvent)) {
            this.game.setTargetDirection(this.toGameX(mouseEvent), this.toGameY(mouseEvent), true);
        }
        if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
            this.game.setTargetDirection(this.toGameX(mouseEvent), this.toGameY(mouseEvent), false);
        }
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
        // Runs on the release of any button, without checking which one.
        Talviza.triggerAction();
    }

    @Override
    public final void mouseClicked(MouseEvent mouseEvent) {
    }

    /**
     * Toggles the window between fullscreen and windowed mode.
     * Handles undecorated, resizable, and fullscreen window states as appropriate.
     */
    public final void toggleFullScreen() {
        // setUndecorated throws IllegalComponentStateException on a displayable frame, so the
        // window is disposed before its decoration changes.
        this.dispose();
        if (this.fullScreen) {
            this.screenDevice.setFullScreenWindow(null);
            this.setUndecorated(false);
            this.setResizable(true);
            this.setVisible(true);
            // The size is set after the window is shown again. The window is not packed here: its
            // content pane has no preferred size, so pack would shrink it below 320x208.
            Talviza.setFullSize();
            this.setSize(Talviza.screenWidth, Talviza.screenHeight);
        } else {
            // Without full-screen support the window keeps its decorations and is only repacked.
            this.undecorated = this.screenDevice.isFullScreenSupported();
            this.setUndecorated(this.undecorated);
            this.setResizable(!this.undecorated);
            if (this.undecorated) {
                this.screenDevice.setFullScreenWindow(this);
                this.validate();
                this.setVisible(true);
            } else {
                this.screenDevice.setFullScreenWindow(null);
                this.pack();
                this.setVisible(true);
            }
        }
        // The flag flips in both branches, so fullScreen can be true for a decorated window.
        // toGameY then stops subtracting its 30-pixel offset.
        this.fullScreen = !this.fullScreen;
        this.requestFocus();
    }
}
