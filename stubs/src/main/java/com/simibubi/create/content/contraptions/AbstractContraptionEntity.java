// Stand-in for Create: the entity that carries a contraption (the mixin target; its contraption and
// stale ticks live in the mixin's shadows here).
package com.simibubi.create.content.contraptions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public class AbstractContraptionEntity extends Entity {
    public AbstractContraptionEntity() {
        super(1, 1);
    }

    protected void readAdditional(CompoundTag tag, boolean spawnPacket) {
    }

    public void tick() {
    }
}
