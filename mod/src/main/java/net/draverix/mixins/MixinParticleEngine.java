package net.draverix.mixins;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.draverix.compat.SableCreate;
import net.draverix.config.ConfigBlocks;
import net.draverix.config.ConfigClient;
import net.draverix.minecraft.ParticleSpawner;
import net.draverix.physics.IRigidBody;
import net.draverix.physics.Model;
import net.draverix.physics.PhysicsEntity;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.StarterClient;
import net.draverix.physics.settings.animation.ParticleEngineExtension;
import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import net.minecraft.util.RandomSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import physx.common.PxVec3;
import physx.physics.PxRigidActor;
import physx.physics.PxRigidDynamic;

/**
 * Hooks the client particle engine so block breaking and block cracking can be replaced by
 * physics-simulated debris, and exposes its provider map through ParticleEngineExtension.
 */
@Mixin(ParticleEngine.class)
public class MixinParticleEngine implements ParticleEngineExtension {

    @Shadow
    @Final
    private Int2ObjectMap<ParticleProvider<?>> providers;

    @Shadow
    protected ClientLevel level;

    @Shadow
    @Final
    private RandomSource random;

    /** How far fragments are placed inside a shape's bounds, or outside a cracked face. */
    @Unique
    private static final float GAP = 0.1F;

    /** Fragments a PARTICLES block breaks into. */
    @Unique
    private static final int BREAK_FRAGMENTS = 8;

    /**
     * Runs before the engine's own block-break particles. Cancelling suppresses them entirely; a
     * PARTICLES block breaks into physics fragments instead.
     */
    @Inject(at = {
            @At("HEAD")
    }, method = {
            "destroy"
    }, cancellable = true)
    public void destroyParticles(BlockPos pos, BlockState state, CallbackInfo info) {
        /* PHYSX */
        BlockSetting setting = ConfigBlocks.getBlockSetting(state.getBlock());
        // Air is excluded so an empty state never suppresses anything on the physics path; it
        // falls through to the vanilla setting instead.
        if (setting.getType() == BlockPhysicsType.PARTICLES && !state.isAir()) {
            info.cancel();
            VoxelShape shape = state.getShape(level, pos);
            if (state.getRenderShape() != RenderShape.INVISIBLE && state.shouldSpawnTerrainParticles() && !shape.isEmpty()
                    && physicsmod$inPhysicsRange(pos)) {
                // A few fragments at random points inside the broken shape, each thrown outward
                // from the shape's centre.
                AABB aabb = shape.bounds();
                for (int i = 0; i < BREAK_FRAGMENTS; i++) {
                    double x = physicsmod$inside(pos.getX(), aabb.minX, aabb.maxX);
                    double y = physicsmod$inside(pos.getY(), aabb.minY, aabb.maxY);
                    double z = physicsmod$inside(pos.getZ(), aabb.minZ, aabb.maxZ);
                    Vector3f outward = new Vector3f((float) (x - pos.getX() - (aabb.minX + aabb.maxX) / 2),
                            (float) (y - pos.getY() - (aabb.minY + aabb.maxY) / 2), (float) (z - pos.getZ() - (aabb.minZ + aabb.maxZ) / 2));
                    physicsmod$addFragment(pos, state, x, y, z, outward.normalize(0.3f));
                }
            }
            /* VANILLA */
        } else if (!ConfigClient.minecraftBlockBreakParticles) {
            info.cancel();
        }
    }

