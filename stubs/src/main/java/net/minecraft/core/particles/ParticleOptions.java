// Stand-in for Minecraft: the options a particle is created with.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
