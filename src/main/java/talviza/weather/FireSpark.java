/*
 * One rising spark's position, speeds, sway amplitude, opacity and sprite column;
 * WeatherEffects.reset creates it, and WeatherEffects.draw moves it each frame and respawns it
 * using the owner's random source.
 */
package talviza.weather;

final class FireSpark {
    final FireEffect owner;
    float posX;
    float posY;
    float swayAmplitude;
    float riseSpeed;
    float driftSpeed;
    float alpha;
    int frame;

    public FireSpark(FireEffect parent, int posX, int posY, float driftSpeed, float riseSpeed, float swayAmplitude, float alpha, int startY, int frame) {
        this.owner = parent;
        this.posX = posX;
        this.posY = posY;
        this.riseSpeed = riseSpeed;
        this.driftSpeed = driftSpeed;
        this.swayAmplitude = swayAmplitude;
        this.alpha = alpha;
        this.frame = frame;
    }
}
