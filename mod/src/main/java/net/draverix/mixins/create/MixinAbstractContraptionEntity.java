/*
 * Keeps contraption blocks registered with the client's PhysicsMod for a few ticks after the
 * entity's data is read. Each pass adds the entity's block position to every contraption-local
 * block key and adds the resulting world position to the mod's fallingBlocks collection.
 * readAdditional runs one pass and loads the countdown from Create's staleTicks. tick runs one
 * more pass per client tick while the countdown is positive. Server-side calls and entities
 * without a contraption are skipped.
 */
package net.draverix.mixins.create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import net.draverix.physics.PhysicsMod;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = AbstractContraptionEntity.class)
public class MixinAbstractContraptionEntity {

	@Shadow(remap = false)
	private Contraption contraption;
	@Shadow(remap = false)
	private int staleTicks;
	
	/**
	 * Counts the passes tick still owes; it stays 3 until readAdditional copies the entity's own
	 * value on the client.
	 */
	@Unique
	private int physicsmod$staleTicks = 3;
	
	@Inject(at = @At("TAIL"), method = "readAdditional", remap = false)
	private void readAdditional(CompoundTag tag, boolean spawnPacket, CallbackInfo info) {
		AbstractContraptionEntity entity = (AbstractContraptionEntity)(Object)this;
		if (contraption!=null) {
			if (entity.level().isClientSide()) {
				physicsmod$staleTicks = staleTicks;
				PhysicsMod mod = PhysicsMod.getInstance(entity.level());
				BlockPos basePos = entity.blockPosition();
				for (BlockPos pos : contraption.getBlocks().keySet()) {
					// Example: local key (1, 2, 0) on an entity at block (10, 64, 5) becomes (11,
					// 66, 5).
					mod.fallingBlocks.add(new BlockPos(pos.getX()+basePos.getX(), pos.getY()+basePos.getY(), pos.getZ()+basePos.getZ()));
				}
			}
		}
	}
	
	@Inject(at = @At("HEAD"), method = "tick()V")
	private void tick(CallbackInfo info) {
		AbstractContraptionEntity entity = (AbstractContraptionEntity)(Object)this;
		if (contraption!=null) {
			if (entity.level().isClientSide()) {
				if (physicsmod$staleTicks>0) {
					PhysicsMod mod = PhysicsMod.getInstance(entity.level());
					BlockPos basePos = entity.blockPosition();
					for (BlockPos pos : contraption.getBlocks().keySet()) {
						mod.fallingBlocks.add(new BlockPos(pos.getX()+basePos.getX(), pos.getY()+basePos.getY(), pos.getZ()+basePos.getZ()));
					}
					// The countdown only goes down here, so the per-tick passes stop for good once
					// it reaches zero.
					physicsmod$staleTicks--;
				}
			}
		}
	}
	
}
