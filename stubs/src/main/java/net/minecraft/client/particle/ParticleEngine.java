// Stand-in for Minecraft: the client's particle engine (the mixin target; its state lives in the mixin's shadows).
package net.minecraft.client.particle;

public class ParticleEngine {
}
