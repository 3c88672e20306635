/*
 * Describes one struct type by its name, declaration text and the names it depends on. Name and
 * declaration must be non-null.
 */
package net.draverix.glsl;

import java.util.List;
import java.util.Objects;

public record GlslStructDefinition(
	String name,
	String declaration,
	List<String> dependencies
) {
	public GlslStructDefinition {
		name = Objects.requireNonNull(name, "name");
		declaration = Objects.requireNonNull(declaration, "declaration");
		dependencies = List.copyOf(dependencies);
	}
}
