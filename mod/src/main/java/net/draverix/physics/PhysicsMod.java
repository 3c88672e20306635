package net.draverix.physics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * One per client level: holds the level's physics world.
 */
public class PhysicsMod {
    public static final Identifier FIRE_COMPACT_MASK_TEXTURE = texture("fire/compact_mask");
    public static final Identifier FIRE_COMPACT_MOTION_TEXTURE = texture("fire/compact_motion");
    public static final Identifier FIRE_TALL_MASK_TEXTURE = texture("fire/tall_mask");
    public static final Identifier FIRE_TALL_MOTION_TEXTURE = texture("fire/tall_motion");
    public static final Identifier FIRE_FLOW_NOISE_TEXTURE = texture("fire/flow_noise");
    public static final Identifier FIRE_DISTORTION_TEXTURE = texture("fire/distortion");
    public static final Identifier FIRE_DISSOLVE_TEXTURE = texture("fire/dissolve");
    public static final Identifier FIRE_COLOR_GRADIENT_TEXTURE = texture("fire/color_gradient");
    public static final Identifier FIRE_EMBER_MASK_TEXTURE = texture("fire/ember_mask");
    public static final Identifier FIRE_SMOKE_MASK_TEXTURE = texture("fire/smoke_mask");

    private static final Map<Level, PhysicsMod> INSTANCES = new IdentityHashMap<>();

    /** Every registered block by its id, filled at start. */
    public static final Map<String, Block> invRegisteredBlocks = new HashMap<>();

    /** Meshes of block debris fragments. */
    public static final List<Mesh> brokenBlock = List.of(Mesh.cube());
    /** Set while Sodium's sprite transform is to fill the current physics mesh's UVs. */
    public static boolean sodiumCatch;
    /** Cloth is left out of the entity render queue, except while Iris's shadow pass extracts entities. */
    public static boolean clothSkipRenderQueue = true;

    public final PhysicsWorld physicsWorld;
    /** Blocks that move as falling or carried blocks (Create contraptions). */
    public final Set<BlockPos> fallingBlocks = new HashSet<>();
    private final Level level;

    private PhysicsMod(Level level) {
        this.level = level;
        this.physicsWorld = new PhysicsWorld(level);
    }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("physicsmod", "textures/" + name + ".png");
    }

    public static PhysicsMod getInstance(Level level) {
        return INSTANCES.computeIfAbsent(level, PhysicsMod::new);
    }

    public static Map<Level, PhysicsMod> getInstances() {
        return INSTANCES;
    }

    public PhysicsWorld getPhysicsWorld() {
        return physicsWorld;
    }

    public static void registerBlocks() {
        for (Block block : BuiltInRegistries.BLOCK)
            invRegisteredBlocks.put(BuiltInRegistries.BLOCK.getKey(block).toString(), block);
    }

    /** Destroys the physics world and forgets this level. */
    public void destroy() {
        physicsWorld.destroy();
        INSTANCES.remove(level);
    }

    /** Raised while a screen is extracted for drawing (ocean MixinScreen): nothing is moved by the ocean's waves then. */
    public static boolean stopOceanDisplacement;
}
