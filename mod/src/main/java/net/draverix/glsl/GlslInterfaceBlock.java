/*
 * Holds one parsed GLSL interface block: its layout text, qualifiers and block name, an optional
 * instance name with its array sizes, and its members as GlslVarying values.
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
		boolean legacyVarying) {
	/**
	 * A null layout becomes an empty string and blockName must not be null, but instanceName may
	 * be null. List.copyOf rejects null lists and null elements.
	 */
	public GlslInterfaceBlock(
			String layout,
			List<String> qualifiers,
			String blockName,
			String instanceName,
			List<String> instanceArrayDimensions,
			List<GlslVarying> members,
			boolean invariant,
			boolean legacyVarying) {
		layout = layout == null ? "" : layout;
		qualifiers = List.copyOf(qualifiers);
		blockName = Objects.requireNonNull(blockName, "blockName");
		instanceArrayDimensions = List.copyOf(instanceArrayDimensions);
		members = List.copyOf(members);
		this.layout = layout;
		this.qualifiers = qualifiers;
		this.blockName = blockName;
		this.instanceName = instanceName;
		this.instanceArrayDimensions = instanceArrayDimensions;
		this.members = members;
		this.invariant = invariant;
		this.legacyVarying = legacyVarying;
	}

	/**
	 * For example, ["2", "N"] gives "[2][N]", and no dimensions give "".
	 */
	public String instanceArraySuffix() {
		StringBuilder result = new StringBuilder();
		for (String dimension : instanceArrayDimensions) {
			result.append('[').append(dimension).append(']');
		}
		return result.toString();
	}
}
