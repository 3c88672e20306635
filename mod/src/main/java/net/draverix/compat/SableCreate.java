package net.draverix.compat;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.draverix.physics.PhysicsEntity;
import net.draverix.physics.PhysicsWorld;
import net.draverix.physics.ocean.EntityOcean;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableCreate {

    /**
     * Kept per thread, so a destruction marked on one thread is never seen by another.
     */
    private static final ThreadLocal<PlayerBlockDestruction> PLAYER_BLOCK_DESTRUCTION = ThreadLocal.withInitial(PlayerBlockDestruction::new);

    private SableCreate() {
    }

    /**
     * Must be paired with endPlayerBlockDestruction. The level is later compared by identity and
     * the position by its packed long.
     */
    public static void beginPlayerBlockDestruction(final Level level,
                                                   final BlockPos pos) {
        final PlayerBlockDestruction destruction = PLAYER_BLOCK_DESTRUCTION.get();
        destruction.level = level;
        destruction.pos = pos.asLong();
        destruction.active = true;
    }

    /**
     * The stored pos is left as is; it is ignored while active is false.
     */
    public static void endPlayerBlockDestruction() {
        final PlayerBlockDestruction destruction = PLAYER_BLOCK_DESTRUCTION.get();
        destruction.active = false;
        destruction.level = null;
    }

    /**
     * Only true for the exact same Level instance and block between begin and end on this thread.
     */
    public static boolean isPlayerBlockDestruction(final Level level,
                                                   final BlockPos pos) {
        final PlayerBlockDestruction destruction = PLAYER_BLOCK_DESTRUCTION.get();
        return destruction.active
                && destruction.level == level
                && destruction.pos == pos.asLong();
    }

    private static final class PlayerBlockDestruction {
        private Level level;
        private long pos;
        private boolean active;
    }

    /**
     * Returns the Sable ship this entity is currently mounted to, or {@code null} if the entity is not
     * on a ship. The entity is "mounted" while it has a tracking sub-level; its ocean state is returned.
     */
    public static EntityOcean hasShipMount(Entity entity) {
        // Only entities carrying Sable's movement extension can have a tracking sub-level.
        if (entity instanceof EntityMovementExtension ext) {
            SubLevel subLevel = ext.sable$getTrackingSubLevel();
            return subLevel != null && entity instanceof EntityOcean ocean ? ocean : null;
        }
        return null;
    }

    public static boolean isInSubLevel(Level level, BlockPos pos) {
        // A null level yields false instead of reaching the Sable lookup.
        return level != null && Sable.HELPER.getContaining(level, pos) != null;
    }

    public static boolean isInSubLevel(BlockPos pos) {
        return isInSubLevel(Minecraft.getInstance().level, pos);
    }

    public static boolean isSubLevelChunk(Level level, int chunkX, int chunkZ) {
        // Same check as isInSubLevel, using chunk coordinates.
        return level != null && Sable.HELPER.getContaining(level, chunkX, chunkZ) != null;
    }
    /** Pushes a pose supplier that uses interpolated render poses for client sub-levels. */
    public static boolean pushRenderPose(Level level, float partialTick) {
        // Call popRenderPose only when this returns true, or the level's pose stack gets
        // unbalanced. Client sub-levels are sampled at partialTick; any other sub-level uses its
        // logical pose.
        if (level instanceof LevelPoseProviderExtension ext) {
            ext.sable$pushPoseSupplier(subLevel -> subLevel instanceof ClientSubLevel clientSubLevel
                ? clientSubLevel.renderPose(partialTick) : (Pose3dc) ((SubLevel) subLevel).logicalPose());
            return true;
        }
        return false;
    }
    public static void popRenderPose(Level level) {
        if (level instanceof LevelPoseProviderExtension ext) ext.sable$popPoseSupplier();
    }
    /** True while any active client sub-level is still applying its initial assembly sync. */
    public static boolean isInitialAssemblySyncActive(Level level) {
        if (SubLevelContainer.getContainer(level) instanceof ClientSubLevelContainer clientContainer) {
            for (ClientSubLevel subLevel : clientContainer.getAllSubLevels()) {
                if (!subLevel.isRemoved() && subLevel instanceof SubLevelPhysicsLifecycle lifecycle
                        && lifecycle.physicsmod$isInitialAssemblySync()) return true;
            }
        }
        return false;
    }
    /**
     * True when a block change belongs to an initial assembly sync: air becoming solid inside a syncing
     * sub-level, or a block turning into air near the bounds of a syncing sub-level.
     */
    public static boolean isInitialAssemblyUpdate(Level level,
                                                  BlockPos pos,
                                                  BlockState oldState,
                                                  BlockState newState) {
        // First case: a block is filled in inside a sub-level that is still syncing.
        if (level == null || oldState == null || newState == null) return false;
        SubLevel sourceSubLevel = Sable.HELPER.getContaining(level, pos);
        if (sourceSubLevel instanceof ClientSubLevel source && source instanceof SubLevelPhysicsLifecycle sourceLifecycle
                && sourceLifecycle.physicsmod$isInitialAssemblySync()
                && oldState.isAir() && !newState.isAir()) return true;
        // The remaining case only covers a solid block turning into air.
        if (oldState.isAir() || !newState.isAir()) return false;
        Object container = SubLevelContainer.getContainer(level);
        if (!(container instanceof ClientSubLevelContainer clientContainer)) return false;
        // Block centre, for example (10, 64, -3) gives (10.5, 64.5, -2.5). If the block sits
        // inside a sub-level, it is moved through that sub-level's logical pose before the bounds
        // test.
        Vector3d center = new Vector3d(pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d);
        if (sourceSubLevel != null) sourceSubLevel.logicalPose().transformPosition(center);
        for (ClientSubLevel subLevel : clientContainer.getAllSubLevels()) {
            // The source sub-level is skipped; only other syncing sub-levels count as nearby.
            if (subLevel == sourceSubLevel || subLevel.isRemoved() || !(subLevel instanceof SubLevelPhysicsLifecycle lifecycle)
                    || !lifecycle.physicsmod$isInitialAssemblySync()) continue;
            var bounds = subLevel.boundingBox();
            // Two blocks of slack on each side, so bounds from 0 to 16 on x accept centres from -2
            // to 18.
            if (containsWithMargin(bounds, center, 2.0d)) return true;
        }
        return false;
    }
    private static boolean containsWithMargin(BoundingBox3dc bounds,
                                              Vector3dc point, double margin) {
        // Inclusive on both ends of every axis.
        return point.x() >= bounds.minX() - margin && point.x() <= bounds.maxX() + margin
            && point.y() >= bounds.minY() - margin && point.y() <= bounds.maxY() + margin
            && point.z() >= bounds.minZ() - margin && point.z() <= bounds.maxZ() + margin;
    }

    /**
     * Returns the interpolated render pose for client sub-levels, otherwise the logical pose.
     *
     * @param subLevel the sub-level whose pose should be sampled
     * @return the sub-level's projection pose
     */
    private static Pose3dc getRenderPose(SubLevel subLevel) {
        // Client sub-levels are sampled with renderPose() and no partial tick; pushRenderPose is
        // the variant that takes one.
        return subLevel instanceof ClientSubLevel clientSubLevel ? clientSubLevel.renderPose() : subLevel.logicalPose();
    }

    /**
     * Converts a position expressed in Sable's level-local grid into render/world space. If no
     * sub-level contains the position, it is already in world space.
     *
     * @param level the level containing the Sable chunk-to-sub-level map
     * @param x the x position to convert
     * @param y the y position to convert
     * @param z the z position to convert
     * @param dest receives the converted world-space position
     * @return the converted position, or the original position when no sub-level contains it
     */
    public static Vector3d toGlobalPosition(Level level, double x, double y, double z, Vector3d dest) {
        // Only x and z choose the sub-level; y is transformed but does not take part in the
        // lookup.
        SubLevel subLevel = Sable.HELPER.getContaining(level, x, z);
        if (subLevel == null) return dest.set(x, y, z);
        return getRenderPose(subLevel).transformPosition(new Vector3d(x, y, z), dest);
    }

    /**
     * Converts a normal expressed in Sable's level-local grid into render/world space. Normals use
     * only a position anchor for sub-level selection and have their translation ignored.
     *
     * @param level the level containing the Sable chunk-to-sub-level map
     * @param localAnchor a position used to choose the owning sub-level
     * @param normal the local-grid normal to convert
     * @param dest receives the converted world-space normal
     * @return the converted normal, or a copy of {@code normal} when no sub-level owns the anchor
     */
    public static Vector3d toGlobalNormal(Level level, BlockPos localAnchor,
                                          Vector3dc normal, Vector3d dest) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, localAnchor);
        if (subLevel == null) return dest.set(normal);
        // dest is overwritten with the normal first, then rotated in place. The pose's translation
        // has no effect on the result.
        return getRenderPose(subLevel).transformNormal(dest.set(normal));
    }

    /**
     * Computes the squared distance from a camera to a position that may be in Sable's local grid.
     * This is the equivalent of {@code Camera.pos.distanceToSqr(x, y, z)} for ship-space geometry.
     *
     * @param level the level containing the Sable projection
     * @param cameraPos the camera position in world space
     * @param x the x position to convert
     * @param y the y position to convert
     * @param z the z position to convert
     * @return the squared render/world-space camera distance
     */
    public static double distanceToSqr(Level level, Vec3 cameraPos,
                                       double x, double y, double z) {
        // Allocates a fresh vector per call.
        Vector3d global = toGlobalPosition(level, x, y, z, new Vector3d());
        return cameraPos.distanceToSqr(global.x, global.y, global.z);
    }

    /**
     * Converts a physics entity transform from Sable's level-local grid into render/world space.
     * Child entities are transformed recursively.
     *
     * @param level the level containing the Sable chunk-to-sub-level map
     * @param localAnchor a position used to choose the owning sub-level
     * @param entity the physics entity whose current transform should be projected
     */
    public static void transformPhysicsEntity(Level level, BlockPos localAnchor,
                                              PhysicsEntity entity) {
        SubLevel subLevel = Sable.HELPER.getContaining(level, localAnchor);
        // With no owning sub-level or a null entity, the transform is left untouched.
        if (subLevel == null || entity == null) return;
        transformPhysicsEntity(getRenderPose(subLevel), entity);
    }

    /**
     * Position goes through the full pose. Rotation becomes pose orientation times local rotation.
     * Scale is multiplied per axis by the pose scale.
     */
    private static void transformPhysicsEntity(Pose3dc pose, PhysicsEntity entity) {
        Vector3d localPosition = entity.getTransformation().getTranslation(new Vector3d());
        Vector3d localScale = entity.getTransformation().getScale(new Vector3d());
        Quaterniond localRotation = entity.getTransformation().getNormalizedRotation(new Quaterniond());
        Vector3d globalPosition = pose.transformPosition(localPosition, new Vector3d());
        Quaterniond globalRotation = new Quaterniond(pose.orientation()).mul(localRotation);
        Vector3d globalScale = localScale.mul(pose.scale(), new Vector3d());
        entity.getTransformation().translationRotateScale(
            globalPosition.x(), globalPosition.y(), globalPosition.z(),
            globalRotation.x, globalRotation.y, globalRotation.z, globalRotation.w,
            globalScale.x(), globalScale.y(), globalScale.z());
        // The old transform is set equal to the new one, so interpolation for this frame does not
        // blend the local-grid state with the world-space state.
        entity.getOldTransformation().set(entity.getTransformation());
        // Children are projected with the same pose as their parent.
        for (PhysicsEntity child : entity.children) {
            transformPhysicsEntity(pose, child);
        }
    }

    /**
     * Updates the collision bodies of Sable sub-levels in the given physics world.
     *
     * @param physics the active physics world
     */
    public static void updatePhysicsInteractions(PhysicsWorld physics) {
        SableSubLevelPhysics.update(physics);
    }

    /**
     * Drops the colliders around a changed block so they are rebuilt on the next update.
     *
     * @param physics the target physics world
     * @param pos the changed block position
     */
    public static void onBlockUpdate(PhysicsWorld physics, BlockPos pos) {
        SableSubLevelPhysics.onBlockUpdate(physics, pos);
    }

    /** Destroys collision actors owned by a physics world. */
    public static void destroyPhysicsInteractions(PhysicsWorld physics) {
        SableSubLevelPhysics.destroy(physics);
    }
}
