package net.draverix.physics.liquid.compute;

import java.util.HashMap;
import java.util.Map;

import org.joml.Vector3f;

/** The uniform values of one kernel dispatch, by name. */
final class LiquidShaderParameters {
    private final Map<String, Object> values = new HashMap<>();

    LiquidShaderParameters set(String name, int value) {
        values.put(name, value);
        return this;
    }

    LiquidShaderParameters set(String name, float value) {
        values.put(name, value);
        return this;
    }

    LiquidShaderParameters set(String name, Vector3f value) {
        values.put(name, value);
        return this;
    }

    /** An unsigned 32-bit value given in an int's bits. */
    LiquidShaderParameters setUnsigned(String name, int value) {
        values.put(name, Integer.toUnsignedLong(value));
        return this;
    }

    Object get(String name) {
        return values.get(name);
    }
}
