// Stand-in for Minecraft: a drop of water that falls and disappears on the ground or in water.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class WaterDropParticle extends Particle {
    public WaterDropParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.gravity = 0.06F;
        this.lifetime = 20;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }
}
