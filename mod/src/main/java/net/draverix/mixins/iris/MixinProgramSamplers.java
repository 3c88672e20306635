/*
 * While either ocean-shader flag is set, widens the set of reserved texture units that Iris's
 * ProgramSamplers builder receives. Otherwise the set passes through unchanged.
 */
package net.draverix.mixins.iris;

import java.util.HashSet;
import java.util.Set;

import net.draverix.compat.Iris;
import net.irisshaders.iris.gl.program.ProgramSamplers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(ProgramSamplers.class)
public final class MixinProgramSamplers {

    @ModifyArg(method = "builder", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/program/ProgramSamplers$Builder;<init>(ILjava/util/Set;)V"), index = 1)
    private static Set<Integer> physicsmod$reserveFftUnits(Set<Integer> reservedUnits) {
        boolean useOceanV2 = Iris.compilingOceanShader.get();
        boolean useOceanV3 = Iris.compilingOceanFftShader.get();
        if (!useOceanV2 && !useOceanV3) {
            return reservedUnits;
        }

        // The incoming set is copied rather than modified. Units 3 to 5 are added for either ocean
        // shader, and units 6 and 7 are added as well when the FFT flag is set.
        Set<Integer> copy = new HashSet<>(reservedUnits);
        copy.add(3);
        copy.add(4);
        copy.add(5);
        if (useOceanV3) {
            copy.add(6);
            copy.add(7);
        }
        return copy;
    }

}
