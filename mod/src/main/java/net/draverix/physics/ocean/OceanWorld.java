package net.draverix.physics.ocean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.draverix.config.ConfigClient;
import net.draverix.physics.BlockUpdate;
import net.draverix.physics.PhysicsWorld;
import net.draverix.render.fft.FftOceanCpuSampler;
import net.draverix.render.fft.FftOceanSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The ocean of a level: the visible water tops of the chunk columns around the camera (the ocean
 * meshes), the FFT wave time and weather scales, and the ripples of things sinking into it. A
 * position is in the ocean's range when it is within {@link #RANGE} blocks of a water top above or
 * below it; the wave offset there is the height the CPU sampler gives for the FFT waves.
 */
public class OceanWorld {
	public static final double RANGE = 4.0;
	public static final int CHUNK_RANGE = 2;
	public static final int RIPPLE_TICKS = 40;
	private static final int NO_SURFACE = Integer.MIN_VALUE;

	/** The water tops of one chunk column: the surface height per block column, or none. */
	public record OceanMesh(int chunkX, int chunkZ, int[] surfaces) {
		public int surfaceAt(int x, int z) {
			return surfaces[(z & 15) * 16 + (x & 15)];
		}
	}

	public static final class Ripple {
		public final int size;
		public final double x, y, z;
		public int age;

		Ripple(int size, double x, double y, double z) {
			this.size = size;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	private final PhysicsWorld world;
	/** Read by the chunk builders' threads too (the still-water top handlers). */
	private final Long2ObjectMap<OceanMesh> meshes = Long2ObjectMaps.synchronize(new Long2ObjectOpenHashMap<>());
	private final List<Ripple> ripples = new ArrayList<>();
	private float fftTime;

	public OceanWorld(PhysicsWorld world) {
		this.world = world;
	}

	/** Advances the wave time by a tick, ages the ripples and keeps the meshes of the columns around the camera. */
	public void tick() {
		fftTime += 0.05F;
		ripples.removeIf(ripple -> ++ripple.age >= RIPPLE_TICKS);
		Level level = world.getLevel();
		// Meshes a block update may change are built again; those that come, go or change are meshed again.
		Long2ObjectMap<OceanMesh> replaced = new Long2ObjectOpenHashMap<>();
		for (BlockUpdate update : world.getBlockUpdates()) {
			BlockPos pos = update.pos;
			for (int dx = -1; dx <= 1; dx++)
				for (int dz = -1; dz <= 1; dz++) {
					long key = SectionPos.asLong((pos.getX() + dx) >> 4, 0, (pos.getZ() + dz) >> 4);
					OceanMesh old = meshes.remove(key);
					if (old != null) replaced.put(key, old);
				}
		}
		Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
		int cameraX = (int) Math.floor(camera.x) >> 4;
		int cameraZ = (int) Math.floor(camera.z) >> 4;
		meshes.values().removeIf(mesh -> {
			if (Math.abs(mesh.chunkX() - cameraX) <= CHUNK_RANGE && Math.abs(mesh.chunkZ() - cameraZ) <= CHUNK_RANGE
				&& level.hasChunk(mesh.chunkX(), mesh.chunkZ())) return false;
			setColumnDirty(level, mesh.chunkX(), mesh.chunkZ());
			return true;
		});
		for (int chunkX = cameraX - CHUNK_RANGE; chunkX <= cameraX + CHUNK_RANGE; chunkX++) {
			for (int chunkZ = cameraZ - CHUNK_RANGE; chunkZ <= cameraZ + CHUNK_RANGE; chunkZ++) {
				long key = SectionPos.asLong(chunkX, 0, chunkZ);
				if (!level.hasChunk(chunkX, chunkZ) || meshes.containsKey(key)) continue;
				OceanMesh mesh = buildMesh(level, chunkX, chunkZ);
				OceanMesh old = replaced.remove(key);
				if (mesh != null) meshes.put(key, mesh);
				if (mesh == null ? old != null : old == null || !Arrays.equals(old.surfaces(), mesh.surfaces()))
					setColumnDirty(level, chunkX, chunkZ);
			}
		}
		for (OceanMesh old : replaced.values()) setColumnDirty(level, old.chunkX(), old.chunkZ());
	}

	/** A column's ocean mesh came, went or changed: its sections are meshed again, so their water tops follow it. */
	private static void setColumnDirty(Level level, int chunkX, int chunkZ) {
		Minecraft.getInstance().levelRenderer.setSectionRangeDirty(chunkX, level.getMinY() >> 4, chunkZ, chunkX, level.getMaxY() >> 4, chunkZ);
	}

	/** The highest visible water top of each block column, or null when the chunk column has none. */
	private static OceanMesh buildMesh(Level level, int chunkX, int chunkZ) {
		OceanSurfaceVisibility visibility = new OceanSurfaceVisibility((x, y, z) -> level.getBlockState(new BlockPos(x, y, z)));
		int[] surfaces = new int[256];
		boolean any = false;
		for (int i = 0; i < 256; i++) {
			int x = chunkX * 16 + (i & 15);
			int z = chunkZ * 16 + (i >> 4);
			surfaces[i] = NO_SURFACE;
			for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
				if (visibility.isTopVisible(x, y, z, OceanSurfaceVisibility.DEFAULT_OPTIONS)) {
					surfaces[i] = y + 1;
					any = true;
					break;
				}
			}
		}
		return any ? new OceanMesh(chunkX, chunkZ, surfaces) : null;
	}

