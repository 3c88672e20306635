/*
 * Sorts a GLSL type name into a shape, a scalar kind and column and row counts, so callers can ask
 * whether its values are discrete, double precision or smoothly numeric, and how to write a zero
 * literal. parse checks the five scalar names first, then vector, matrix and opaque forms in turn.
 * Anything else falls back to OTHER with zero dimensions, including struct names and blank input.
 * Matching is exact and case sensitive, so surrounding whitespace or array brackets also give
 * OTHER.
 */
package net.draverix.glsl;

import java.util.Optional;

public record GlslType(String name, Shape shape, ScalarKind scalarKind, int columns, int rows) {
    public static GlslType parse(String rawType) {
        // Null or blank input gives an OTHER type with an empty name instead of throwing; a blank
        // string's own text is not kept.
        if (rawType == null || rawType.isBlank()) {
            return other("");
        }
        return switch (rawType) {
            case "bool" -> scalar(rawType, ScalarKind.BOOLEAN);
            case "int" -> scalar(rawType, ScalarKind.SIGNED_INTEGER);
            case "uint" -> scalar(rawType, ScalarKind.UNSIGNED_INTEGER);
            case "float" -> scalar(rawType, ScalarKind.FLOAT);
            case "double" -> scalar(rawType, ScalarKind.DOUBLE);
            default -> parseComposite(rawType);
        };
    }

    private static GlslType scalar(String name, ScalarKind scalarKind) {
        return new GlslType(name, Shape.SCALAR, scalarKind, 1, 1);
    }

    /**
     * Each sub-parser returns OTHER when the name doesn't fit its form, which is the signal to try
     * the next one.
     */
    private static GlslType parseComposite(String rawType) {
        GlslType vector = parseVector(rawType);
        if (vector.shape != Shape.OTHER) {
            return vector;
        }

        GlslType matrix = parseMatrix(rawType);
        if (matrix.shape != Shape.OTHER) {
            return matrix;
        }

        // Opaque types are matched by prefix alone, so any name starting with sampler or image
        // counts (e.g. sampler2D, uimage3D), along with the exact name atomic_uint, all with zero
        // dimensions.
        if (rawType.startsWith("sampler")
                || rawType.startsWith("isampler")
                || rawType.startsWith("usampler")
                || rawType.startsWith("image")
                || rawType.startsWith("iimage")
                || rawType.startsWith("uimage")
                || rawType.equals("atomic_uint")) {
            return new GlslType(rawType, Shape.OPAQUE, ScalarKind.NONE, 0, 0);
        }

        return other(rawType);
    }

    private static GlslType parseVector(String rawType) {
        String prefix;
        ScalarKind scalarKind;
        if (rawType.startsWith("bvec")) {
            prefix = "bvec";
            scalarKind = ScalarKind.BOOLEAN;
        } else if (rawType.startsWith("ivec")) {
            prefix = "ivec";
            scalarKind = ScalarKind.SIGNED_INTEGER;
        } else if (rawType.startsWith("uvec")) {
            prefix = "uvec";
            scalarKind = ScalarKind.UNSIGNED_INTEGER;
        } else if (rawType.startsWith("dvec")) {
            prefix = "dvec";
            scalarKind = ScalarKind.DOUBLE;
        } else if (rawType.startsWith("vec")) {
            prefix = "vec";
            scalarKind = ScalarKind.FLOAT;
        } else {
            return other(rawType);
        }

        // Exactly one character must follow the prefix: "vec3" has length 4 = 3 + 1 and passes,
        // while "vec" or "vec10" become OTHER.
        if (rawType.length() != prefix.length() + 1) {
            return other(rawType);
        }
        int dimension = dimension(rawType.charAt(prefix.length()));
        // A vector is stored as one column with dimension rows, e.g. ivec4 gives SIGNED_INTEGER,
        // columns 1, rows 4; a digit outside 2–4 such as vec5 gives OTHER.
        return dimension == 0 ? other(rawType) : new GlslType(rawType, Shape.VECTOR, scalarKind, 1, dimension);
    }

    private static GlslType parseMatrix(String rawType) {
        String prefix;
        ScalarKind scalarKind;
        if (rawType.startsWith("dmat")) {
            prefix = "dmat";
            scalarKind = ScalarKind.DOUBLE;
        } else if (rawType.startsWith("mat")) {
            prefix = "mat";
            scalarKind = ScalarKind.FLOAT;
        } else {
            return other(rawType);
        }

        // The suffix is either one digit (square) or digit, 'x', digit: mat3 gives 3×3, dmat3x2
        // gives DOUBLE with columns 3 and rows 2; any other length, separator or out-of-range
        // digit falls through to OTHER.
        String suffix = rawType.substring(prefix.length());
        if (suffix.length() == 1) {
            int dimension = dimension(suffix.charAt(0));
            if (dimension != 0) {
                return new GlslType(rawType, Shape.MATRIX, scalarKind, dimension, dimension);
            }
        } else if (suffix.length() == 3 && suffix.charAt(1) == 'x') {
            int columns = dimension(suffix.charAt(0));
            int rows = dimension(suffix.charAt(2));
            if (columns != 0 && rows != 0) {
                return new GlslType(rawType, Shape.MATRIX, scalarKind, columns, rows);
            }
        }

        return other(rawType);
    }

    /**
     * Fallback for unrecognized names: keeps the raw text as the name, with kind NONE and zero
     * columns and rows.
     */
    private static GlslType other(String rawType) {
        return new GlslType(rawType, Shape.OTHER, ScalarKind.NONE, 0, 0);
    }

    /**
     * Maps '2', '3' and '4' to their numeric value ('3' - '0' = 3); every other character returns
     * 0, which the callers treat as no match.
     */
    private static int dimension(char value) {
        return value >= '2' && value <= '4' ? value - '0' : 0;
    }

    public boolean isBuiltinValueType() {
        return shape == Shape.SCALAR || shape == Shape.VECTOR || shape == Shape.MATRIX;
    }

    /**
     * Boolean and integer kinds count as discrete in any shape, plus every OPAQUE type; float,
     * double and OTHER types are not discrete.
     */
    public boolean isDiscrete() {
        return scalarKind == ScalarKind.BOOLEAN
                || scalarKind == ScalarKind.SIGNED_INTEGER
                || scalarKind == ScalarKind.UNSIGNED_INTEGER
                || shape == Shape.OPAQUE;
    }

    public boolean isDoublePrecision() {
        return scalarKind == ScalarKind.DOUBLE;
    }

    /**
     * Needs a scalar, vector or matrix of float or double, so opaque and OTHER types, whose kind
     * is NONE, return false.
     */
    public boolean isSmoothNumeric() {
        return isBuiltinValueType() && (scalarKind == ScalarKind.FLOAT || scalarKind == ScalarKind.DOUBLE);
    }

    /**
     * Builds a constructor-style literal from the name, e.g. vec3 gives "vec3(0)" and mat4 gives
     * "mat4(0)"; opaque and OTHER types give empty.
     */
    public Optional<String> zeroValueExpression() {
        return isBuiltinValueType()
                ? Optional.of(name + "(0)")
                : Optional.empty();
    }

    /**
     * OTHER covers everything parse doesn't recognize, including struct names and blank input.
     */
    public enum Shape {
        SCALAR,
        VECTOR,
        MATRIX,
        OPAQUE,
        OTHER
    }

    /**
     * NONE is the kind given to OPAQUE and OTHER types.
     */
    public enum ScalarKind {
        BOOLEAN,
        SIGNED_INTEGER,
        UNSIGNED_INTEGER,
        FLOAT,
        DOUBLE,
        NONE
    }
}
