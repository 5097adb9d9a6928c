/*
 * One falling rain drop's position, speeds and opacity, plus floor: the y past which
 * RainEffect.draw moves it back above the top edge at a random x.
 */
package talviza.weather;

final class RainDrop {
    final RainEffect owner;
    float posX;
    float posY;
    float fallSpeed;
    float driftSpeed;
    float alpha;
    int floor;

    public RainDrop(RainEffect parent, int posX, int posY, float driftSpeed, float fallSpeed, float alpha, int floor) {
        this.owner = parent;
        this.posX = posX;
        this.posY = posY;
        this.fallSpeed = fallSpeed;
        this.driftSpeed = driftSpeed;
        this.alpha = alpha;
        this.floor = floor;
    }
}
