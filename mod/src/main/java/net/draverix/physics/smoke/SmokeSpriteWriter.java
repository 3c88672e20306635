/*
 * Writes one 12-float instance record per smoke particle into a byte buffer for sprite rendering
 * and returns how many it wrote. Particles are first sorted along the view direction. Their
 * positions are interpolated between the previous and current tick and made relative to the
 * camera. The record carries size, alpha, seed, age, dispersion, block and sky light, density and
 * a steam flag, with pixelated particles taking their shape values from PixelSmokeAppearance.
 */
package net.draverix.physics.smoke;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.draverix.physics.PhysicsWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

final class SmokeSpriteWriter {
	/**
	 * A scratch list reused across calls and cleared afterwards so it holds no particle references
	 * between frames.
	 */
	private final List<SmokeParticle> sorted = new ArrayList<>();
	private final BlockPos.MutableBlockPos blockPos = new BlockPos.MutableBlockPos();

	int write(List<SmokeParticle> particles, PhysicsWorld world, Vec3 camera,
			Matrix4f view, ByteBuffer buffer) {
		return write(particles, world, camera, view, buffer, world.getRenderPercent());
	}

	int write(List<SmokeParticle> particles, PhysicsWorld world, Vec3 camera,
			Matrix4f view, ByteBuffer buffer, double interpolation) {
		double t = Math.clamp(interpolation, 0d, 1d);
		Vector3d offset = world.getOffset();
		sorted.clear();
		sorted.addAll(particles);
		// The sort key is the view-space z of the interpolated position, taken from the third row
		// of the rotation. Translation and world offset are left out because a constant shift does
		// not change the order. Ascending order places the most negative z, which is farthest away
		// under the usual JOML camera convention, first.
		sorted.sort(Comparator.comparingDouble(particle ->
				view.m02() * lerp(particle.oldX, particle.x, t)
						+ view.m12() * lerp(particle.oldY, particle.y, t)
						+ view.m22() * lerp(particle.oldZ, particle.z, t)));
		for (SmokeParticle p : sorted) {
			// Non-pixelated particles map the low 16 bits of their id into [0, 1).
			float seed = p.pixelated ? p.spritePhase : (p.id & 0xFFFF) / 65536f;
			// Age is backed off by the unrendered part of the fixed step. Alpha fades in and
			// reaches full strength at half a unit of age.
			float age = (float) Math.max(0, p.alive
					- (1.0 - t) * world.getDynamicsWorld().getFixedTimeStep());
			float alpha = p.getDespawnScale() * Math.min(1f, age * 2f);
			// The seed scales size by between 0.8 and 1.4, with a floor of 0.0625.
			float size = Math.max(0.0625f, p.renderScale * (0.8f + seed * 0.6f));
			float dispersion = 1.0f - p.getDespawnScale();
			if (p.pixelated) {
				age = (float) (Math.max(0, p.alive - (1.0 - t) * PixelSmokeAppearance.STEP) / PixelSmokeAppearance.SPEED);
				float remaining = (float) (Math.max(0, p.time + (1.0 - t) * PixelSmokeAppearance.STEP) / PixelSmokeAppearance.SPEED);
				size = PixelSmokeAppearance.width(p.renderScale, age, remaining);
				dispersion = PixelSmokeAppearance.dispersion(remaining);
				alpha = PixelSmokeAppearance.opacity(p.renderScale, age, remaining, p.averagedDensity, seed);
			}
			blockPos.set(lerp(p.oldX, p.x, t) + offset.x,
					lerp(p.oldY, p.y, t) + offset.y,
					lerp(p.oldZ, p.z, t) + offset.z);
			int light = p.getLight(world.getLevel(), blockPos);
			buffer.putFloat((float) (lerp(p.oldX, p.x, t) + offset.x - camera.x));
			buffer.putFloat((float) (lerp(p.oldY, p.y, t) + offset.y - camera.y));
			buffer.putFloat((float) (lerp(p.oldZ, p.z, t) + offset.z - camera.z));
			buffer.putFloat(size);
			buffer.putFloat(alpha)
					.putFloat(seed)
					.putFloat(age)
					.putFloat(dispersion);
			// The packed light value keeps block light in bits 4–7 and sky light in bits 20–23.
			buffer.putFloat(light >> 4 & 15).putFloat(light >> 20 & 15);
			buffer.putFloat(p.averagedDensity)
					.putFloat(SmokeDomain.isSteamParticleId(p.id) ? 1f : 0f);
		}
		int count = sorted.size();
		sorted.clear();
		return count;
	}

	private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
}
