package talviza.audio.clip;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Audio front end: probes the sound output and loads the Ogg Vorbis music, ambient and effect
 * clips. The Vorbis decoder is the Java Sound provider on the class path.
 */
public final class ClipLoader {
  /** False when there is no sound output. The loaders then hand back clips that play nothing. */
  private static boolean available;

  private static final List<AudioClip> audioClips = new ArrayList<AudioClip>();
  private static final List<SoundClip> soundClips = new ArrayList<SoundClip>();

  private ClipLoader() {
  }

  /** Checks for a sound output. Never throws; without one every clip stays silent. */
  public static void init() {
    try {
      AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
      available = AudioSystem.isLineSupported(new DataLine.Info(Clip.class, format))
          && AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, format));
    } catch (Exception | LinkageError e) {
      available = false;
    }
    if (!available) {
      System.err.println("No sound output found, audio is silent.");
    }
  }

  /**
   * Loads a music track. A streamed track is decoded while it plays, otherwise it is decoded into
   * memory here.
   */
  public static AudioClip loadTrack(String path, boolean streamed) {
    AudioClip clip = null;
    if (available) {
      try {
        if (streamed) {
          if (ClipLoader.class.getResource(path) == null) {
            throw new FileNotFoundException(path);
          }
          clip = new AudioClip(path, null, null);
        } else {
          try (AudioInputStream in = decode(path)) {
            clip = new AudioClip(path, in.readAllBytes(), in.getFormat());
          }
        }
      } catch (Exception e) {
        System.err.println("Cannot load " + path + ": " + e);
      }
    }
    if (clip == null) {
      clip = new AudioClip(null, null, null);
    }
    synchronized (audioClips) {
      audioClips.add(clip);
    }
    return clip;
  }

  /** Loads an ambient loop. It is streamed like the music. */
  public static AudioClip loadClip(String path) {
    return loadTrack(path, true);
  }

  /** Loads a sound effect or voice into memory. */
  public static SoundClip loadEffect(String path) {
    Clip line = null;
    if (available) {
      try {
        try (AudioInputStream in = decode(path)) {
          byte[] data = in.readAllBytes();
          line = AudioSystem.getClip();
          line.open(in.getFormat(), data, 0, data.length);
        }
      } catch (Exception e) {
        System.err.println("Cannot load " + path + ": " + e);
        if (line != null) {
          line.close();
          line = null;
        }
      }
    }
    SoundClip clip = new SoundClip(line);
    synchronized (soundClips) {
      soundClips.add(clip);
    }
    return clip;
  }

  /** Stops and closes every clip. Never throws. */
  public static void shutdown() {
    List<AudioClip> tracks;
    synchronized (audioClips) {
      tracks = new ArrayList<AudioClip>(audioClips);
    }
    for (AudioClip clip : tracks) {
      try {
        clip.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    List<SoundClip> effects;
    synchronized (soundClips) {
      effects = new ArrayList<SoundClip>(soundClips);
      soundClips.clear();
    }
    for (SoundClip clip : effects) {
      try {
        clip.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Opens a classpath Ogg Vorbis file as 16-bit signed little-endian PCM. */
  static AudioInputStream decode(String path) throws IOException, UnsupportedAudioFileException {
    InputStream file = ClipLoader.class.getResourceAsStream(path);
    if (file == null) {
      throw new FileNotFoundException(path);
    }
    AudioInputStream ogg = AudioSystem.getAudioInputStream(new BufferedInputStream(new PaddedInput(file)));
    AudioFormat format = ogg.getFormat();
    AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, format.getSampleRate(), 16,
        format.getChannels(), format.getChannels() * 2, format.getSampleRate(), false);
    return AudioSystem.getAudioInputStream(pcm, ogg);
  }

  /**
   * A file followed by zero bytes, one per read, at most as many as the file has. The decoder ends
   * the song as soon as its input ends and drops the Ogg pages it has read but not yet decoded: a
   * whole short file, or the end of a longer one. Each read after the end lets it take one more
   * page, up to the last, where it stops reading.
   */
  private static final class PaddedInput extends FilterInputStream {
    private long padding;

    PaddedInput(InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = super.read(b, off, len);
      if (n != -1) {
        padding += n;
        return n;
      }
      if (padding == 0) {
        return -1;
      }
      padding--;
      b[off] = 0;
      return 1;
    }
  }

  /** Forgets a closed clip. */
  static void closed(AudioClip clip) {
    synchronized (audioClips) {
      audioClips.remove(clip);
    }
  }

  /** Sets a line's master gain from a linear volume, 0 being the quietest the line allows. */
  static void setGain(Line line, double volume) {
    if (!line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
      return;
    }
    FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
    float db = gain.getMinimum();
    if (volume > 0) {
      db = (float) Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), 20 * Math.log10(volume)));
    }
    gain.setValue(db);
  }
}
