/*
 * Holds the snowflake sprite sheet, up to 100 flake slots with their active count, the intensity
 * and a random source. WeatherEffects.reset fills them from the level table, and
 * WeatherEffects.draw animates them.
 */
package talviza.weather;

import talviza.ResourceLoader;

import java.awt.Image;
import java.util.Random;

public final class SnowEffect {

    Image image;
    static final int[] levels;
    int frame;
    int count;
    float intensity;
    Snowflake[] flakes;
    Random random = new Random();

    static {
        int[] arr = new int[49];
        arr[4] = 25;
        arr[5] = 100;
        arr[6] = 40;
        arr[13] = 80;
        arr[14] = 100;
        arr[15] = 80;
        arr[16] = 60;
        arr[17] = 60;
        arr[18] = 60;
        arr[19] = 80;
        arr[20] = 100;
        arr[21] = 50;
        arr[35] = 48;
        arr[36] = 100;
        arr[37] = 100;
        arr[38] = 100;
        arr[39] = 80;
        arr[40] = 80;
        levels = arr;
    }

    public SnowEffect() {
        this.image = ResourceLoader.loadImage("nieve.png");
        // count never exceeds these 100 slots, since the table's largest value, 100, yields
        // (int)(1.0 * 100).
        this.flakes = new Snowflake[100];
    }
}
