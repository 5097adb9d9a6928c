package talviza.audio;

import talviza.audio.clip.ClipLoader;
import talviza.audio.clip.SoundClip;

/** Sound bank for sound effects and voice clips. */
public class SoundBank {
  /**
   * Byte counter. The highest index used is 59, which fits in a byte.
   */
  private static byte soundSlotCounter = 0;

  // Sound effect slots (SOUND_NOISE_1 is also the SCRIPTORIUM_NOISE)
  public static final byte SOUND_STEP_1 = ++soundSlotCounter;
  public static final byte SOUND_STEP_2 = ++soundSlotCounter;
  public static final byte SOUND_SLOT_3 = ++soundSlotCounter;
  /**
   * SOUND_NOISE_1 is 5, so it and the slots after it map to indexes 5 to 20 of SOUND_FILES.
   */
  public static final byte SOUND_NOISE_1 = soundSlotCounter += 2;
  public static final byte SOUND_NOISE_2 = ++soundSlotCounter;
  public static final byte SOUND_TRIANGLE = ++soundSlotCounter;
  public static final byte SOUND_BELLS = ++soundSlotCounter;
  public static final byte SOUND_PAGE = ++soundSlotCounter;
  public static final byte SOUND_QUILL = ++soundSlotCounter;
  public static final byte SOUND_DOOR_OPEN = ++soundSlotCounter;
  public static final byte SOUND_DOOR_CLOSE = ++soundSlotCounter;
  public static final byte SOUND_DOOR_OPEN_2 = ++soundSlotCounter;
  public static final byte SOUND_DOOR_CLOSE_2 = ++soundSlotCounter;
  public static final byte SOUND_DOOR_OPEN_3 = ++soundSlotCounter;
  public static final byte SOUND_DOOR_CLOSE_3 = ++soundSlotCounter;
  public static final byte SOUND_DRAG_1 = ++soundSlotCounter;
  public static final byte SOUND_DRAG_2 = ++soundSlotCounter;
  public static final byte SOUND_GATE = ++soundSlotCounter;
  public static final byte SOUND_CALL = ++soundSlotCounter;
  /** The noise of the night-3 scriptorium event (DailyRoutine), file ruido1. */
  public static final byte SCRIPTORIUM_NOISE = SOUND_NOISE_1;

  // Voice slots (3 voice clips per character)
  public static final byte VOICE_START = ++soundSlotCounter;
  /**
   * VOICE_START is 21, and its three files are at 21 to 23. Each character then takes three
   * consecutive indexes: VOICE_ADSO 24, VOICE_ABAD 27, up to VOICE_MALAQUIAS 57, whose files end
   * at 59.
   */
  public static final byte VOICE_ADSO = soundSlotCounter += 3;
  public static final byte VOICE_ABAD = soundSlotCounter += 3;
  public static final byte VOICE_UBERTINO = soundSlotCounter += 3;
  public static final byte VOICE_SALVATORE = soundSlotCounter += 3;
  public static final byte VOICE_SEVERINO = soundSlotCounter += 3;
  public static final byte VOICE_JORGE = soundSlotCounter += 3;
  public static final byte VOICE_BERENGARIO = soundSlotCounter += 3;
  public static final byte VOICE_REMIGIO = soundSlotCounter += 3;
  public static final byte VOICE_BERNARDO = soundSlotCounter += 3;
  public static final byte VOICE_CHICA = soundSlotCounter += 3;
  public static final byte VOICE_NICOLA = soundSlotCounter += 3;
  public static final byte VOICE_MALAQUIAS = soundSlotCounter += 3;

  /**
   * One volume per effect index 0 to 20. Indexes from VOICE_START on use defaultVolume, so no
   * voice entries are needed here.
   */
  private static final double[] SOUND_VOLUMES = { 0.0, 0.5, 0.5, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 0.5, 0.2, 0.3, 0.3, 1.0, 1.0,
      1.0, 1.0, 0.5, 0.5, 1.0, 1.0 };

