/*
 * Exposes AbstractWidget's private hover and focus fields and its tooltip update, so other code
 * can read or set hover state, set focus and refresh the tooltip directly.
 */
package net.draverix.mixins.guiphysics;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractWidget.class)
public interface MixinAbstractWidgetAccessor {

    @Accessor("isHovered")
    public boolean getIsHovered();
    
    @Accessor("isHovered")
    public void setIsHovered(boolean isHovered);

    @Accessor("focused")
    public void setFocused(boolean focused);

    @Invoker("updateTooltip")
    public void invokeUpdateTooltip();
    
}
