/*
 * Answers name lookups over one shader's output interface, using a per-name reference count map
 * supplied at construction. Counts decide what is referenced, while the interface's loose
 * variables and block members decide what is declared. referencedNames joins the two by keeping
 * declared names whose count is positive.
 */
package net.draverix.glsl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record GlslInterfaceAnalysis(
	GlslShaderInterface shaderInterface,
	Map<String, Integer> referenceCounts
) {
	public GlslInterfaceAnalysis {
		// Map.copyOf detaches the map from the caller's copy and rejects null keys or values.
		referenceCounts = Map.copyOf(referenceCounts);
	}

	public int referenceCount(String name) {
		// Names missing from the map count as zero, so an unknown name reads as unreferenced.
		return this.referenceCounts.getOrDefault(name, 0);
	}

	public boolean isReferenced(String name) {
		return this.referenceCount(name) > 0;
	}

	public boolean declares(String name) {
		for (GlslVarying variable : this.shaderInterface.variables()) {
			if (variable.name().equals(name)) {
				return true;
			}
		}

		for (GlslInterfaceBlock block : this.shaderInterface.blocks()) {
			for (GlslVarying member : block.members()) {
				if (member.name().equals(name)) {
					return true;
				}
			}
		}

		return false;
	}

	public Set<String> referencedNames() {
		// A name declared both loose and inside a block, or in two blocks, ends up here only once.
		Set<String> names = new LinkedHashSet<>();
		for (GlslVarying variable : this.shaderInterface.variables()) {
			if (this.isReferenced(variable.name())) {
				names.add(variable.name());
			}
		}

		for (GlslInterfaceBlock block : this.shaderInterface.blocks()) {
			for (GlslVarying member : block.members()) {
				if (this.isReferenced(member.name())) {
					names.add(member.name());
				}
			}
		}

		return Set.copyOf(names);
	}

	/**
	 * Unlike referencedNames, this checks only loose variables, never block members.
	 */
	public List<GlslVarying> referencedVariables() {
		return this.shaderInterface.variables().stream()
			.filter(variable -> this.isReferenced(variable.name()))
			.toList();
	}
}
