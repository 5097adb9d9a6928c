/*
 * Starts play through GameHarness.startPlaying, then checks that Talviza.focus is the first sprite
 * and ParchmentText.soundToPlay is -1.
 */
package talviza;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void introAndParchmentLeadToTheFirstFrameOfPlay() throws Exception {
        GameHarness.startPlaying();
        assertSame(Talviza.sprites[0], Talviza.focus);
        assertEquals(-1, ParchmentText.soundToPlay);
    }
}
