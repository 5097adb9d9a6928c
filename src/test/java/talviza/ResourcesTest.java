package talviza;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.lang.reflect.Method;
import javax.sound.sampled.AudioInputStream;
import org.junit.jupiter.api.Test;
import talviza.audio.AmbientSound;
import talviza.audio.MusicManager;
import talviza.audio.SoundBank;
import talviza.audio.clip.ClipLoader;

/**
 * Finds every resource the code names, read by the loaders the code reads it with: ResourceLoader
 * returns null for a missing file (an image also prints its trace), and an image that does not
 * decode comes back -1 wide.
 */
class ResourcesTest {
    @Test
    void everyLanguageLoadsItsAssetsAndIntro() throws Exception {
        for (int language = 0; language < Talviza.languageCodes.length; language++) {
            String dir = Talviza.languageCodes[language] + "/";
            Talviza.assetsReady = false;
            GameHarness.start(language);
            assertTrue(Talviza.assetsReady, dir + ": loadAssets stopped");
            image(dir + "marcador.png");
            page(dir + "pergamino1");
            page(dir + "pergamino2");
            // The intro's first frame loads its slides and the three window images.
            GameHarness.frames(1);
            Image[] slides = (Image[]) GameHarness.field(IntroScreen.class, "introImages");
            for (int i = 0; i < slides.length; i++) {
                readable(dir + "intro slide " + i, slides[i]);
            }
            for (String name : new String[] {"fogImage", "moonImage", "windowImage"}) {
                readable(dir + "intro " + name, (Image) GameHarness.field(IntroScreen.class, name));
            }
        }
    }

    @Test
    void everySharedImageAndDataFileIsReadable() throws Exception {
        for (String name : new String[] {"cursor.png", "icon.png", "icon2.png", "luz.png", "lampara.png", "sombra.png",
                "numRoman.png", "pergamino.png", "pergamino2.png", "pergamino_mapa.png", "mapas.png", "marco2.png",
                "luzVela.png", "sleep.png", "cam.png", "lluvia.png", "nieve.png", "fuego.png", "niebla.png", "pistas.png"}) {
            image(name);
        }
        // createCustomCursor throws at start-up unless the hotspot (8, 8) lies inside the cursor.
        Image cursor = ResourceLoader.loadImage("cursor.png");
        assertTrue(cursor.getWidth(null) > 8 && cursor.getHeight(null) > 8, "cursor.png smaller than 9x9");
        for (String name : (String[]) GameHarness.field(AnimationOverlay.class, "animNames")) {
            image("anim/" + name + ".gif");
        }
        for (String name : (String[]) GameHarness.field(MapLoadScreen.class, "mapFiles")) {
            image(name);
        }
        // The palette tint loader fails on a PNG without a palette.
        for (String name : new String[] {"sprites.png", "tiles.png", "fuente.png"}) {
            readable(name + " (tinted)", SpriteObject.loadImage(name));
        }
        for (String name : new String[] {"mapa/habitaciones.bin", "mapa/alturas.bin", "mapa/salidas.bin", "letras"}) {
            byte[] data = ResourceLoader.readResource(name);
            assertTrue(data != null && data.length > 0, name + " missing or empty");
        }
    }

    @Test
    void everySoundTheTablesNameDecodes() throws Exception {
        Method decode = ClipLoader.class.getDeclaredMethod("decode", String.class);
        decode.setAccessible(true);
        for (Object[] table : new Object[][] {(Object[]) GameHarness.field(MusicManager.class, "trackNames"),
                (Object[]) GameHarness.field(AmbientSound.class, "AMBIENT_NAMES"), (Object[]) GameHarness.field(SoundBank.class, "SOUND_FILES")}) {
            for (Object name : table) {
                if (name != null) {
                    String path = "/res/sound/" + name + ".ogg";
                    try (AudioInputStream in = (AudioInputStream) decode.invoke(null, path)) {
                        assertNotNull(in.readAllBytes(), path);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        fail(path + ": " + e.getCause());
                    }
                }
            }
        }
    }

    private static void image(String name) {
        readable(name, ResourceLoader.loadImage(name));
    }

    private static void readable(String name, Image image) {
        assertNotNull(image, name + " missing");
        assertTrue(image.getWidth(null) > 0 && image.getHeight(null) > 0, name + " does not decode");
    }

    /** ParchmentText reads a page until the end byte 0x1A; without it the reader runs off the array. */
    private static void page(String name) {
        byte[] data = ResourceLoader.readResource(name);
        assertNotNull(data, name + " missing");
        assertTrue(new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(26) >= 0, name + " has no end byte 0x1A");
    }
}
