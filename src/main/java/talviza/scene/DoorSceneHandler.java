/*
 * Runs sprite 12's door scene as a per-tick state machine whose sub-state is the current actor's
 * speedX. In step 0 of stage 4, each sub-state waits for one condition and then advances by one: a
 * trigger flag, dialogue ending, sprite 1 arriving, or the animation running out. Along the way it
 * drives sprite 0 through MonkAiController. enableSprite12 selects the sprite with speedX 0, so
 * the scene starts at its first sub-state.
 */
package talviza.scene;

import talviza.Talviza;
import talviza.AnimationOverlay;
import talviza.Dialogue;
import talviza.ScreenWipeEffect;
import talviza.SpriteObject;
import talviza.StageTimer;
import talviza.TriggerFlags;
import talviza.audio.MusicManager;
import talviza.audio.SoundBank;

/**
 * Script routine for sprite 12. In step 0 of stage 4 it plays a door scene
 * once {@link TriggerFlags#flagSlot31} is set.
 */
public final class DoorSceneHandler extends RoutineBase {

	// Path data for sprite 12, four values per entry.
	private static int pathData[] = new int[] {
		2,  95,  75, 0,
		0, 191, 165, 0,
		2, 184, 184, 0
	};

	/** Configures sprite 12's initial state. */
	public static void resetSprite12() {
		Talviza.sprites[12].posX = 0;
		Talviza.sprites[12].posY = 0;
		Talviza.sprites[12].posZ = 0;
		Talviza.sprites[12].doorMask = 268288;
		Talviza.sprites[12].dead = false;
		Talviza.sprites[12].height = 15;
		Talviza.sprites[12].pathPoints = pathData;
		Talviza.sprites[12].selected = false;
	}

	public static void update(Talviza g) {
		if (!Talviza.currentActor.selected) {
			Talviza.mayPlanRoute = false;
			return;
		}

		switch (StageTimer.step) {
			case 0:
				// Outside stage 4 the sub-state is left as it is, and only startY is set to 2.
				if (StageTimer.stage != 4) {
					Talviza.currentActor.startY = 2;
					return;
				}

				switch (Talviza.currentActor.speedX) {
					default:
						return;
					case 0:
						Talviza.currentActor.startY = 0;
						// Sub-state 0 re-applies startY 0 every tick and moves on only once
						// flagSlot31 is set, so the scene can wait here for any length of time.
						if (TriggerFlags.isSet(TriggerFlags.flagSlot31)) {
							SoundBank.playVoice(SoundBank.SOUND_GATE);
							Talviza.music.play(MusicManager.TRACK_INCIDENTAL);
							MonkAiController.setScriptMode(0);
							Dialogue.say(Dialogue.openPhrase);
							SpriteObject.setActorState(Talviza.currentActor, 95, 75, 0, 2);
							++Talviza.currentActor.speedX;
						}
						return;
					case 1:
						if (Dialogue.speaking) {
							return;
						} else {
							FollowerController.finished = true;
							// Once the opening phrase ends, sprite 1 gets startY 1012 and sprite 0
							// is held in state 9. Script mode 5 keeps re-applying that state each
							// tick until clearTarget in sub-state 5 returns sprite 0 to input
							// steering.
							Talviza.sprites[1].startY = 1012;
							MonkAiController.forceState(9);
							++Talviza.currentActor.speedX;
							return;
						}
					case 2:
						if (!spriteAtTarget(1)) {
							return;
						}
						Talviza.music.fadeOut(0.01);
						Dialogue.say(Dialogue.closePhrase);
						++Talviza.currentActor.speedX;
						return;
					case 3:
						if (Dialogue.speaking) {
							return;
						}

						AnimationOverlay.loadAnimation(1, 160);
						++Talviza.currentActor.speedX;
						return;
					case 4:
						// Waits until the animation started in sub-state 3 has no ticks left.
						if (AnimationOverlay.getAnimTicks() > 0) {
							return;
						}

						AnimationOverlay.reset();
						++Talviza.currentActor.speedX;
						return;
					case 5:
						// Wipe the screen, release sprites 0 and 1 and restore the music.
						ScreenWipeEffect.start();
						SpriteObject.setActorState(Talviza.currentActor, 91, 70, 0, 0);
						Talviza.currentActor.startY = 1;
						MonkAiController.clearTarget();
						FollowerController.finished = false;
						Talviza.sprites[1].startY = 1000;
						Talviza.clearRoute(1);
						++Talviza.currentActor.speedX;
						Talviza.music.playForState();
						return;
					case 6:
						// Sub-state 6 waits for the actor to reach (91, 70), set in sub-state 5,
						// and never advances; resetSprite(12) ends the scene.
						if (!atTarget()) {
							return;
						}

						resetSprite(12);
						return;
				}

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				break;
		}
	}

	/** Places sprite 12 at (191, 165) and makes it visible. */
	public static void enableSprite12() {
		// speedX 0 makes update start the scene at its first sub-state.
		SpriteObject.setActorState(Talviza.sprites[12], 191, 165, 0, 2);
		Talviza.sprites[12].selected = true;
		Talviza.sprites[12].speedX = 0;
	}
}
