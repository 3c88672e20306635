package net.draverix.physics;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.draverix.compat.SableCreate;
import net.draverix.config.ConfigClient;
import net.draverix.physics.ocean.OceanWorld;
import net.draverix.config.SmokeMode;
import net.draverix.physics.liquid.Liquid;
import net.draverix.physics.liquid.compute.LiquidComputeSystem;
import net.draverix.physics.ocean.OceanWorld;
import net.draverix.physics.smoke.SmokeDomain;
import net.draverix.physics.smoke.SmokeDomainPixelated;
import net.draverix.physics.smoke.SmokeDomainVolumetric;
import net.draverix.physics.snow.SnowWorld;
import net.draverix.physics.wind.WeatherDomain;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

import physx.common.PxTransform;
import physx.extensions.PxRigidBodyExt;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxShape;

/**
 * The physics of one level: its offset, gravity, wind and smoke domain. Ticked once per client tick.
 */
public class PhysicsWorld {
    /** Sub-level colliders are cells of 1 << CHUNK_SIZE_NUM_BITS blocks per axis. */
    public static final int CHUNK_SIZE_NUM_BITS = 2;
    private final Level level;
    private final Vector3d offset = new Vector3d();
    private boolean offsetSet;
    private final DynamicsWorld dynamicsWorld = new DynamicsWorld();
    private final WeatherDomain weatherDomain = new WeatherDomain();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ObjectArrayList<BlockUpdate> pendingBlockUpdates = new ObjectArrayList<>();
    private final ObjectArrayList<BlockUpdate> blockUpdates = new ObjectArrayList<>();
    /** Chunk columns (SectionPos keys with y 0) handed to the smoke domain. */
    private final LongSet columns = new LongOpenHashSet();
    private SmokeDomain smokeDomain;
    private SmokeMode smokeMode;
    private boolean destroyed;
    private final SnowWorld snowWorld = new SnowWorld();
    private final List<PhysicsEntity> blockParticles = new ArrayList<>();
    private final LevelColliders levelColliders = new LevelColliders(this);

    public PhysicsWorld(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public Level getWorld() {
        return level;
    }

    public Vector3d getOffset() {
        return offset;
    }

    /** The origin of local coordinates is set once, at the 16-block cell of the first position asked for. */
    public void adjustOffset(double x, double y, double z) {
        if (offsetSet) return;
        offset.set(Math.floor(x / 16) * 16, Math.floor(y / 16) * 16, Math.floor(z / 16) * 16);
        offsetSet = true;
    }

    public DynamicsWorld getDynamicsWorld() {
        return dynamicsWorld;
    }

    /** A debris fragment: a box of the entity's scale, made in the scene on the next tick at the entity's transformation. */
    public IRigidBody addBlockParticle(PhysicsEntity entity) {
        Vector3d position = entity.getTransformation().getTranslation(new Vector3d());
        adjustOffset(position.x, position.y, position.z);
        queue(() -> {
            PxTransform pose = entity.toPxTransform(offset);
            PxRigidDynamic body = DynamicsWorld.getPhysics().createRigidDynamic(pose);
            pose.destroy();
            PxBoxGeometry box = new PxBoxGeometry(entity.scale * 0.5f, entity.scale * 0.5f, entity.scale * 0.5f);
            PxShape shape = DynamicsWorld.createShape(box);
            body.attachShape(shape);
            shape.release();
            box.destroy();
            PxRigidBodyExt.updateMassAndInertia(body, 1);
            // Fragments are small and fast: speculative contacts keep them from passing through blocks.
            body.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_SPECULATIVE_CCD, true);
            dynamicsWorld.addActor(body);
            entity.setRigidBody(body);
            blockParticles.add(entity);
        });
        return entity;
    }

    /** Bodies simulated in the scene. */
    public Iterable<? extends IRigidBody> getBodies() {
        return blockParticles;
    }

    public WeatherDomain getWeatherDomain() {
        return weatherDomain;
    }

    /** Part of the next tick already elapsed at render time; ticks end on a whole step, one per client tick. */
    public double getRenderPercent() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    public SnowWorld getSnowWorld() {
        return snowWorld;
    }

    public SmokeDomain getSmokeDomain() {
        return smokeDomain;
    }

    public void queue(Runnable task) {
        tasks.add(task);
    }

    /** A block changed: the domains see it on the next tick. */
    public void blockUpdate(BlockPos pos) {
        BlockUpdate update = new BlockUpdate(pos.immutable());
        queue(() -> pendingBlockUpdates.add(update));
    }

    public Iterable<BlockUpdate> getBlockUpdates() {
        return blockUpdates;
    }

