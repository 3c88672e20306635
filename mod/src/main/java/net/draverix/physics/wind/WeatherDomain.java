package net.draverix.physics.wind;

import net.draverix.config.ConfigClient;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * The wind over a physics world: one strength and direction for the whole level. Each tick it
 * follows the level's weather: strength 0.1 in clear weather, plus 0.5 at full rain and 0.4
 * more at full thunder, blowing horizontally the way the ocean's waves run
 * ({@code ConfigClient.fftOcean.windRotationDegrees}).
 */
public class WeatherDomain {
    private float windStrength;
    private final Vector3f windDirection = new Vector3f(1, 0, 0);

    public float getWindStrength(int x, int y, int z) {
        return windStrength;
    }

    public Vector3f getWindDirection(int x, int y, int z) {
        return windDirection;
    }

    public void setWind(float strength, float directionX, float directionY, float directionZ) {
        this.windStrength = strength;
        this.windDirection.set(directionX, directionY, directionZ);
        if (this.windDirection.lengthSquared() > 0) this.windDirection.normalize();
    }

    /** Takes the level's wind from its rain and thunder levels. */
    public void tick(Level level) {
        double angle = Math.toRadians(ConfigClient.fftOcean.windRotationDegrees);
        setWind(0.1f + 0.5f * level.getRainLevel(1) + 0.4f * level.getThunderLevel(1), (float) Math.cos(angle), 0, (float) Math.sin(angle));
    }
}
