package talviza.scene;

import talviza.Talviza;
import talviza.ActorDataTables;
import talviza.KeyInput;
import talviza.Dialogue;
import talviza.SlotTable;
import talviza.MainMenu;
import talviza.SpriteObject;
import talviza.StageTimer;
import talviza.TargetSelector;
import talviza.TriggerFlags;

/**
 * Routine for sprite 0.
 *
 * Steers the sprite from the {@link KeyInput} flags, handles falling and the
 * alert zone, and lets other routines take it over through
 * {@link #setScriptMode(int)}, {@link #forceState(int)} and
 * {@link #setTarget(SpriteObject)}.
 */
public final class MonkAiController extends RoutineBase {

	// ---- state fields exposed to other routines ----------------------------
	/** While true, {@link #tick()} stops before steering. */
	public static boolean paused = false;
	/** When true, {@link #tick()} steers the sprite every frame. */
	public static boolean autoMove = false;
	/** Scroll offset added per movement frame. */
	public static int moveStep;
	/**
	 * Side-step state: the high nibble is the side (0x10 or 0x20) and the low nibble is the phase
	 * 0 to 2; 0 means idle.
	 */
	private static int sideStep = 0;
	/** State applied while coins is 5; set by {@link #forceState(int)}. */
	public static int forcedState;
	/**
	 * Ranges from 0 to 101. It rises by 1 per armed tick and falls by 2 per disarmed tick.
	 */
	private static int alertTimer = 0;
	/** Frames left during which steering runs regardless of mode. */
	private static int cooldown = 0;

	// Path data for sprite 0, four values per entry.
	private static int[] pathData = new int[] {
		3, 167, 161,  0,
		3,  83, 189,  0,
		2,  87, 185,  0,
		2, 169,  23,  2,
		1,  38,  84,  2,
		1,  72,  70,  2,
		1,  71,  38, 15,
		1,  75,  42, 15,
		1,  79,  69, 15,
		0,  98,  42,  0,
		0,  69, 161,  4,
		0, 100, 187,  0,
		1, 191, 125,  2,
		1, 120,  73,  4,
		2,  87, 189,  0,
		3,  20, 103, 24,
		1,  30,  52, 24,
		1,  56, 105,  2,
		2,  20,  34, 24,
		0, 131,  71,  2
	};

	/** When true, turning uses the signed step instead of a single step. */
	public static boolean reverseTurn = false;
	/** Cleared after the first steering tick, which also clears the held keys. */
	public static boolean firstRun = true;

	/**
	 * Configures sprite 0's initial state at (137, 203) with data row one
	 * and input steering enabled.
	 */
	public static void reset() {
		Talviza.sprites[0].objects = 4;
		Talviza.sprites[0].wantedObjects = 0xFD36;
		Talviza.sprites[0].doorMask = 138280;
		Talviza.sprites[0].posX = 137;
		Talviza.sprites[0].posY = 203;
		Talviza.sprites[0].posZ = 0;
		Talviza.sprites[0].speedX = 0;
		Talviza.sprites[0].height = 0;
		Talviza.sprites[0].mode = 1;
		Talviza.sprites[0].pathPoints = pathData;
		moveStep = 2;
		Talviza.sprites[0].frameTable = ActorDataTables.playerFrames;
		paused = false;
		autoMove = true;
		sideStep = 0;
		alertTimer = 0;
		alertSounded = false;
	}