    /**
     * Replaces a single crack particle with one physics fragment. When the conditions below fail,
     * the call proceeds and the engine's own particle is spawned.
     */
    @Inject(at = {
            @At("HEAD")
    }, method = "crack", cancellable = true)
    public void crack(BlockPos blockPos, Direction direction, CallbackInfo info) {
        BlockState blockState = this.level.getBlockState(blockPos);
        if (ConfigClient.crackPhysicsParticles && blockState.getRenderShape() != RenderShape.INVISIBLE
                && blockState.shouldSpawnTerrainParticles()) {
            int blockX = blockPos.getX();
            int blockY = blockPos.getY();
            int blockZ = blockPos.getZ();
            if (physicsmod$inPhysicsRange(blockPos)) {
                VoxelShape shape = blockState.getShape(level, blockPos);
                // An empty shape has no bounds to place the fragment on, so the crack particle is
                // dropped rather than falling back to the engine's.
                if (shape.isEmpty()) {
                    info.cancel();
                    return;
                }
                AABB aabb = shape.bounds();
                double x = physicsmod$inside(blockX, aabb.minX, aabb.maxX);
                double y = physicsmod$inside(blockY, aabb.minY, aabb.maxY);
                double z = physicsmod$inside(blockZ, aabb.minZ, aabb.maxZ);
                // The hit face's axis is then overridden to sit GAP outside that face, so the
                // fragment spawns just off the surface instead of inside the block.
                if (direction == Direction.DOWN) {
                    y = blockY + aabb.minY - GAP;
                }
                if (direction == Direction.UP) {
                    y = blockY + aabb.maxY + GAP;
                }
                if (direction == Direction.NORTH) {
                    z = blockZ + aabb.minZ - GAP;
                }
                if (direction == Direction.SOUTH) {
                    z = blockZ + aabb.maxZ + GAP;
                }
                if (direction == Direction.WEST) {
                    x = blockX + aabb.minX - GAP;
                }
                if (direction == Direction.EAST) {
                    x = blockX + aabb.maxX + GAP;
                }
                Vec3i normal = direction.getUnitVec3i();
                // Without a sprite no fragment is made, and the crack is still suppressed rather
                // than shown as a vanilla particle.
                physicsmod$addFragment(blockPos, blockState, x, y, z, new Vector3f(normal.getX() * 0.3f, normal.getY() * 0.3f, normal.getZ() * 0.3f));

                // Reached only once the fragment is queued, so the engine's crack particle is
                // replaced, not doubled.
                info.cancel();
            }
        }
    }

    /** Whether the block is near enough to the camera for physics fragments. */
    @Unique
    private boolean physicsmod$inPhysicsRange(BlockPos blockPos) {
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        int blockX = blockPos.getX();
        int blockY = blockPos.getY();
        int blockZ = blockPos.getZ();
        // Squared distance, compared below against the squared range so no square root is
        // needed; the sable path measures through its own transform instead of plain world
        // coordinates.
        double distance = StarterClient.sable
                ? SableCreate.distanceToSqr(level, camera.position(), blockX, blockY, blockZ)
                : camera.position().distanceToSqr(blockX, blockY, blockZ);
        return camera.isInitialized() && distance < ConfigClient.blockPhysicsRange * ConfigClient.blockPhysicsRange;
    }

    /**
     * A random point on one axis inside a shape's bounds (min..max from the block coordinate),
     * inset by GAP on both sides; for a full block (0..1) that is block + 0.1 + r * 0.8.
     */
    @Unique
    private double physicsmod$inside(int block, double min, double max) {
        return block + this.random.nextDouble() * (max - min - GAP * 2) + GAP + min;
    }

