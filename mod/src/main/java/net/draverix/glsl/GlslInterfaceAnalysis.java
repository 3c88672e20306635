/*
 * Pairs a parsed shader interface with per-name reference counts and answers which declared names
 * are used. Map.copyOf makes the counts immutable and throws on null keys or values. Names missing
 * from the map count as zero.
 */
package net.draverix.glsl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record GlslInterfaceAnalysis(GlslShaderInterface shaderInterface,
                                    Map<String, Integer> referenceCounts) {
    public GlslInterfaceAnalysis {
        referenceCounts = Map.copyOf(referenceCounts);
    }

    public int referenceCount(String name) {
        return referenceCounts.getOrDefault(name, 0);
    }

    public boolean isReferenced(String name) {
        return referenceCount(name) > 0;
    }

    /**
     * Only names are compared, so a member of any interface block counts as declared just like a
     * loose variable.
     */
    public boolean declares(String name) {
        for (GlslVarying variable : shaderInterface.variables()) {
            if (variable.name().equals(name)) {
                return true;
            }
        }
        for (GlslInterfaceBlock block : shaderInterface.blocks()) {
            for (GlslVarying member : block.members()) {
                if (member.name().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects referenced names from loose variables and block members, keeping a shared name
     * once. Set.copyOf does not keep insertion order.
     */
    public Set<String> referencedNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (GlslVarying variable : shaderInterface.variables()) {
            if (isReferenced(variable.name())) {
                names.add(variable.name());
            }
        }
        for (GlslInterfaceBlock block : shaderInterface.blocks()) {
            for (GlslVarying member : block.members()) {
                if (isReferenced(member.name())) {
                    names.add(member.name());
                }
            }
        }
        return Set.copyOf(names);
    }

    /**
     * Unlike referencedNames, this leaves out block members and keeps the order that variables()
     * yields.
     */
    public List<GlslVarying> referencedVariables() {
        return shaderInterface.variables().stream()
                .filter(variable -> isReferenced(variable.name()))
                .toList();
    }
}
