/*
 * Lets other code set the Iris hand renderer's private renderingSolid flag; @Pseudo allows the
 * target class to be absent.
 */
package net.draverix.mixins.iris;

import net.irisshaders.iris.pathways.HandRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(value = HandRenderer.class, remap = false)
public interface MixinHandRendererAccessor {

    @Accessor("renderingSolid")
    public void setRenderingSolid(boolean state);
    
}
