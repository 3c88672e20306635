/*
 * Gates the Iris mixin config on Iris being present: Mixin asks shouldApplyMixin about each mixin
 * before applying it, and the answer here depends only on whether the mod loader reports Iris,
 * never on the target or mixin name.
 */
package net.draverix.compat;

import java.util.List;
import java.util.Set;

import net.draverix.bridge.ModLoaderFunctions;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the mixins of physicsmod-iris.mixins.json only when Iris is loaded (kept out of the mixin package, as Mixin requires).
 */
public class IrisMixinPlugin implements IMixinConfigPlugin {
	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// Every mixin of the config gets the same answer, so they are applied all together or not
		// at all.
		return ModLoaderFunctions.isModLoaded("iris");
	}

	@Override
	public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		return null;
	}

	@Override
	public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
	}
}
