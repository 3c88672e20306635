package net.draverix.physics.wind;

import org.joml.Vector3f;

/**
 * The wind over a physics world: one strength and direction for the whole level.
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
}
