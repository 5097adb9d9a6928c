/*
 * Runs sprite 7's scripted scenes as a per-tick state machine chosen by StageTimer.step, with the
 * sub-state kept in the current actor's speedX. Adding 128 to speedX makes later ticks hold while
 * dialogue plays, then strip the flag and resume the same sub-state. The step 0, 2 and 4 scenes
 * gather the group, greet sprite 0 and lead it through a door. They steer sprite 0 through
 * MonkAiController and end with a screen wipe, CloisterScene.start or trigger flags. Other steps
 * and stages only set startY or follow a waypoint route.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.HudRenderer;
import talviza.Dialogue;
import talviza.GameState;
import talviza.SlotTable;
import talviza.ScreenWipeEffect;
import talviza.SpriteObject;
import talviza.StageTimer;
import talviza.TriggerFlags;
import talviza.audio.MusicManager;
import talviza.audio.SoundBank;

/**
 * Script routine for sprite 7, dispatched on {@link StageTimer#step}.
 */
public final class ScriptSceneHandler extends RoutineBase {

	// Path data for sprite 7, four values per entry.
	private static int pathData[] = new int[] {
		2, 141,  69,  2,
		0,  35,  70,  2,
		2,  61,  92, 15,
		0, 187,  19,  2,
		3, 143, 207,  0,
		0,  47, 106, 15,
		0,  29,  44, 15,
		1,  79,  69, 15,
		2,  65, 106, 15,
		0,  69, 162,  4,
		0, 166, 165,  0,
		2,  94,  88,  0,
		1, 200,  56,  2,
		0,  85, 189,  0,
		2, 191, 121,  2
	};

	// Waypoint pairs followed during step 2.
	private static int stepTwoRoute[] = new int[] { 5, 100, 6, 50, 8, 100, 7, 50 };
	// Waypoint pairs followed during step 4.
	private static int stepFourRoute[] = new int[] { 9, 100, 10, 100, 11, 50, 12, 50 };

	/**
	 * Configures sprite 7's initial state:
	 *   position zero, path data, height 4, hidden.
	 */
	public static void resetSprite7() {
		Talviza.sprites[7].posX = 0;
		Talviza.sprites[7].posY = 0;
		Talviza.sprites[7].posZ = 0;
		Talviza.sprites[7].doorMask = 139263;
		Talviza.sprites[7].dead = false;
		Talviza.sprites[7].height = 4;
		Talviza.sprites[7].pathPoints = pathData;
		Talviza.sprites[7].selected = false;
	}

