package talviza.weather;

/**
 * One snowflake. shape holds the respawn floor, and frame holds the sprite column.
 */
final class Snowflake {
    final SnowEffect owner;
    float posX;
    float posY;
    float swayAmplitude;
    float fallSpeed;
    float driftSpeed;
    float alpha;
    int shape;
    int frame;

    public Snowflake(SnowEffect parent, int posX, int posY, float driftSpeed, float fallSpeed, float swayAmplitude, float alpha, int floor, int shape) {
        this.owner = parent;
        this.posX = (float) posX;
        this.posY = (float) posY;
        this.fallSpeed = fallSpeed;
        this.driftSpeed = driftSpeed;
        this.swayAmplitude = swayAmplitude;
        this.alpha = alpha;
        // The floor argument goes into shape and the shape argument into frame.
        // WeatherEffects.draw reads them that way.
        this.shape = floor;
        this.frame = shape;
    }
}
