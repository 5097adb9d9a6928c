/*
 * Drives four weather layers over a 320 by 176 area: rain, snow, scrolling fog and rising sparks.
 * reset reads room and stage state and takes each layer's intensity from the level tables at
 * (stage - 1) * 7 + step. It also spawns fresh particles with random speeds. draw then advances
 * and paints the layers once per frame in the order rain, snow, fog, sparks, so later layers cover
 * earlier ones. Rain and snow need the room flag from reset, fog uses both that flag and
 * ActorState.isFrozen(), and sparks use only isFrozen().
 */
package talviza.weather;

import talviza.Talviza;
import talviza.ActorState;
import talviza.GameState;
import talviza.StageTimer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public final class WeatherEffects {

    public RainEffect rain = new RainEffect();
    private FogEffect fog = new FogEffect();
    private SnowEffect snow = new SnowEffect();
    private FireEffect fire = new FireEffect();
    public int rainLevel;
    public int snowLevel;

    /**
     * reset must run first: until then every intensity and count is zero, so no layer draws
     * anything.
     */
    public final void draw(Graphics gr) {
        this.rain.draw(gr, true);

        SnowEffect snowEffect = this.snow;
        if (snowEffect.intensity != 0.0F) {
            snowEffect.frame++;
            Graphics2D g2d = (Graphics2D) gr;
            g2d.setClip(0, 0, 320, 176);
            for (int i = 0; i < snowEffect.count; i++) {
                Snowflake flake = snowEffect.flakes[i];
                flake.posX += flake.driftSpeed;
                flake.posY += flake.fallSpeed;
                if (flake.posX > 320.0F) {
                    flake.posX = -4.0F;
                }
                // Here floor is the flake's respawn y from reset (88..175), so flakes usually
                // respawn before reaching the bottom edge. A respawned flake restarts just above
                // the top at a random column.
                if (flake.posY > 176.0F || flake.posY > flake.floor) {
                    flake.posY = -4.0F;
                    flake.posX = flake.owner.random.nextInt(320);
                }
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, flake.alpha));
                // Sway shifts x by amplitude times the sine of twice posY in degrees, one full
                // swing per 180 pixels of fall; e.g. amplitude 8 at posY 45 gives sin(90°) * 8 =
                // +8 pixels.
                float sway = (float) Math.sin(flake.posY * 2.0F * Math.PI / 180.0D) * flake.swayAmplitude;
                int x = (int) (flake.posX + sway);
                int y = (int) flake.posY;
                // The flake's 4x4 cell, within the play area.
                g2d.setClip(0, 0, 320, 176);
                // clipRect only narrows the current clip, so the full area is set again just
                // before it; otherwise each flake would also be cut to the previous flake's cell.
                g2d.clipRect(x, y, 4, 4);
                // the sprite sheet holds 4-pixel wide flakes side by side
                g2d.drawImage(snowEffect.image, x - 4 * flake.frame, y, null);
            }
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
        }

        FogEffect fogEffect = this.fog;
        if (fogEffect.intensity != 0.0F) {
            fogEffect.frame++;
            // selects the horizontal scroll direction
            boolean reversed = (Talviza.viewRotation / 2 ^ Talviza.viewRotation & 1) != 0;
            // The scroll moves one pixel every four frames and wraps at the image width; e.g.
            // frame 41 gives 41 >> 2 = 10.
            int offset = (fogEffect.frame >> 2) % fogEffect.imageWidth;
            Graphics2D g2d = (Graphics2D) gr;
            g2d.setColor(Color.BLUE);
            // Opacity pulses over a 360-frame period between intensity - 0.4 and intensity; e.g.
            // intensity 0.6 swings from 0.2 to 0.6. If the result is zero or less, fog is skipped
            // that frame.
            double alpha = fogEffect.intensity - 0.2F + Math.sin(fogEffect.frame * Math.PI / 180.0D) * 0.2F;
            if (alpha > 0.0D) {
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) alpha));
                g2d.setClip(0, 0, 320, 176);
                // Two copies one image width apart fill the gap the scroll opens: moving left, the
                // second copy follows at -offset + width; moving right, it leads at offset -
                // width.
                if (reversed) {
                    g2d.drawImage(fogEffect.image, -offset, 0, null);
                    g2d.drawImage(fogEffect.image, -offset + fogEffect.imageWidth, 0, null);
                } else {
                    g2d.drawImage(fogEffect.image, offset, 0, null);
                    g2d.drawImage(fogEffect.image, offset - fogEffect.imageWidth, 0, null);
                }
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
            }
        }

        FireEffect fireEffect = this.fire;
        if (ActorState.isFrozen()) {
            fireEffect.frame++;
            Graphics2D g2d = (Graphics2D) gr;
            for (int i = 0; i < fireEffect.count; i++) {
                FireSpark spark = fireEffect.sparks[i];
                spark.posX += spark.driftSpeed;
                // Sparks move up, and once above the top edge they restart at y 180, just below
                // the 176-pixel bottom, at a random column.
                spark.posY -= spark.riseSpeed;
                if (spark.posX > 320.0F) {
                    spark.posX = -4.0F;
                }
                if (spark.posY < 0.0F) {
                    spark.posY = 180.0F;
                    spark.posX = spark.owner.random.nextInt(320);
                }
                // full alpha one frame in eight, half alpha otherwise
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (fireEffect.frame + i) % 8 == 0 ? spark.alpha : spark.alpha / 2.0F));
                float sway = (float) Math.sin(spark.posY * 2.0F * Math.PI / 180.0D) * spark.swayAmplitude;
                int x = (int) (spark.posX + sway);
                int y = (int) spark.posY;
                // setClip replaces the previous spark's cell, then clipRect trims it to the 320 by
                // 176 area, which is the same region snow builds in the opposite order.
                g2d.setClip(x, y, 4, 4);
                g2d.clipRect(0, 0, 320, 176);
                g2d.drawImage(fireEffect.image, x - 4 * spark.frame, y, null);
            }
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
        }
    }

    /**
     * Rebuilds every layer for the current room and stage, and draw only animates what this
     * spawns. stepIndex must lie within 0..48, or the table reads throw
     * ArrayIndexOutOfBoundsException.
     */
    public final void reset() {
        boolean usePrecipitation = GameState.isBlockingType(Talviza.roomIndex);
        int stepIndex = (StageTimer.stage - 1) * 7 + StageTimer.step;
        RainEffect rainEffect = this.rain;
        if (usePrecipitation) {
            rainEffect.intensity = RainEffect.levels[stepIndex] / 100.0F;
            // e.g. table value 61 gives intensity 0.61 and (int) 30.5 = 30 drops.
            rainEffect.dropCount = (int) (rainEffect.intensity * 50.0F);
            // Each reset draws one drift speed and two fall speeds that all drops share: drift
            // 0..2, slow fall 8..12, fast fall 8..16 pixels per frame.
            float driftSpeed = 0.0F + rainEffect.random.nextFloat() * 2.0F;
            float slowFallSpeed = 8.0F + rainEffect.random.nextFloat() * 4.0F;
            float fastFallSpeed = 8.0F + rainEffect.random.nextFloat() * 8.0F;
            // selects the horizontal drift direction
            int reversed = Talviza.viewRotation / 2 ^ Talviza.viewRotation & 1;
            if (reversed != 0) {
                driftSpeed = -driftSpeed;
            }
            // fallSpeed switches to the fast value at dropCount / 2 and stays there, so with 30
            // drops, slots 0..14 fall slowly and 15..29 fall fast.
            float fallSpeed = slowFallSpeed;
            for (int i = 0; i < rainEffect.dropCount; i++) {
                // floor = 88 + (int)(r * 88) lies in 88..175, and the start y is drawn from 0 up
                // to just below it.
                int floor = 88 + (int) (rainEffect.random.nextFloat() * 176.0F / 2.0F);
                int posX = rainEffect.random.nextInt(320);
                int posY = rainEffect.random.nextInt(floor);
                float alpha = 0.2F + rainEffect.random.nextFloat() * 0.8F;
                if (i >= rainEffect.dropCount / 2) {
                    fallSpeed = fastFallSpeed;
                }
                rainEffect.drops[i] = new RainDrop(rainEffect, posX, posY, driftSpeed, fallSpeed, alpha, floor);
            }
        } else {
            rainEffect.intensity = 0.0F;
        }
        // The raw table value is kept even when the room flag forces intensity to zero.
        this.rainLevel = RainEffect.levels[stepIndex];

        FogEffect fogEffect = this.fog;
        // isFrozen() comes first: fog is fixed at 0.6 even where the room flag or the table would
        // give none.
        if (ActorState.isFrozen()) {
            fogEffect.intensity = 0.6F;
        } else {
            if (usePrecipitation) {
                fogEffect.intensity = FogEffect.levels[stepIndex] / 100.0F;
            } else {
                fogEffect.intensity = 0.0F;
            }
        }

        SnowEffect snowEffect = this.snow;
        if (usePrecipitation) {
            snowEffect.intensity = SnowEffect.levels[stepIndex] / 100.0F;
            snowEffect.count = (int) (snowEffect.intensity * 100.0F);
            for (int i = 0; i < snowEffect.count; i++) {
                int floor = 88 + (int) (snowEffect.random.nextFloat() * 176.0F / 2.0F);
                int posX = snowEffect.random.nextInt(320);
                int posY = snowEffect.random.nextInt(floor);
                // One random value sets both speeds, so flakes that fall faster also drift faster;
                // e.g. 0.4 gives fall 0.7 and drift 0.5 pixels per frame.
                float randomSpeed = snowEffect.random.nextFloat();
                float fallSpeed = 0.3F + randomSpeed;
                float driftSpeed = 0.3F + randomSpeed * 0.5F;
                float swayAmplitude = 0.5F + snowEffect.random.nextFloat() * 16.0F;
                float alpha = 0.5F + snowEffect.random.nextFloat() * 0.5F;
                // Slower flakes (fallSpeed under 0.8) get sprite column 1. The constructor stores
                // the last argument as frame.
                int frame = fallSpeed < 0.8F ? 1 : 0;
                // & binds tighter than ^, so this is (viewRotation / 2) ^ (viewRotation & 1);
                // rotations 0, 1, 2, 3 give 0, 1, 1, 0, so drift flips for 1 and 2.
                int reversed = Talviza.viewRotation / 2 ^ Talviza.viewRotation & 1;
                if (reversed != 0) {
                    driftSpeed = -driftSpeed;
                }
                snowEffect.flakes[i] = new Snowflake(snowEffect, posX, posY, driftSpeed, fallSpeed, swayAmplitude, alpha, floor, frame);
            }
        } else {
            snowEffect.intensity = 0.0F;
        }
        this.snowLevel = SnowEffect.levels[stepIndex];

        FireEffect fireEffect = this.fire;
        if (ActorState.isFrozen()) {
            // Scale is fixed at 1.0, so every reset fills all 80 spark slots.
            fireEffect.scale = 1.0F;
            fireEffect.count = (int) (fireEffect.scale * 80.0F);
            for (int i = 0; i < fireEffect.count; i++) {
                int posX = fireEffect.random.nextInt(320);
                int posY = fireEffect.random.nextInt(176);
                float randomSpeed = fireEffect.random.nextFloat();
                // As with snow, one random value couples rise and drift; e.g. 0.25 gives rise 0.5
                // (sprite column 1), and 0.75 gives rise 0.9 (column 0).
                float riseSpeed = 0.3F + randomSpeed * 0.8F;
                float driftSpeed = 0.3F + randomSpeed * 0.5F;
                float swayAmplitude = 0.5F + fireEffect.random.nextFloat() * 16.0F;
                float alpha = 0.5F + fireEffect.random.nextFloat() * 0.5F;
                int frame = riseSpeed < 0.70000005F ? 1 : 0;
                int reversed = Talviza.viewRotation / 2 ^ Talviza.viewRotation & 1;
                if (reversed != 0) {
                    driftSpeed = -driftSpeed;
                }
                fireEffect.sparks[i] = new FireSpark(fireEffect, posX, posY, driftSpeed, riseSpeed, swayAmplitude, alpha, 176, frame);
            }
        }
    }
}
