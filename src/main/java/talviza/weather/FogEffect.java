/*
 * Holds the fog image, its width, a frame counter and the current opacity; WeatherEffects.reset
 * sets intensity from the static level table, and WeatherEffects.draw uses all of them to scroll
 * and pulse the image.
 */
package talviza.weather;

import talviza.ResourceLoader;

import java.awt.Image;

public final class FogEffect {

    /**
     * Percentages that reset reads at index (stage - 1) * 7 + step and divides by 100 to get
     * intensity.
     */
    static final int[] levels;
    Image image = ResourceLoader.loadImage("niebla.png");
    int frame;
    /**
     * This depends on image already being set by the line above, because field initialisers run in
     * declaration order.
     */
    int imageWidth = this.image.getWidth(null);
    float intensity;

    static {
        int[] arr = new int[49];
        arr[0] = 100;
        arr[1] = 70;
        arr[6] = 70;
        arr[7] = 100;
        arr[8] = 70;
        arr[13] = 70;
        arr[14] = 100;
        arr[15] = 70;
        arr[20] = 70;
        arr[21] = 100;
        arr[22] = 70;
        arr[27] = 70;
        arr[28] = 100;
        arr[29] = 70;
        arr[30] = 100;
        arr[31] = 56;
        arr[32] = 50;
        arr[33] = 50;
        arr[34] = 70;
        arr[35] = 100;
        arr[36] = 70;
        arr[41] = 70;
        arr[42] = 100;
        arr[43] = 70;
        arr[48] = 70;
        levels = arr;
    }
}
