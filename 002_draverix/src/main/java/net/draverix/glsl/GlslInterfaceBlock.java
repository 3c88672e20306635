/*
 * Holds one parsed interface block with its layout, qualifiers, names, instance array dimensions
 * and member varyings. Every list is copied, and a null layout becomes an empty string.
 */
package net.draverix.glsl;

import java.util.List;
import java.util.Objects;

public record GlslInterfaceBlock(
	String layout,
	List<String> qualifiers,
	String blockName,
	String instanceName,
	List<String> instanceArrayDimensions,
	List<GlslVarying> members,
	boolean invariant,
	boolean legacyVarying
) {
	public GlslInterfaceBlock {
		layout = layout == null ? "" : layout;
		qualifiers = List.copyOf(qualifiers);
		blockName = Objects.requireNonNull(blockName, "blockName");
		instanceArrayDimensions = List.copyOf(instanceArrayDimensions);
		members = List.copyOf(members);
	}

	/**
	 * Rebuilds the declaration brackets: dimensions "2" and "N" give "[2][N]", and no dimensions
	 * give an empty string.
	 */
	public String instanceArraySuffix() {
		StringBuilder suffix = new StringBuilder();
		for (String dimension : this.instanceArrayDimensions) {
			suffix.append('[').append(dimension).append(']');
		}
		return suffix.toString();
	}
}
