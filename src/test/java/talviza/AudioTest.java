package talviza;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Set;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import talviza.audio.SoundBank;
import talviza.audio.clip.AudioClip;
import talviza.audio.clip.ClipLoader;

/**
 * The sound as the game drives it. The build runs this class on the null sound device of
 * src/test/resources/asound-null.conf, and its "no-device" test again with ALSA pointed at nothing.
 */
class AudioTest {
    /** Loads the bank as loadAssets does and the music as the intro does; sets the flag that lets music follow the hour. */
    private static void load() throws Exception {
        GameHarness.start(1);
        Talviza.music.load();
        TriggerFlags.reset();
        TriggerFlags.setFlag(TriggerFlags.flagSlot01);
    }

    /** Runs start and returns the one thread it set streaming the file. */
    private static Thread startsStreaming(Runnable start, String file) throws InterruptedException {
        Set<Thread> before = GameHarness.streams();
        start.run();
        // A file that decodes to nothing ends its thread well within this.
        Thread.sleep(500);
        Set<Thread> started = GameHarness.streams();
        started.removeAll(before);
        assertEquals(1, started.size(), "threads started: " + started);
        Thread thread = started.iterator().next();
        assertEquals("Audio " + file, thread.getName());
        return thread;
    }

    private static Thread playAt(int step, String track) throws InterruptedException {
        StageTimer.step = step;
        return startsStreaming(Talviza.music::playForState, "/res/sound/bgm/" + track + ".ogg");
    }

    @Test
    void musicFollowsTheHourAndAnEffectPlaysAndStops() throws Exception {
        load();
        try {
            Thread night = playAt(0, "night1");
            Thread day = playAt(2, "day1");
            night.join(5000);
            assertFalse(night.isAlive(), "the night track still plays");
            assertTrue(day.isAlive());

            Set<Clip> started = GameHarness.playAndStopAnEffect();
            assertEquals(1, started.size(), "effects started");
            assertFalse(started.iterator().next().isRunning());
        } finally {
            Talviza.music.stop();
        }
    }

    /** The decoder drops the Ogg pages it holds when its input ends: a file under about 6 KB whole. */
    @Test
    void aShortFilePlays() throws Exception {
        ClipLoader.init();
        AudioClip clip = ClipLoader.loadClip("/short.ogg");
        try {
            startsStreaming(() -> clip.setLooping(true), "/short.ogg");
        } finally {
            clip.close();
        }
    }

    @Tag("no-device")
    @Test
    void withoutADeviceTheSameCallsRunSilently() throws Exception {
        assertEquals(0, AudioSystem.getMixerInfo().length, "no device");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            load();
            StageTimer.step = 0;
            Talviza.music.playForState();
            StageTimer.step = 2;
            Talviza.music.playForState();
            SoundBank.playSound(SoundBank.SOUND_STEP_1);
            SoundBank.stopSound(SoundBank.SOUND_STEP_1);
            Talviza.music.stop();
        } finally {
            System.setErr(err);
        }
        // loadAssets and SoundBank catch what goes wrong and print it.
        assertEquals("No sound output found, audio is silent." + System.lineSeparator(), printed.toString());
        assertTrue(Talviza.assetsReady);
    }
}
