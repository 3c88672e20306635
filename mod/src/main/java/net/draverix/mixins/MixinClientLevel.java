package net.draverix.mixins;

import net.draverix.physics.PhysicsMod;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Every block the client level changes (the server's updates and the player's own) reaches the
 * level's physics world, which hands it to its domains on the next tick.
 */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevel extends Level {
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"))
    protected void physicsmod$blockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo info) {
        PhysicsMod.getInstance(this).getPhysicsWorld().blockUpdate(pos);
    }
}