    /**
     * One physics fragment of the block at (x, y, z): a small cube with a window of the block's
     * particle sprite and its tint, thrown along the direction.
     */
    @Unique
    private void physicsmod$addFragment(BlockPos blockPos, BlockState blockState, double x, double y, double z, Vector3f direction) {
        TextureAtlasSprite customTexture = ParticleSpawner.getBlockParticleSprite(blockState);
        // Without a sprite the fragment cannot be textured.
        if (customTexture == null) {
            return;
        }

        PhysicsMod physicsMod = PhysicsMod.getInstance(level);

        PhysicsEntity entity = new PhysicsEntity(PhysicsEntity.Type.PARTICLE, null);
        entity.getTransformation().translation(x, y, z);
        // Old and current transforms start equal so interpolation on the first frame does
        // not sweep from the origin.
        entity.getOldTransformation().set(entity.getTransformation());
        if (StarterClient.sable) {
            SableCreate.transformPhysicsEntity(level, blockPos, entity);
        }
        Model model = entity.models.get(0);
        model.texture = customTexture;
        model.textureID = Minecraft.getInstance().getTextureManager().getTexture(customTexture.atlasLocation()).getId();

        // Scale lies in 0.04 to 0.10.
        entity.scale = net.draverix.math.Math.random() * 0.06f + 0.04f;
        entity.backfaceCulling = true;
        // Lives for the block rule's despawn time plus a random part of its variance.
        BlockSetting setting = ConfigBlocks.getBlockSetting(blockState.getBlock());
        entity.lifetime = setting.despawnTime + this.random.nextDouble() * setting.despawnTimeVariance;
        model.mesh = PhysicsMod.brokenBlock.get(0);

        int color = Minecraft.getInstance().getBlockColors().getColor(blockState, level, blockPos, 0);
        entity.setColor(color);
        // These two blocks are drawn untinted regardless of the color provider's result.
        if (blockState.getBlock() == Blocks.REDSTONE_WIRE || blockState.getBlock() == Blocks.GRASS_BLOCK) {
            entity.setColor(-1);
        }

        IRigidBody body = physicsMod.physicsWorld.addBlockParticle(entity);
        // Velocity is set in a queued task on the physics world rather than here, since
        // the body is only read back inside the task.
        physicsMod.physicsWorld.queue(() -> {
            PxRigidActor actor = body.getRigidBody();
            if (actor instanceof PxRigidDynamic rigidBody) {
                float velocity = 2;

                // Direction is the given one (for a crack the face normal scaled by 0.3)
                // plus up to ±0.15 of jitter per axis, normalized, then multiplied by
                // velocity for a speed of 2.
                Vector3f vel = new Vector3f(direction);
                vel.x += (net.draverix.math.Math.random() - 0.5f) * 0.3f;
                vel.y += (net.draverix.math.Math.random() - 0.5f) * 0.3f;
                vel.z += (net.draverix.math.Math.random() - 0.5f) * 0.3f;
                vel.normalize();
                if (StarterClient.sable) {
                    Vector3d result = SableCreate.toGlobalNormal(level, blockPos, new Vector3d(vel),
                            new Vector3d());
                    vel.set(result);
                }

                // The PxVec3 lives on the LWJGL stack and is freed when the try block
                // exits, after setLinearVelocity has taken it.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PxVec3 pxVel = PxVec3.createAt(stack, MemoryStack::nmalloc, vel.x * velocity, vel.y * velocity, vel.z * velocity);
                    rigidBody.setLinearVelocity(pxVel);
                }
            }
        });

        // Picks a random quarter-sized window of the sprite; with uo in [0,3) the window
        // [uo/4, (uo+1)/4] stays inside the sprite, e.g. uo = 2.5 gives 0.625..0.875.
        float uo = net.draverix.math.Math.random() * 3;
        float vo = net.draverix.math.Math.random() * 3;
        Vector4f customUVs = new Vector4f(customTexture.getU(uo / 4), customTexture.getU((uo + 1) / 4), customTexture.getV(vo / 4), customTexture.getV((vo + 1) / 4));
        float scaleX = (customUVs.y - customUVs.x);
        float scaleY = (customUVs.w - customUVs.z);
        // Maps the model's 0..1 UVs onto the chosen window of the atlas.
        model.textureMatrix = new Matrix4f().translate(customUVs.x, customUVs.z, 0).scale(scaleX, scaleY, 0);
    }

    @Override
    public Int2ObjectMap<ParticleProvider<?>> getParticleProviders() {
        return providers;
    }
}