	/**
	 * Per-frame tick. Sets the height of sprites 0 and 1, then:
	 *   - handles falling.
	 *   - updates the alert timer.
	 *   - unless paused, steers the sprite or runs the script mode
	 *     chosen by coins.
	 */
	public static void tick() {
		// During steps 0 and 6, sprites 0 and 1 get height 18 except on floor index 2; otherwise
		// they get 0.
		int height = 0;
		if (StageTimer.step == 6 || StageTimer.step == 0) {
			int floor = Talviza.floorIndex(Talviza.floorOf(Talviza.currentActor.posZ));
			if (floor != 2) {
				height = 18;
			}
		}
		Talviza.sprites[0].height = height;
		Talviza.sprites[1].height = height;

		// The dark countdown counts down once started, unless a safe state resets it.
		if (!Talviza.inGame) {
			if (StageTimer.darkCountdown > 0) {
				if (Talviza.roomChanged) {
					StageTimer.darkCountdown = 0;
				} else if (--StageTimer.darkCountdown == 1) {
					Talviza.inGame = true;
					Dialogue.sayNow(Dialogue.neverGetOutPhrase);
				}
			} else if (Talviza.currentActor.posZ < 24 || Talviza.roomChanged) {
				StageTimer.lampLit = false;
				StageTimer.darkCountdown = 0;
			} else {
				Talviza.currentActor.startY = 1000;
				if (!SlotTable.hasObjects(1, 128)) {
					Dialogue.sayNow(Dialogue.findLampPhrase);
					// The fall phrase follows 511 ticks later, when the countdown reaches 1,
					// unless roomChanged clears it first.
					StageTimer.darkCountdown = 512;
				} else {
					StageTimer.lampLit = true;
				}
			}
		}

		// Alert zone: high up and below x 96.
		int alertArmed = 0;
		if (Talviza.currentActor.posZ > 22 && Talviza.currentActor.posX < 96) {
			alertArmed = 1;
		}
		if (alertArmed == 0 || SlotTable.hasObjects(0, 0x20000)) {
			if (alertTimer > 0) {
				alertTimer -= 2;
				if (alertTimer <= 0) {
					alertTimer = 0;
					if (alertSounded) {
						Dialogue.say(Dialogue.alertEndPhrase);
						alertSounded = false;
					}
				}
			}
		} else {
			// Capping at 101 lets the timer pass 100 only once per climb, so the alert phrase and
			// flagSlot17 fire once. From 101 it takes 51 disarmed ticks to reach 0.
			if (alertTimer <= 100) {
				++alertTimer;
			}
			if (alertTimer == 100) {
				Dialogue.say(Dialogue.alertPhrase);
				alertSounded = true;
				TriggerFlags.setFlag(TriggerFlags.flagSlot17);
			}
		}

		// Falling and the alert run even while paused; only steering and the script modes stop.
		if (paused) {
			return;
		}

		// While ammo stays above 20 the sprite is steered, and after it drops steering continues
		// for 4 more ticks.
		if (Talviza.sprites[0].ammo > 20) {
			cooldown = 5;
		}
		if (cooldown > 0) {
			cooldown--;
			steerStep();
			return;
		}
		if (autoMove) {
			cooldown = 0;
			steerStep();
			return;
		}
		switch (Talviza.currentActor.coins) {
			default:
				break;
			case 0:
				Talviza.mayPlanRoute = false;
				// Mode 0 holds the frame. Once both sprites are at their targets, x is compared
				// before y, using the numbers the keys map to below: 2 for smaller x, 0 for larger
				// x, 1 for smaller y, 3 for larger y. Equal positions leave mode unchanged.
				if (target != null && atTarget() && spriteAtTarget(target.status)) {
					// Face the target.
					if (target.posX < Talviza.currentActor.posX) {
						Talviza.currentActor.mode = 2;
					} else if (target.posX > Talviza.currentActor.posX) {
						Talviza.currentActor.mode = 0;
					} else if (target.posY < Talviza.currentActor.posY) {
						Talviza.currentActor.mode = 1;
					} else if (target.posY > Talviza.currentActor.posY) {
						Talviza.currentActor.mode = 3;
					}
					Talviza.applyPlanned();
				}
				break;
			case 5:
				// Reapplied every tick, so startY stays at the forced state while mode 5 is
				// active.
				Talviza.currentActor.startY = forcedState;
				break;
		}
	}

