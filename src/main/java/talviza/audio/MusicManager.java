package talviza.audio;

import talviza.StageTimer;
import talviza.TriggerFlags;
import talviza.audio.clip.AudioClip;
import talviza.audio.clip.ClipLoader;

/** Music playback manager. */
public final class MusicManager {
  /**
   * Must stay declared before the constants. Static fields initialise in text order, so the
   * constants take indexes 0 to 9 and trackCount ends at 10.
   */
  private static int trackCount = 0;

  public static final int TRACK_TINNIBULUM = trackCount++;
  public static final int TRACK_INCIDENTAL = trackCount++;
  private static int TRACK_NIGHT = trackCount++;
  public static final int TRACK_DAY = trackCount++;
  public static final int TRACK_DAY2 = trackCount++;
  private static int TRACK_CHURCH = trackCount++;
  public static final int TRACK_PERGAMINO_INTRO = trackCount++;
  public static final int TRACK_PERGAMINO_FINAL = trackCount++;
  public static final int TRACK_ORIGINAL = trackCount++;
  public static final int TRACK_PIANOLA = trackCount++;

  /**
   * Indexed by the TRACK_ constant values, as is trackVolumes. Both need exactly trackCount
   * entries in the same order, or load and play go out of bounds.
   */
  private static String[] trackNames = { "bgm/tinnibulum", "bgm/incidental", "bgm/night1", "bgm/day1", "bgm/day2",
      "bgm/church", "bgm/pergamino_intro", "bgm/pergamino_final", "bgm/original", "bgm/pianola" };

  private static double[] trackVolumes = { 0.6, 1.0, 1.0, 0.5, 0.5, 0.8, 1.0, 1.0, 1.0, 1.0 };

  private int currentTrack;
  private AudioClip[] tracks;
  private boolean fading;
  private double fadeStep;

  /** Loads all music tracks. */
  public final void load() {
    currentTrack = 0;
    tracks = new AudioClip[trackCount];
    fading = false;
    for (int i = 0; i < trackCount; i++) {
      tracks[i] = ClipLoader.loadTrack("/res/sound/" + trackNames[i] + ".ogg", true);
    }

  }

  /** Plays the track for the current stage step, or stops music when the flag is unset. */
  public final void playForState() {
    if (!TriggerFlags.isSet(TriggerFlags.flagSlot01)) {
      stop();
      return;
    }
    // A step not listed below plays track 0.
    int track = 0;
    switch (StageTimer.step) {
      case 0:
        track = TRACK_NIGHT;
        break;
      case 1:
        track = TRACK_CHURCH;
        break;
      case 2:
        track = TRACK_DAY;
        break;
      case 3:
        track = TRACK_CHURCH;
        break;
      case 4:
        track = TRACK_DAY2;
        break;
      case 5:
        track = TRACK_CHURCH;
        break;
      case 6:
        track = TRACK_NIGHT;
        break;
      default:
        break;
    }
    play(track);
  }

  /** Stops playback and resets the music state. */
  public final void stop() {
    for (int i = 0; i < trackCount; i++) {
      if (tracks[i] != null) {
        tracks[i].halt();
      }
    }
    currentTrack = 0;
    fading = false;
  }

  /** Plays a music track by index, using the default volume. */
  public final void play(int track) {
    playTrack(track, trackVolumes[track]);
  }

  /** Plays a music track by index with volume control. */
  private void playTrack(int track, double volume) {
    // Any play call cancels a running fade. This holds even when it returns early because the same
    // track is already playing.
    fading = false;
    if (tracks[currentTrack].isPlaying()) {
      if (currentTrack == track) {
        return;
      }
    }
    if (tracks[currentTrack] != null) {
      stopCurrent();
    }
    // The index is recorded even with music disabled, so resumeCurrent picks it up later.
    currentTrack = track;
    if (!SoundBank.musicEnabled) {
      return;
    }

    tracks[currentTrack].setLooping(true);
    tracks[currentTrack].setVolume(volume);
  }

  /** Stops the currently playing music. */
  public final void stopCurrent() {
    if (tracks[currentTrack] != null) {
      tracks[currentTrack].halt();
      currentTrack = 0;
    }
  }

  /** Halts the current music track without resetting the track index. */
  public final void pauseCurrent() {
    // tracks is null before load. currentTrack is kept so resumeCurrent restarts the same track.
    if (tracks != null) {
      tracks[currentTrack].halt();
    }
  }

  /** Resumes the current music track. */
  public final void resumeCurrent() {
    // Uses the track's default volume, not any faded level.
    play(currentTrack);
  }

  /** Starts a music track with fade-in effect. */
  public final void fadeIn(int track, double volume) {
    // Starts silent and rises 0.02 per updateFade call. Track 0 (cap 0.6) reaches its level after
    // 30 calls.
    playTrack(track, 0.0);
    fading = true;
    fadeStep = 0.02;
  }

  /** Begins fading out the current music track. */
  public final void fadeOut(double rate) {
    fading = true;
    // rate is expected positive. For example, 0.05 from 0.5 reaches silence in 10 calls. The clip
    // is left at volume 0, not halted.
    fadeStep = -rate;
  }

  /** Updates the fade-in/fade-out volume for the current track. */
  public final void updateFade() {

    if (fading) {
      if (tracks == null) {
        return;
      }
      if (tracks[currentTrack] == null) {
        return;
      }
      // Clamped to the range 0 to the track's own volume. Hitting either bound ends the fade.
      double volume = tracks[currentTrack].getVolume() + fadeStep;
      if (volume < 0) {
        volume = 0;
        fading = false;
      }
      if (volume > trackVolumes[currentTrack]) {
        volume = trackVolumes[currentTrack];
        fading = false;
      }
      tracks[currentTrack].setVolume(volume);
    }
  }
}
