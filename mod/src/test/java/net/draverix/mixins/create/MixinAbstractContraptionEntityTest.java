/*
 * Rewrites the compiled mixin class with ASM so that it extends AbstractContraptionEntity and its
 * constructors call that class's constructor, then defines the result in a child class loader. An
 * instance of the rewritten class is used as the entity: its contraption and staleTicks fields are
 * set directly, and its readAdditional and tick handlers are invoked reflectively. The level's
 * PhysicsMod fallingBlocks set then shows which world positions the contraption's blocks were
 * added at, first on read and then on each remaining stale tick.
 */
package net.draverix.mixins.create;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MixinAbstractContraptionEntityTest {
    /**
     * Internal name with slashes, the form ASM uses for superclass and owner names.
     */
    private static final String TARGET = "com/simibubi/create/content/contraptions/AbstractContraptionEntity";

    /**
     * No mixin runtime here: the mixin class is loaded as a subclass of its target, so that
     * {@code (AbstractContraptionEntity)(Object)this} holds as it does once applied.
     */
    private static Class<?> mixedIn() throws Exception {
        String name = MixinAbstractContraptionEntity.class.getName();
        byte[] bytes;
        try (InputStream in = MixinAbstractContraptionEntity.class.getResourceAsStream("MixinAbstractContraptionEntity.class")) {
            bytes = in.readAllBytes();
        }
        // With flags 0, frames and max sizes are not recomputed, and the ClassReader's flags 0
        // lets them be copied as read.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String n, String signature, String superName, String[] interfaces) {
                // Only the superclass changes; name, signature and interfaces are kept.
                super.visit(version, access, n, signature, TARGET, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String n, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, n, descriptor, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String desc, boolean isInterface) {
                        // Only the constructor's super call to Object is redirected. The JVM
                        // requires a constructor to call its direct superclass's constructor, so
                        // leaving it pointing at Object would fail verification once the
                        // superclass is the target.
                        boolean superInit = opcode == Opcodes.INVOKESPECIAL && owner.equals("java/lang/Object") && method.equals("<init>");
                        super.visitMethodInsn(opcode, superInit ? TARGET : owner, method, desc, isInterface);
                    }
                };
            }
        }, 0);
        byte[] mixed = writer.toByteArray();
        // The child loader delegates to the test's loader so that the target class and the rest
        // resolve there; defineClass is protected, which is why an anonymous subclass exposes it
        // through define.
        return new ClassLoader(MixinAbstractContraptionEntityTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(name, mixed, 0, mixed.length);
            }
        }.define();
    }

    @Test
    void contraptionBlocksReachFallingBlocksOnReadAndForTheStaleTicks() throws Exception {
        Class<?> type = mixedIn();
        // The cast holds only because the rewritten class now extends AbstractContraptionEntity.
        AbstractContraptionEntity entity = (AbstractContraptionEntity) type.getConstructor().newInstance();
        ClientLevel level = new ClientLevel();
        entity.setLevel(level);
        // The expected positions below equal the floored entity position (10, 64, -4) plus each
        // block's local offset: (0,0,0) gives (10,64,-4) and (1,2,0) gives (11,66,-4).
        entity.setPos(10.5, 64, -3.5);
        Contraption contraption = new Contraption();
        contraption.getBlocks().put(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState());
        contraption.getBlocks().put(new BlockPos(1, 2, 0), Blocks.STONE.defaultBlockState());
        // Sets contraption to the two-block contraption and staleTicks to 2, reaching into the
        // rewritten class's own declared fields.
        for (String[] field : new String[][] {{"contraption"}, {"staleTicks"}}) {
            Field f = type.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(entity, field[0].equals("contraption") ? contraption : 2);
        }
        Set<BlockPos> falling = PhysicsMod.getInstance(level).fallingBlocks;

        Method read = type.getDeclaredMethod("readAdditional", net.minecraft.nbt.CompoundTag.class, boolean.class, CallbackInfo.class);
        read.setAccessible(true);
        // Called with a null tag and a null CallbackInfo, so these arguments are not what drives
        // the result.
        read.invoke(entity, null, true, null);
        assertEquals(Set.of(new BlockPos(10, 64, -4), new BlockPos(11, 66, -4)), falling);

        // Stale ticks taken from the entity on read: two more ticks add the blocks at the entity's new place, the third not.
        Method tick = type.getDeclaredMethod("tick", CallbackInfo.class);
        tick.setAccessible(true);
        // Ticks at x = 20, 21 and 22. The first two ticks each add two new positions, for example
        // (20,64,0) and (21,66,0), bringing the set from 2 to 6; the third adds none.
        for (int x = 20; x < 23; x++) {
            entity.setPos(x, 64, 0);
            tick.invoke(entity, (Object) null);
        }
        assertEquals(6, falling.size());
        // Tears down the level's PhysicsMod instance so its fallingBlocks do not carry into other
        // tests.
        PhysicsMod.getInstance(level).destroy();
    }
}
