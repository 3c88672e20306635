// Stand-in for Minecraft: a client particle. Each tick it ages, falls by its gravity, moves (stopped by
// blocks that block motion) and slows by its friction; it is removed when its lifetime is over.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;

    /**
     * Unlike the game's particle, this constructor keeps the 0.6 by 1.8 box instead of setting a
     * 0.2 by 0.2 size.
     */
    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * The velocity is stored exactly as given, while the game's particle adds random jitter and an
     * upward push to it.
     */
    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this(level, x, y, z);
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        move(xd, yd, zd);
        xd *= friction;
        yd *= friction;
        zd *= friction;
        if (onGround) {
            xd *= 0.7F;
            zd *= 0.7F;
        }
    }

    /**
     * Collision is checked only at the particle's point, one axis at a time, with blocksMotion,
     * while the game's particle collides its bounding box with block shapes.
     */
    public void move(double dx, double dy, double dz) {
        if (hasPhysics) {
            if (blocked(x + dx, y, z)) dx = 0;
            if (blocked(x + dx, y + dy, z)) {
                onGround = dy < 0;
                dy = 0;
                yd = 0;
            } else onGround = false;
            if (blocked(x + dx, y + dy, z + dz)) dz = 0;
        }
        setPos(x + dx, y + dy, z + dz);
    }

    private boolean blocked(double px, double py, double pz) {
        return level.getBlockState(BlockPos.containing(px, py, pz)).blocksMotion();
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void setSize(float width, float height) {
        bbWidth = width;
        bbHeight = height;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public abstract ParticleRenderType getRenderType();

    /** The packed light at the particle's block. */
    protected int getLightColor(float partialTick) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y, z);
        return level.hasChunkAt(pos) ? net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos) : 0;
    }
}
