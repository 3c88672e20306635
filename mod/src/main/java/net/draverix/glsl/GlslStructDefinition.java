/*
 * Holds a GLSL struct's name, declaration text and dependency names; a null name, declaration,
 * list or list element throws.
 */
package net.draverix.glsl;

import java.util.List;
import java.util.Objects;

public record GlslStructDefinition(String name, String declaration, List<String> dependencies) {
    public GlslStructDefinition {
        name = Objects.requireNonNull(name, "name");
        declaration = Objects.requireNonNull(declaration, "declaration");
        dependencies = List.copyOf(dependencies);
    }
}
