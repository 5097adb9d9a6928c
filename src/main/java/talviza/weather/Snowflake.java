package talviza.weather;

/**
 * One snowflake. floor is the y at which it respawns at the top, and frame holds the sprite column.
 */
final class Snowflake {
    final SnowEffect owner;
    float posX;
    float posY;
    float swayAmplitude;
    float fallSpeed;
    float driftSpeed;
    float alpha;
    int floor;
    int frame;

    public Snowflake(SnowEffect parent, int posX, int posY, float driftSpeed, float fallSpeed, float swayAmplitude, float alpha, int floor, int frame) {
        this.owner = parent;
        this.posX = posX;
        this.posY = posY;
        this.fallSpeed = fallSpeed;
        this.driftSpeed = driftSpeed;
        this.swayAmplitude = swayAmplitude;
        this.alpha = alpha;
        // floor is the respawn y and frame the sprite column;
        // WeatherEffects.draw reads them that way.
        this.floor = floor;
        this.frame = frame;
    }
}
