package talviza.audio.clip;

import javax.sound.sampled.Clip;

/**
 * A sound effect or voice held in memory. Without a sound output or a file it plays nothing.
 */
public final class SoundClip {
  private final Clip clip;

  /** clip null makes a silent clip. */
  SoundClip(Clip clip) {
    this.clip = clip;
  }

  /** Sets the volume, a linear factor from 0 to 1, and plays the clip from the start. */
  public synchronized void play(double volume) {
    if (clip != null) {
      clip.stop();
      clip.setFramePosition(0);
      ClipLoader.setGain(clip, volume);
      clip.start();
    }
  }

  /** Stops the clip if it is playing. */
  public synchronized void stop() {
    if (clip != null) {
      clip.stop();
    }
  }

  synchronized void close() {
    stop();
    if (clip != null) {
      clip.close();
    }
  }
}
