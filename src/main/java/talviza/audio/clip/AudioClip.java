package talviza.audio.clip;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A music track or ambient loop, played on its own thread into a SourceDataLine. setLooping(true)
 * starts it. Without a sound output or a file it plays nothing but keeps its volume, looping and
 * playing state.
 */
public final class AudioClip {
  private final String path;
  private final byte[] pcm;
  private final AudioFormat format;

  private volatile double volume = 1.0;
  private volatile boolean looping;
  private volatile boolean playing;
  private Thread player;
  private SourceDataLine line;

  /** path null makes a silent clip. pcm is the decoded file, or null to decode while playing. */
  AudioClip(String path, byte[] pcm, AudioFormat format) {
    this.path = path;
    this.pcm = pcm;
    this.format = format;
  }

  /**
   * Sets whether the clip repeats. Setting it while the clip is not playing starts it from the
   * beginning; clearing it lets the current pass be the last.
   */
  public synchronized void setLooping(boolean looping) {
    this.looping = looping;
    if (looping && !playing) {
      playing = true;
      if (path != null) {
        player = new Thread(this::run, "Audio " + path);
        player.setDaemon(true);
        player.start();
      }
    }
  }

  /** Sets the volume, a linear factor from 0 (silent) to 1. */
  public synchronized void setVolume(double volume) {
    this.volume = volume;
    if (line != null) {
      ClipLoader.setGain(line, volume);
    }
  }

  public double getVolume() {
    return volume;
  }

  /** True from the start until halt, or until the last pass ends when not looping. */
  public boolean isPlaying() {
    return playing;
  }

  /** Stops playing. setLooping(true) starts it again from the beginning. */
  public synchronized void halt() {
    playing = false;
    if (player != null) {
      player.interrupt();
      player = null;
    }
    if (line != null) {
      line.close();
      line = null;
    }
  }

  /** Stops playing and releases the clip. */
  public void close() {
    halt();
    ClipLoader.closed(this);
  }

  private AudioInputStream open() throws IOException, UnsupportedAudioFileException {
    if (pcm != null) {
      return new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize());
    }
    return ClipLoader.decode(path);
  }

  private void run() {
    Thread self = Thread.currentThread();
    SourceDataLine out = null;
    try {
      long written = 0;
      long started = 0;
      long pass;
      do {
        pass = 0;
        try (AudioInputStream in = open()) {
          AudioFormat pcmFormat = in.getFormat();
          if (out == null) {
            out = AudioSystem.getSourceDataLine(pcmFormat);
            out.open(pcmFormat);
            synchronized (this) {
              if (player != self) {
                return;
              }
              line = out;
              ClipLoader.setGain(out, volume);
            }
            out.start();
            started = System.nanoTime();
          }
          int frameSize = pcmFormat.getFrameSize();
          long bytesPerSecond = (long) (pcmFormat.getFrameRate() * frameSize);
          byte[] buffer = new byte[Math.max(frameSize, out.getBufferSize() / 4 / frameSize * frameSize)];
          int n;
          while (player == self && (n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            pass += n;
            written += n;
            // A line with no device behind it takes data at once, so keep to the play time.
            long ahead = (written - out.getBufferSize()) * 1000 / bytesPerSecond
                - (System.nanoTime() - started) / 1000000;
            if (ahead > 0) {
              Thread.sleep(ahead);
            }
          }
        }
        // A file that decodes to nothing stays a silent loop rather than reopening at once.
      } while (player == self && looping && pass > 0);
      if (player == self && !looping) {
        out.drain();
        synchronized (this) {
          if (player == self) {
            player = null;
            playing = false;
          }
        }
      }
    } catch (InterruptedException e) {
      // halted
    } catch (Exception e) {
      if (player == self) {
        e.printStackTrace();
      }
    } finally {
      if (out != null) {
        synchronized (this) {
          if (line == out) {
            line = null;
          }
        }
        out.close();
      }
    }
  }
}
