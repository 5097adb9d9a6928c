package talviza.scene;

import talviza.Talviza;
import talviza.ActorDataTables;
import talviza.StageTimer;

/**
 * Script routine for sprite 16: during steps 1 to 4 it follows a route,
 * pausing at intervals.
 */
public final class SpriteTickHandler extends RoutineBase {

	// Path data for sprite 16, four values per entry.
	private static int pathData[] = new int[] {
		3, 171, 191, 0,
		0, 126, 178, 0,
		2, 116, 178, 0,
		3, 118, 183, 0,
		1, 122, 181, 0
	};

	// Waypoint pairs followed while moving.
	private static int route[] = new int[] { 1, 50, 2, 50, 3, 50, 4, 50 };

	/**
	 * Configures sprite 16's initial state:
	 *   visible, at (122, 181), path data, coins=16, sprite16Frames.
	 */
	public static void resetSprite16() {
		Talviza.sprites[16].posX = 122;
		Talviza.sprites[16].posY = 181;
		Talviza.sprites[16].posZ = 0;
		Talviza.sprites[16].doorMask = 0;
		Talviza.sprites[16].dead = false;
		Talviza.sprites[16].height = 0;
		Talviza.sprites[16].frameTable = ActorDataTables.sprite16Frames;
		Talviza.sprites[16].pathPoints = pathData;
		Talviza.sprites[16].selected = true;
		// Initial pause mask; tickSprite16 later replaces it with 8, 16, 32 or 64.
		Talviza.sprites[16].coins = 16;
	}

	public static void update(Talviza g) {
		if (!Talviza.currentActor.selected) {
			Talviza.mayPlanRoute = false;
			return;
		}

		switch (StageTimer.step) {
			default:
				return;

			case 0:
				Talviza.currentActor.startY = 0;
				return;

			case 1:
			case 2:
				tickSprite16();
				return;

			case 3:
				tickSprite16();
				return;

			case 4:
				tickSprite16();
				return;

			case 5:
			case 6:
				Talviza.currentActor.startY = 0;
				return;
		}
	}

	// ─────────────────────────────────────────────────────────────
	//  Movement tick
	// ─────────────────────────────────────────────────────────────

	private static void tickSprite16() {
		// This branch does not return, so the adjacency check and the pause test below still run
		// in the same tick.
		if (Talviza.currentActor.ammo > 4) {
			Talviza.currentActor.resumeGoal = Talviza.currentActor.startY;
			Talviza.currentActor.delay = 0;
			followWaypoints(route);
		}

		if (Talviza.instance.isPlayerAdjacent()) {
			Talviza.currentActor.delay = 0;
			followWaypoints(route);
			return;
		}

		// Pause whenever the counter masked by coins is 0, then pick a new random mask.
		if (((++Talviza.currentActor.speedX) & Talviza.currentActor.coins) == 0) {
			Talviza.mayPlanRoute = false;
			Talviza.clearRoute();
			// frameCount % 4 + 3 is 3 to 6 for a non-negative frameCount, so the mask is one bit
			// of 8, 16, 32 or 64. The sprite then holds for a run of counter values and moves for
			// the next run; with 16 it holds for 0 to 15 and moves for 16 to 31.
			Talviza.currentActor.coins = 1 << (Talviza.frameCount % 4 + 3);
		} else {
			followWaypoints(route);
		}
	}
}