	public static void update(Talviza g) {
		if (isOnDetour()) {
			return;
		}

		// A sub-state of 128 or more waits for the current dialogue to end.
		if (!Talviza.currentActor.selected) {
			Talviza.mayPlanRoute = false;
			return;
		} else if (Talviza.currentActor.speedX >= 128) {
			if (Dialogue.speaking) {
				Talviza.currentActor.startY = 1000;
				return;
			}
			Talviza.currentActor.speedX &= 127;
		}

		switch (StageTimer.step) {
			case 0:
				switch (Talviza.currentActor.speedX) {
					default:
						// The default branch covers sub-state 0 and values above 3, and only 0
						// acts. In stage 5 with the stage timer paused, it unpauses it and moves
						// to sub-state 1; at 0 the actor always gets startY 3.
						if (Talviza.currentActor.speedX != 0) {
							break;
						} else if (StageTimer.stage == 5 && StageTimer.paused) {
							Talviza.currentActor.speedX = 1;
							StageTimer.paused = false;
						}
						{
						Talviza.currentActor.startY = 3;
						return;
					}
					case 1:
						// startY doubles as a one-shot marker. The first tick sets it to 1000 and
						// starts the call; later ticks wait for the actor to arrive and the phrase
						// to end.
						if (Talviza.currentActor.startY != 1000) {
							Talviza.currentActor.startY = 1000;
							SpriteObject.setActorState(Talviza.sprites[7], 169, 36, 2, 1);
							startTalk(Dialogue.callPhrase);
							MonkAiController.setScriptMode(0);
							MonkAiController.setTarget(Talviza.currentActor);
							SoundBank.playVoice(SoundBank.SOUND_CALL);
							Talviza.music.fadeOut(0.01);
							break;
						} else if (!atTarget() || Dialogue.speaking) {
							break;
						}
						++Talviza.currentActor.speedX;
						break;
					case 2:
						// Switch the music, wipe the screen and place the group of sprites.
						Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
						ScreenWipeEffect.start();
						Talviza.clearRoute();
						Talviza.clearRoute(10);
						Talviza.clearRoute(12);
						Talviza.sprites[10].selected = false;
						Talviza.sprites[12].selected = false;
						SpriteObject.setActorState(Talviza.sprites[10], 191, 183, 0, 2);
						SpriteObject.setActorState(Talviza.sprites[12], 191, 181, 0, 2);
						SpriteObject.setActorState(Talviza.sprites[0], 184, 185, 0, 0);
						SpriteObject.setActorState(Talviza.sprites[7], 184, 183, 0, 0);
						SpriteObject.setActorState(Talviza.sprites[3], 184, 181, 0, 0);
						SpriteObject.setActorState(Talviza.sprites[1], 179, 184, 0, 0);
						SpriteObject.setActorState(Talviza.sprites[15], 191, 179, 0, 2);
						startTalk(Dialogue.gatherPhrase);
						Talviza.currentActor.startY = 1012;
						++Talviza.currentActor.speedX;
						break;
					case 3:
						Talviza.clearRoute(3);
						if (!Dialogue.speaking) {
							// Once the gather phrase ends, the stage timer is paused, the
							// sub-state returns to 0, and sprite 0 goes back to input steering.
							StageTimer.paused = true;
							Talviza.currentActor.speedX = 0;
							resetSprite(12);
							AbbotAi.reset();
							MonkAiController.clearTarget();
						}
						break;
					}
				break;

			// Steps 1, 3, 5 and 6 only set startY each tick, to 0, 1, 0 and 3.
			case 1:
				Talviza.currentActor.startY = 0;
				return;

			case 2:
				switch (StageTimer.stage) {
					default:
						// The default branch covers every stage but 6. Only stage 5, before
						// flagSlot27 is set, runs the greeting; every other case follows
						// stepTwoRoute.
						if (StageTimer.stage == 5 && !TriggerFlags.isSet(TriggerFlags.flagSlot27)) {
							switch (Talviza.currentActor.speedX) {
								default:
									return;
								case 0:
									Talviza.currentActor.startY = 13;
									// The greeting starts only when the actor is at its target,
									// sprite 0 has x below 96 and y above 176, no dialogue is
									// playing, and sprite 3's startY is not 1000.
									if (atTarget() && Talviza.sprites[0].posX < 96 && Talviza.sprites[0].posY > 176 && !Dialogue.speaking && Talviza.sprites[3].startY != 1000) {
										// forceState(14) keeps sprite 0 in state 14 until
										// clearTarget in sub-state 1.
										MonkAiController.forceState(14);
										Dialogue.say(Dialogue.greetPhrase);
										++Talviza.currentActor.speedX;
										Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
									}
									return;
								case 1:
									if (!Dialogue.speaking) {
										ScreenWipeEffect.start();
										resetSprite(8);
										CloisterScene.start();
										MonkAiController.clearTarget();
										Talviza.currentActor.speedX = 0;
										TriggerFlags.setFlag(TriggerFlags.flagSlot27);
										Talviza.music.playForState();
									}
									return;
							}
						}

						followWaypoints(stepTwoRoute);
						return;
					case 6:
						// In stage 6 the sprite is reset once its resumeGoal is 4.
						if (Talviza.currentActor.resumeGoal == 4) {
							resetSprite(7);
						}
						Talviza.currentActor.startY = 4;
						return;
				}

			case 3:
				Talviza.currentActor.startY = 1;
				return;

			case 4:
				// The escort scene runs only in stage 5, before flagSlot29 is set and while the
				// subject is not done; otherwise the sprite follows stepFourRoute.
				if (StageTimer.stage != 5 || TriggerFlags.isSet(TriggerFlags.flagSlot29) || SceneDirector.isSubjectDone()) {
					followWaypoints(stepFourRoute);
					return;
				}

				if (!Talviza.instance.isPlayerNear()) {
					// Wait up to 20 ticks, then announce once and hold until the dialogue ends.
					if (Talviza.currentActor.delay < 20) {
						++Talviza.currentActor.delay;
						Talviza.clearRoute();
						Talviza.mayPlanRoute = false;
						return;
					}

					// The check for speedX below 128 makes the phrase play once. Adding 128 then
					// sends later ticks through the dialogue wait: sub-state 2 becomes 130 and
					// returns to 2 when speech ends.
					if (Talviza.currentActor.speedX < 128) {
						Talviza.clearRoute();
						Dialogue.sayNow(Dialogue.lostPhrase);
						HudRenderer.drawHealthBar(2);
						Talviza.currentActor.speedX += 128;
						Talviza.mayPlanRoute = false;
					}
					return;
				} else {
					// Being near the player restarts the 20-tick count.
					Talviza.currentActor.delay = 0;
					switch (Talviza.currentActor.speedX) {
						case 0:
							if (!SceneDirector.isSubjectDone()) {
								Talviza.currentActor.startY = 1000;
								Dialogue.say(Dialogue.approachPhrase);
								++Talviza.currentActor.speedX;
							}
							return;
						case 1:
							if (Dialogue.speaking) {
								return;
							}

							++Talviza.currentActor.speedX;
							break;
						case 2:
							Talviza.currentActor.startY = 14;
							if (atTarget()) {
								MonkAiController.forceState(12);
								Dialogue.say(Dialogue.doorPhrase);
								SlotTable.setSlotPosition(8, 189, 119, 6);
								// -257 is ~256, so this clears bit 256 of sprite 0's wantedObjects; the
								// next sub-state sets it again.
								Talviza.sprites[0].wantedObjects &= -257;
								++Talviza.currentActor.speedX;
							}
							return;
						case 3:
							// Restore sprite 0, place the sprites and hand over to the cloister scene.
							if (!Dialogue.speaking) {
								GameState.setAlertSetting(0);
								MonkAiController.clearTarget();
								Talviza.sprites[0].wantedObjects |= 256;
								SpriteObject.setActorState(Talviza.sprites[0], 171, 122, 2, 2);
								SpriteObject.setActorState(Talviza.sprites[1], 171, 120, 2, 2);
								SpriteObject.setActorState(Talviza.sprites[7], 171, 118, 2, 2);
								CloisterScene.start();
								resetSprite(12);
								resetSprite(10);
								resetSprite(8);
								ScreenWipeEffect.start();
								TriggerFlags.setFlag(TriggerFlags.flagSlot29);
								// Sub-state 0 with flagSlot29 set means later step-4 ticks follow
								// stepFourRoute.
								StageTimer.timer = 200;
								Talviza.currentActor.speedX = 0;
								return;
							}

							return;
					}

					return;
				}

			case 5:
				Talviza.currentActor.startY = 0;
				return;

			case 6:
				Talviza.currentActor.startY = 3;
				return;
		}
	}

	/**
	 * Selecting sprite 7 lets update get past its early return; the sprite is placed at (137,
	 * 207).
	 */
	public static void enableSprite7() {
		Talviza.sprites[7].selected = true;
		SpriteObject.setActorState(Talviza.sprites[7], 137, 207, 0, 1);
	}
}
