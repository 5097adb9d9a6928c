/*
 * Keeps one looping ambient clip in step with the weather, the stage step and the tile code passed
 * in. update picks a slot and a volume on each call and swaps the clip only when the slot changes.
 * stopClip releases the clip and clears the slot, so the next update loads a clip again.
 */
package talviza.audio;

import talviza.StageTimer;
import talviza.GameState;
import talviza.audio.clip.AudioClip;
import talviza.audio.clip.ClipLoader;
import talviza.weather.WeatherEffects;

/** Ambient sound effects: rain, wind, etc. */
public final class AmbientSound {
  private static String[] AMBIENT_NAMES = { "lluvia", "viento", "cripta", "grillos", "pajaros", "biblioteca" };

  private int currentAmbient;
  private double volume;
  private AudioClip clip;

  public final void reset() {
    currentAmbient = 0;
  }

  /** Updates ambient sound based on weather, stage step and tile code. */
  public final void update(int code, WeatherEffects weather) {
    // With sounds off this returns before touching the clip, so a clip already playing keeps its
    // last volume.
    if (!SoundBank.soundsEnabled) {
      return;
    }

    int ambientIndex = 0;
    double ambientVolume = 0.6;

    // Weather-based ambient selection
    if (weather.rainLevel != 0) {
      ambientIndex = 1;
    } else if (weather.snowLevel != 0) {
      ambientIndex = 2;
    } else if ((StageTimer.step == 6)
        || StageTimer.step == 0) {
      ambientIndex = 4;
    } else {
      ambientIndex = 5;
    }

    // Tile-based ambient override
    if (!GameState.isBlockingType(code)) {
      ambientVolume = 0.3;
    }
    // The tile checks run in this order, so a later match wins. A wall tile overrides a hazard
    // tile and gives slot 6, which is biblioteca, at full volume.
    if (GameState.isHazardType(code)) {
      ambientIndex = 3;
      ambientVolume = 0.6;
    }
    if (GameState.isWallType(code)) {
      ambientIndex = 6;
      ambientVolume = 1;
    }

    if (ambientIndex != currentAmbient) {
      stopClip();
      if (ambientIndex != 0) {
        clip = ClipLoader.loadClip("/res/sound/" + AMBIENT_NAMES[ambientIndex - 1] + ".ogg");
        clip.setLooping(true);
        currentAmbient = ambientIndex;
        // Zeroing the volume makes the check below differ from the target, so the new clip gets
        // its volume on this same call.
        volume = 0.0;
      }
    }

    if (clip != null) {
      if (volume != ambientVolume) {
        volume = ambientVolume;
        clip.setVolume(ambientVolume);
      }
    }

  }

  /** Stops and releases the ambient audio clip. */
  public final void stopClip() {
    if (clip != null) {
      clip.halt();
      clip.close();
      clip = null;
      currentAmbient = 0;
    }
  }
}