    public void tick() {
        if (destroyed) return;
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        blockUpdates.clear();
        blockUpdates.addAll(pendingBlockUpdates);
        pendingBlockUpdates.clear();
        if (StarterClient.sable) {
            for (BlockUpdate update : blockUpdates) SableCreate.onBlockUpdate(this, update.pos);
            SableCreate.updatePhysicsInteractions(this);
        }
        if (liquidComputeSystem != null) for (BlockUpdate update : blockUpdates) liquidComputeSystem.invalidateBlock(update.pos);
        weatherDomain.tick(level);
        levelColliders.update(blockParticles);
        dynamicsWorld.step();
        for (PhysicsEntity entity : blockParticles) entity.syncFromBody(offset);
        // Fragments whose time is up or that fell below the level are released.
        blockParticles.removeIf(entity -> {
            entity.lifetime -= dynamicsWorld.getFixedTimeStep();
            if (entity.lifetime > 0 && entity.getTransformation().m31() >= level.getMinY()) return false;
            entity.getRigidBody().release();
            entity.destroy();
            return true;
        });
        if (smokeDomain == null || smokeMode != ConfigClient.smokeMode) {
            if (smokeDomain != null) smokeDomain.destroy();
            smokeMode = ConfigClient.smokeMode;
            smokeDomain = smokeMode == SmokeMode.PIXELATED ? new SmokeDomainPixelated(this) : new SmokeDomainVolumetric(this);
            columns.clear();
        }
        updateColumns();
        smokeDomain.tick(dynamicsWorld.getFixedTimeStep());
        if (ConfigClient.areOceanPhysicsEnabled()) oceanWorld.tick();
        tickLiquids();
    }

    /** Hands the loaded chunk columns in smoke range to the domain, and takes back those out of range or unloaded. */
    private void updateColumns() {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        int range = (int) Math.ceil(ConfigClient.smokePhysicsRange / 16) + 1;
        int cameraX = (int) Math.floor(camera.x) >> 4;
        int cameraZ = (int) Math.floor(camera.z) >> 4;
        var iterator = columns.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int chunkX = SectionPos.x(key);
            int chunkZ = SectionPos.z(key);
            if (Math.abs(chunkX - cameraX) > range || Math.abs(chunkZ - cameraZ) > range || !level.hasChunk(chunkX, chunkZ)) {
                iterator.remove();
                smokeDomain.removeChunkColumn(chunkX, chunkZ);
            }
        }
        for (int chunkX = cameraX - range; chunkX <= cameraX + range; chunkX++) {
            for (int chunkZ = cameraZ - range; chunkZ <= cameraZ + range; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ) || !columns.add(SectionPos.asLong(chunkX, 0, chunkZ))) continue;
                smokeDomain.addChunkColumn(SmokeDomain.findFires(level, chunkX, chunkZ), chunkX, chunkZ);
            }
        }
    }

    public void destroy() {
        destroyed = true;
        if (StarterClient.sable) SableCreate.destroyPhysicsInteractions(this);
        for (PhysicsEntity entity : blockParticles) {
            entity.getRigidBody().release();
            entity.destroy();
        }
        blockParticles.clear();
        levelColliders.destroy();
        dynamicsWorld.destroy();
        if (smokeDomain != null) smokeDomain.destroy();
        smokeDomain = null;
        if (liquidComputeSystem != null) liquidComputeSystem.close();
        columns.clear();
        tasks.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private final OceanWorld oceanWorld = new OceanWorld(this);

    public OceanWorld getOceanWorld() {
        return oceanWorld;
    }

    private LiquidComputeSystem liquidComputeSystem;
    private final List<Liquid> liquids = new ArrayList<>();

    /** The GPU particle liquid of this world, made when first asked for. */
    public LiquidComputeSystem getLiquidComputeSystem() {
        if (liquidComputeSystem == null) liquidComputeSystem = new LiquidComputeSystem(this);
        return liquidComputeSystem;
    }

    /** Places the liquid (its controller emits its first particles) and ticks it from now on. */
    public void addLiquid(Liquid liquid) {
        liquid.add(this);
        liquids.add(liquid);
    }

    public List<Liquid> getLiquids() {
        return liquids;
    }

    /** Bodies standing for entities of the level. */
    public Iterable<? extends IRigidBody> getWorldEntityBodies() {
        return List.of();
    }

    /** With liquid physics on, liquids emit, done ones are removed, then the particle liquid steps at 40 steps a second. */
    private void tickLiquids() {
        if (!ConfigClient.liquidPhysics) return;
        float tick = dynamicsWorld.getFixedTimeStep();
        liquids.removeIf(liquid -> {
            if (!liquid.update(this, tick)) return false;
            liquid.destroy(this);
            return true;
        });
        if (liquidComputeSystem == null) return;
        for (int step = 0; step < Math.round(tick * 40); step++) liquidComputeSystem.update(1 / 40f);
    }
}
