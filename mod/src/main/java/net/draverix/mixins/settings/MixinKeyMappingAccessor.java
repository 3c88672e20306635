/*
 * Reads a key mapping's bound key field through a Mixin-generated accessor, cast from a KeyMapping
 * instance.
 */
package net.draverix.mixins.settings;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface MixinKeyMappingAccessor {

    @Accessor("key")
    public InputConstants.Key getKey();

}