	public Long2ObjectMap<OceanMesh> getOceanMeshes() {
		return meshes;
	}

	public List<Ripple> getRipples() {
		return ripples;
	}

	public float getFftTime() {
		return fftTime;
	}

	/** Rain and thunder each raise the waves by half. */
	public float getFftWeatherAmplitudeScale() {
		Level level = world.getLevel();
		return 1.0F + 0.5F * level.getRainLevel(1.0F) + 0.5F * level.getThunderLevel(1.0F);
	}

	public float getFftSpectrumWindScale() {
		return FftOceanSettings.CLEAR_WEATHER_WIND_SCALE * getFftWeatherAmplitudeScale();
	}

	private int surfaceAt(double x, double z) {
		int blockX = (int) Math.floor(x);
		int blockZ = (int) Math.floor(z);
		OceanMesh mesh = meshes.get(SectionPos.asLong(blockX >> 4, 0, blockZ >> 4));
		return mesh == null ? NO_SURFACE : mesh.surfaceAt(blockX, blockZ);
	}

	/** The ocean draws the top of the water block there: its mesh holds that column's surface just above it. */
	public boolean drawsTopAt(int x, int y, int z) {
		return surfaceAt(x, z) == y + 1;
	}

	public boolean isInsideOceanRange(double x, double y, double z) {
		int surface = surfaceAt(x, z);
		return surface != NO_SURFACE && Math.abs(y - surface) <= RANGE;
	}

	/** Below the moving surface: the water top plus the wave offset there. */
	public boolean isInsideOceanWater(double x, double y, double z) {
		return isInsideOceanRange(x, y, z) && y < surfaceAt(x, z) + calculateYOffset(x, y, z);
	}

	/** The height of the waves at the position, or 0 outside the ocean's range. */
	public double calculateYOffset(double x, double y, double z) {
		if (!isInsideOceanRange(x, y, z)) return 0.0;
		return FftOceanCpuSampler.height(ConfigClient.fftOcean, fftTime, x, z, 0.0, 0.0, 1.0F,
			getFftWeatherAmplitudeScale());
	}

	/** A ripple where something sinks into the ocean, when ripples are on. */
	public void spawnLiquidSinkRipple(int size, double x, double y, double z) {
		if (ConfigClient.oceanRipples && isInsideOceanRange(x, y, z)) ripples.add(new Ripple(size, x, y, z));
	}

	public void destroy() {
		meshes.clear();
		ripples.clear();
	}
}
