/*
 * Holds one parsed shader varying declaration and answers interpolation questions about it by
 * re-parsing its type string through GlslType on each call. The constructor turns a null layout
 * into an empty string, requires type and name, and copies the qualifier and array lists into
 * unmodifiable lists.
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
        layout = layout == null ? "" : layout;
        qualifiers = List.copyOf(qualifiers);
        type = Objects.requireNonNull(type, "type");
        name = Objects.requireNonNull(name, "name");
        arrayDimensions = List.copyOf(arrayDimensions);
    }

    /**
     * Rebuilds the brackets in declaration order, e.g. dimensions ["2", "3"] give "[2][3]"; an
     * empty list gives an empty string.
     */
    public String arraySuffix() {
        StringBuilder arraySyntax = new StringBuilder();
        for (String dimension : arrayDimensions) {
            arraySyntax.append('[').append(dimension).append(']');
        }
        return arraySyntax.toString();
    }

    public GlslType typeInfo() {
        return GlslType.parse(type);
    }

    /**
     * Any array dimension makes the result empty; only a non-array built-in value type gets a
     * literal such as vec2(0).
     */
    public Optional<String> zeroValueExpression() {
        return arrayDimensions.isEmpty()
                ? typeInfo().zeroValueExpression()
                : Optional.empty();
    }

    /**
     * True if "flat" is an explicit qualifier or the type is discrete, so an unqualified ivec2
     * still reports flat.
     */
    public boolean isFlat() {
        return qualifiers.contains("flat") || isDiscreteType();
    }

    public boolean isDoublePrecision() {
        return typeInfo().isDoublePrecision();
    }

    public boolean isSmoothNumericType() {
        return typeInfo().isSmoothNumeric();
    }

    private boolean isDiscreteType() {
        return typeInfo().isDiscrete();
    }
}