  private static double defaultVolume = 0.6;

  // Sound file names by index (null entries are unused)
  private static final String[] SOUND_FILES = { null, "paso1", "paso2", null, null, "ruido1", "ruido2", "triangulo",
      "campanas", "pagina", "pluma", "puerta_a", "puerta_c", "puerta_a2", "puerta_c2", "puerta_a3", "puerta_c3",
      "arrastrar1", "arrastrar2", "porton", "llamar", "voces/vozguillermo", "voces/vozguillermo2", "voces/vozguillermo3",
      "voces/vozadso", "voces/vozadso2", "voces/vozadso3", "voces/vozabad", "voces/vozabad2", "voces/vozabad3",
      "voces/vozubertino", "voces/vozubertino2", "voces/vozubertino3", "voces/vozsalvatore", "voces/vozsalvatore2",
      "voces/vozsalvatore3", "voces/vozseverino", "voces/vozseverino2", "voces/vozseverino3", "voces/vozjorge",
      "voces/vozjorge2", "voces/vozjorge3", "voces/vozberengario", "voces/vozberengario2", "voces/vozberengario3",
      "voces/vozremigio", "voces/vozremigio2", "voces/vozremigio3", "voces/vozbernardo", "voces/vozbernardo2",
      "voces/vozbernardo3", "voces/vozchica", "voces/vozchica2", "voces/vozchica3", "voces/voznicola", "voces/voznicola2",
      "voces/voznicola3", "voces/vozmalaquias", "voces/vozmalaquias2", "voces/vozmalaquias3",
  };

  private static SoundClip[] clips;
  public static boolean soundsEnabled;
  public static boolean musicEnabled;
  public static boolean voicesEnabled;

  public static int soundMode;

  /** Initializes the sound bank. */
  public static void init() {
    // soundsEnabled gates every play and stop call. The other two flags are read separately.
    voicesEnabled = true;
    musicEnabled = true;
    soundsEnabled = true;
    soundMode = 0;
    ClipLoader.init();
  }

  /** Loads all sound effects into memory. */
  public static void loadAll() {
    String basePath = "/res/sound/";
    // 60 entries, matching SOUND_FILES and the last voice index 59.
    clips = new SoundClip[60];
    try {
      for (int i = 0; i < 60; i++) {
        // Caught per file, so one failing load leaves its slot null and loading continues.
        try {
          if (SOUND_FILES[i] != null) {
            clips[i] = ClipLoader.loadEffect(basePath + SOUND_FILES[i] + ".ogg");
          }
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Plays a sound effect by slot index. */
  public static void playSound(int index) {
    if (!soundsEnabled) {
      return;
    }
    try {
      // Index 0 and negatives are ignored. Indexes past 59, or a slot left null by loadAll,
      // throw here and are only printed.
      if (index <= 0) {
        return;
      }
      if (SOUND_FILES[index] == null) {
        return;
      }
      playClip(index);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void playClip(int index) {
    // Voices play only when voicesEnabled is set; the other sounds always play, each at its own
    // volume.
    if (index < VOICE_START) {
      clips[index].play(SOUND_VOLUMES[index]);
    } else {
      if (voicesEnabled) {
        clips[index].play(defaultVolume);
      }
    }
  }

  /** Plays a voice clip by slot index. */
  public static void playVoice(int index) {
    if (!soundsEnabled) {
      return;
    }
    try {
      if (index <= 0) {
        return;
      }
      if (SOUND_FILES[index] == null) {
        return;
      }
      playClip(index);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Stops a sound effect by slot index. */
  public static void stopSound(int index) {
    if (!soundsEnabled) {
      return;
    }
    try {
      if (index <= 0) {
        return;
      }
      if (SOUND_FILES[index] == null) {
        return;
      }
      clips[index].stop();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