	/**
	 * Per-frame step: when the sprite is at rest (speedX==0) read the
	 * input flags and turn or move; otherwise advance the current move.
	 */
	private static void steerStep() {
		if (Talviza.currentActor.speedX == 0) {
			// Nothing to do while the target selector holds a target.
			if (TargetSelector.currentTarget != 0) {
				return;
			}

			if (sideStep != 0) {
				advanceSideStep();
				return;
			}

			// Classic controls: left/right turn, up moves.
			if (Talviza.classicControls) {
				// Each turn clears its held flag, so one press turns once.
				if (KeyInput.leftHeld) {
					if (!alertSounded) {
						Talviza.turn(1);
					} else {
						Talviza.turn(-1);
					}
					KeyInput.leftHeld = false;
				} else if (KeyInput.rightHeld) {
					if (!alertSounded) {
						Talviza.turn(-1);
					} else {
						Talviza.turn(1);
					}
					KeyInput.rightHeld = false;
				} else if (KeyInput.upPressed) {
					tryRoute();
				}
				return;
			}

			int wantedDir = -1;
			if (KeyInput.leftHeld) {
				wantedDir = 2;
			} else if (KeyInput.upPressed) {
				wantedDir = 1;
			} else if (KeyInput.downPressed) {
				wantedDir = 3;
			} else if (KeyInput.rightHeld) {
				wantedDir = 0;
			} else if (KeyInput.wPressed) {
				tryRoute();
			} else {
				lastMoveDir = -1;
			}

			if (wantedDir != -1) {
				// Facing relative to the view, 0 to 3. During the alert it is flipped by 2, so the
				// keys act reversed.
				int curDir = (Talviza.currentActor.mode - Talviza.viewRotation) & 0x3;
				if (alertSounded) {
					curDir = (curDir + 0x2) & 0x3;
				}

				// A key equal to lastMoveDir moves without turning, even if the view has since
				// changed the relative facing.
				if (wantedDir != curDir && wantedDir != lastMoveDir) {
					// Turn towards the wanted direction.
					int turnStep = ((curDir - wantedDir) & 0x3) - 0x2;
					if (reverseTurn) {
						if (turnStep == 0) {
							turnStep = 2;
						}
						Talviza.turn(turnStep);
					} else {
						if (turnStep > 0) {
							Talviza.turn(1);
						} else {
							Talviza.turn(-1);
						}
					}
				} else {
					// && binds tighter than ||, so this moves when neither space nor reverseTurn
					// is set, or whenever w is held.
					if ((!KeyInput.spacePressed && !reverseTurn || KeyInput.wPressed) && tryRoute()) {
						lastMoveDir = wantedDir;
					}
				}
			}

			// On the first tick, clear the held keys.
			if (firstRun) {
				KeyInput.downPressed = false;
				KeyInput.upPressed = false;
				KeyInput.rightHeld = false;
				KeyInput.leftHeld = false;
				reverseTurn = false;
				firstRun = false;
			}
		} else if (Talviza.currentActor.speedX != 1) {
			Talviza.currentActor.speedX--;
			// With a step of 2, the tick at 19 shifts posX by one instead of scrolling the view.
			if (Talviza.currentActor.speedX == 19 && moveStep == 2) {
				--Talviza.currentActor.posX;
				Talviza.applyPlanned();
			} else {
				if (Talviza.currentActor.speedX == 1) {
					Talviza.views[0].moving = false;
				} else {
					Talviza.views[0].offset += moveStep;
					Talviza.views[0].dirty = true;
					Talviza.redraw = true;
				}
			}
		}
	}

	/**
	 * Tries to move. When blocked, queues a side-step around the obstacle
	 * in {@code sideStep} if the neighbouring cells allow it.
	 */
	private static boolean tryRoute() {
		boolean moved = tryMove();
		// Only a blocked move with the extras option on, and with neighbour heights 1 and 2 below 16, can
		// start a side-step.
		if (!moved && MainMenu.extrasEnabled && Talviza.neighborHeights[1] < 16 && Talviza.neighborHeights[2] < 16) {
			if (canStep(0) && canStep(1) && canStep(4) && canStep(8)) {
				sideStep = 0x20;
			}
			// This side is checked second, so when both sides are open the 0x10 side wins.
			if (canStep(2) && canStep(3) && canStep(7) && canStep(15)) {
				sideStep = 0x10;
			}
		}
		return moved;
	}

