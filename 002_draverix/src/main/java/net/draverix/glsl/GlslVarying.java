/*
 * Describes one declared varying. Type questions go through GlslType.parse of the type string,
 * which every typeInfo call runs again.
 */
package net.draverix.glsl;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record GlslVarying(
	String layout,
	List<String> qualifiers,
	String type,
	String name,
	List<String> arrayDimensions,
	boolean invariant,
	boolean legacyVarying
) {
	public GlslVarying {
		// A missing layout becomes an empty string instead of staying null.
		layout = layout == null ? "" : layout;
		qualifiers = List.copyOf(qualifiers);
		type = Objects.requireNonNull(type, "type");
		name = Objects.requireNonNull(name, "name");
		arrayDimensions = List.copyOf(arrayDimensions);
	}

	/**
	 * Renders brackets the same way as GlslInterfaceBlock.instanceArraySuffix; a single dimension
	 * "4" gives "[4]".
	 */
	public String arraySuffix() {
		StringBuilder suffix = new StringBuilder();
		for (String dimension : this.arrayDimensions) {
			suffix.append('[').append(dimension).append(']');
		}
		return suffix.toString();
	}

	public GlslType typeInfo() {
		return GlslType.parse(this.type);
	}

	public Optional<String> zeroValueExpression() {
		// Any array declaration gets no zero expression, even one with a single dimension.
		if (!this.arrayDimensions.isEmpty()) {
			return Optional.empty();
		}

		return this.typeInfo().zeroValueExpression();
	}

	public boolean isFlat() {
		// Counts as flat either through an explicit flat qualifier or when the parsed type is
		// discrete.
		return this.qualifiers.contains("flat") || this.isDiscreteType();
	}

	public boolean isDoublePrecision() {
		return this.typeInfo().isDoublePrecision();
	}

	public boolean isSmoothNumericType() {
		return this.typeInfo().isSmoothNumeric();
	}

	private boolean isDiscreteType() {
		return this.typeInfo().isDiscrete();
	}
}
