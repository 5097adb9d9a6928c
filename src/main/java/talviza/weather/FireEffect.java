/*
 * Holds the sprite, random source and up to 80 spark slots for the rising-spark layer that
 * WeatherEffects fills and animates.
 */
package talviza.weather;

import talviza.ResourceLoader;

import java.awt.Image;
import java.util.Random;

public final class FireEffect {

    Image image;
    int frame;
    int count;
    float scale;
    FireSpark[] sparks;
    Random random = new Random();

    public FireEffect() {
        this.image = ResourceLoader.loadImage("fuego.png");
        this.sparks = new FireSpark[80];
    }
}