	/** True when the height entry {@code idx} plus one lies within {@code 0..2}. */
	private static boolean canStep(int idx) {
		// Accepts heights -1, 0 and 1 only.
		int v = Talviza.neighborHeights[idx] + 1;
		if (v < 0) {
			return false;
		}
		if (v > 2) {
			return false;
		}
		return true;
	}

	/** Drives a single step of the side-step sequence: turn, move, turn back. */
	private static void advanceSideStep() {
		// Bail entirely when no key for this iteration is held.
		if ((Talviza.classicControls && KeyInput.upPressed)
				|| (!Talviza.classicControls && (KeyInput.upPressed || KeyInput.downPressed
					|| KeyInput.rightHeld || KeyInput.leftHeld || KeyInput.wPressed))) {
			// Continue
		} else {
			// Releasing the keys ends the sequence at once; after phase 0 the sprite stays turned.
			sideStep = 0;
			return;
		}
		int side = sideStep & 0xF0;
		int phase = sideStep & 0xF;
		sideStep++;
		switch (phase) {
			default:
				return;
			case 0:
				if (side == 0x10) {
					Talviza.turn(-1);
				} else {
					Talviza.turn(1);
				}
				return;
			case 1:
				boolean moved = tryMove();
				if (!moved) {
					// A failed move recurses straight into phase 2 and turns back in the same
					// tick.
					advanceSideStep();
				}
				return;
			case 2:
				if (side == 0x10) {
					Talviza.turn(1);
				} else {
					Talviza.turn(-1);
				}
				sideStep = 0;
				return;
		}
	}

	/** Runs one move and reports whether the position changed. */
	private static boolean tryMove() {
		int startX = Talviza.currentActor.posX;
		int startY = Talviza.currentActor.posY;
		Talviza.canMoveTo();
		Talviza.moveStep();
		boolean moved = true;
		// Only x and y are compared; a change in posZ alone counts as not moved.
		if (Talviza.currentActor.posX == startX && Talviza.currentActor.posY == startY) {
			moved = false;
		}
		return moved;
	}

	private static SpriteObject target;

	/** Set while the alert is active; also reverses turning. */
	public static boolean alertSounded = false;
	/** Direction of the last successful move; -1 when no direction key is held. */
	public static int lastMoveDir;

	/**
	 * Returns to input steering and drops the target.
	 */
	public static void clearTarget() {
		autoMove = true;
		target = null;
	}

	/**
	 * Leaves input steering and sets sprite 0's coins, which choose the
	 * script mode run by {@link #tick()}.
	 */
	public static void setScriptMode(int mode) {
		// Counter 0 is reset only when leaving input steering, not when changing between script
		// modes.
		if (autoMove) {
			Talviza.clearRoute(0);
		}
		autoMove = false;
		Talviza.sprites[0].coins = mode;
	}

	/** Assigns the sprite that sprite 0 turns to face. */
	public static void setTarget(SpriteObject newTarget) {
		target = newTarget;
	}

	/**
	 * Forces a state and switches to script mode {@code 5}, which keeps
	 * applying it.
	 */
	public static void forceState(int state) {
		forcedState = state;
		Talviza.sprites[0].startY = state;
		setScriptMode(5);
	}

	/**
	 * True when sprite 0 is below x 96 and y 112, outside the cell block
	 * at (48, 96).
	 */
	public static boolean isInOpenArea() {
		// The excluded block is x 48 to 63 and y 96 to 111.
		if (Talviza.sprites[0].posX < 96 && Talviza.sprites[0].posY < 112
			&& !((Talviza.sprites[0].posX & 0xF0) == 48 && (Talviza.sprites[0].posY & 0xF0) == 96)) {
			return true;
		}
		return false;
	}
}
