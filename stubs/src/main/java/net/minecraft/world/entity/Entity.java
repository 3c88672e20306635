// Stand-in for Minecraft: an entity with a position and a bounding box size.
package net.minecraft.world.entity;

public class Entity {
    private static final java.util.concurrent.atomic.AtomicInteger ENTITY_COUNTER = new java.util.concurrent.atomic.AtomicInteger();
    private final int id = ENTITY_COUNTER.incrementAndGet();
    private int remainingFireTicks;
    private double x;
    private double y;
    private double z;
    private final float bbWidth;
    private final float bbHeight;

    public Entity(float bbWidth, float bbHeight) {
        this.bbWidth = bbWidth;
        this.bbHeight = bbHeight;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getBbWidth() { return bbWidth; }

    public float getBbHeight() { return bbHeight; }

    public int getId() { return id; }

    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }

    /** Whether the entity is drawn burning: while it is on fire. */
    public boolean displayFireAnimation() { return remainingFireTicks > 0; }

    private net.minecraft.world.level.Level level;
    private Entity vehicle;

    public net.minecraft.world.level.Level level() {
        return level;
    }

    /** Host side: puts the entity into a level. */
    public void setLevel(net.minecraft.world.level.Level level) {
        this.level = level;
    }

    /** What the entity rides, or null. */
    public Entity getVehicle() {
        return vehicle;
    }

    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(x, y, z); }
}
