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
import net.minecraft.class_1058;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2464;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_702;
import net.minecraft.class_707;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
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
@Mixin(class_702.class)
public class MixinParticleEngine implements ParticleEngineExtension {

    @Shadow
    @Final
    private Int2ObjectMap<class_707<?>> field_3835;

    @Shadow
    protected class_638 field_3834;

    @Shadow
    @Final
    private class_5819 field_3832;

    /**
     * Runs before the engine's own block-break particles. Cancelling suppresses them entirely, so
     * no particle is drawn here at all; debris for PARTICLES blocks must come from elsewhere.
     */
    @Inject(at = {
            @At("HEAD")
    }, method = {
            "destroy"
    }, cancellable = true)
    public void destroyParticles(class_2338 pos, class_2680 state, CallbackInfo info) {
        /* PHYSX */
        BlockSetting model = ConfigBlocks.getBlockSetting(state.method_26204());
        // Air is excluded so an empty state never suppresses anything on the physics path; it
        // falls through to the vanilla setting instead.
        if (model.getType() == BlockPhysicsType.PARTICLES && !state.method_26215()) {
            info.cancel();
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
    public void crack(class_2338 blockPos, class_2350 direction, CallbackInfo info) {
        class_2680 blockState = this.field_3834.method_8320(blockPos);
        if (ConfigClient.crackPhysicsParticles && blockState.method_26217() != class_2464.field_11455
                && blockState.method_45475()) {
            class_4184 camera = class_310.method_1551().field_1773.method_19418();
            int blockX = blockPos.method_10263();
            int blockY = blockPos.method_10264();
            int blockZ = blockPos.method_10260();
            // Squared distance, compared below against the squared range so no square root is
            // needed; the sable path measures through its own transform instead of plain world
            // coordinates.
            double distance = StarterClient.sable
                    ? SableCreate.distanceToSqr(field_3834, camera.method_19326(), blockX, blockY, blockZ)
                    : camera.method_19326().method_1028(blockX, blockY, blockZ);
            if (camera.method_19332() && distance < ConfigClient.blockPhysicsRange * ConfigClient.blockPhysicsRange) {
                float gap = 0.1F;
                class_265 voxelshape = blockState.method_26218(field_3834, blockPos);
                // An empty shape has no bounds to place the fragment on, so the crack particle is
                // dropped rather than falling back to the engine's.
                if (voxelshape.method_1110()) {
                    info.cancel();
                    return;
                }
                // Each axis picks a random point inside the shape's bounds, inset by gap on both
                // sides; for a full block (0..1) that is blockX + 0.1 + r * 0.8.
                class_238 aabb = voxelshape.method_1107();
                double x = (double) blockX
                        + this.field_3832.method_43058() * (aabb.field_1320 - aabb.field_1323 - gap * 2)
                        + gap
                        + aabb.field_1323;
                double y = (double) blockY
                        + this.field_3832.method_43058() * (aabb.field_1325 - aabb.field_1322 - gap * 2)
                        + gap
                        + aabb.field_1322;
                double z = (double) blockZ
                        + this.field_3832.method_43058() * (aabb.field_1324 - aabb.field_1321 - gap * 2)
                        + gap
                        + aabb.field_1321;
                // The hit face's axis is then overridden to sit gap outside that face, so the
                // fragment spawns just off the surface instead of inside the block.
                if (direction == class_2350.field_11033) {
                    y = (double) blockY + aabb.field_1322 - gap;
                }
                if (direction == class_2350.field_11036) {
                    y = (double) blockY + aabb.field_1325 + gap;
                }
                if (direction == class_2350.field_11043) {
                    z = (double) blockZ + aabb.field_1321 - gap;
                }
                if (direction == class_2350.field_11035) {
                    z = (double) blockZ + aabb.field_1324 + gap;
                }
                if (direction == class_2350.field_11039) {
                    x = (double) blockX + aabb.field_1323 - gap;
                }
                if (direction == class_2350.field_11034) {
                    x = (double) blockX + aabb.field_1320 + gap;
                }
                class_2382 normal = direction.method_10163();

                class_1058 customTexture = ParticleSpawner.getBlockParticleSprite(blockState);
                // Without a sprite the fragment cannot be textured, so the crack is suppressed
                // rather than shown as a vanilla particle.
                if (customTexture == null) {
                    info.cancel();
                    return;
                }

                PhysicsMod physicsMod = PhysicsMod.getInstance(field_3834);

                PhysicsEntity entity = new PhysicsEntity(PhysicsEntity.Type.PARTICLE, null);
                entity.getTransformation().translation(x, y, z);
                // Old and current transforms start equal so interpolation on the first frame does
                // not sweep from the origin.
                entity.getOldTransformation().set(entity.getTransformation());
                if (StarterClient.sable) {
                    SableCreate.transformPhysicsEntity(field_3834, blockPos, entity);
                }
                Model model = entity.models.get(0);
                model.texture = customTexture;
                model.textureID = class_310.method_1551().method_1531().method_4619(customTexture.method_45852()).method_4624();

                // Scale lies in 0.04 to 0.10.
                entity.scale = net.draverix.math.Math.random() * 0.06f + 0.04f;
                entity.backfaceCulling = true;
                model.mesh = PhysicsMod.brokenBlock.get(0);

                int color = class_310.method_1551().method_1505().method_1697(blockState, field_3834, blockPos, 0);
                if (color == -1) {
                    color = -1;
                }
                entity.setColor(color);
                // These two blocks are drawn untinted regardless of the color provider's result.
                if (blockState.method_26204() == class_2246.field_10593 || blockState.method_26204() == class_2246.field_10219) {
                    entity.setColor(-1);
                }

                IRigidBody body = physicsMod.physicsWorld.addBlockParticle(entity);
                // Velocity is set in a queued task on the physics world rather than here, since
                // the body is only read back inside the task.
                physicsMod.physicsWorld.queue(() -> {
                    PxRigidActor actor = body.getRigidBody();
                    if (actor instanceof PxRigidDynamic rigidBody) {
                        float velocity = 2;

                        // Direction is the face normal scaled by 0.3 plus up to ±0.15 of jitter
                        // per axis, normalized, then multiplied by velocity for a speed of 2.
                        Vector3f vel = new Vector3f(normal.method_10263() * 0.3f, normal.method_10264() * 0.3f, normal.method_10260() * 0.3f);
                        vel.x += (net.draverix.math.Math.random() - 0.5f) * 0.3f;
                        vel.y += (net.draverix.math.Math.random() - 0.5f) * 0.3f;
                        vel.z += (net.draverix.math.Math.random() - 0.5f) * 0.3f;
                        vel.normalize();
                        if (StarterClient.sable) {
                            Vector3d result = SableCreate.toGlobalNormal(field_3834, blockPos, new Vector3d(vel),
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
                Vector4f customUVs = new Vector4f(customTexture.method_4580(uo / 4), customTexture.method_4580((uo + 1) / 4), customTexture.method_4570(vo / 4), customTexture.method_4570((vo + 1) / 4));
                float scaleX = (customUVs.y - customUVs.x);
                float scaleY = (customUVs.w - customUVs.z);
                // Maps the model's 0..1 UVs onto the chosen window of the atlas.
                model.textureMatrix = new Matrix4f().translate(customUVs.x, customUVs.z, 0).scale(scaleX, scaleY, 0);

                // Reached only once the fragment is queued, so the engine's crack particle is
                // replaced, not doubled.
                info.cancel();
            }
        }
    }

    @Override
    public Int2ObjectMap<class_707<?>> getParticleProviders() {
        return field_3835;
    }
}
