/*
 * Reads a UTF-8 shader text resource from the classpath and recursively inlines #include lines,
 * resolving each name relative to the including file's directory. A set of the files currently
 * being expanded detects circular includes. Entries leave the set on exit, so the same file may be
 * included from separate branches.
 */
package net.draverix.render.fft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ShaderSource {
    private static final Pattern INCLUDE = Pattern.compile(
            "\\s*#include\\s+\"([\\w.-]+)\"\\s*");

    private ShaderSource() {
    }

    static String load(String resource) {
        return load(resource, new HashSet<>());
    }

    private static String load(String resource, Set<String> activeResources) {
        // A resource already on the active chain means it includes itself, directly or indirectly.
        if (!activeResources.add(resource)) {
            throw new IllegalArgumentException("Circular shader include: " + resource);
        }
        try (InputStream stream = ShaderSource.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IllegalArgumentException("Missing shader resource: " + resource);
            }
            String source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            // Keeps everything up to and including the last slash, for example "/a/b/x.comp" gives
            // "/a/b/".
            String directory = resource.substring(0, resource.lastIndexOf('/') + 1);
            StringBuilder expanded = new StringBuilder();
            // Lines are split on any line break and rejoined with '\n', so CRLF input is
            // normalized and every line, including the last, ends with a newline.
            for (String line : source.split("\\R")) {
                Matcher include = INCLUDE.matcher(line);
                if (include.matches()) {
                    // The whole include line is replaced by the expanded file text, which already
                    // ends in a newline.
                    expanded.append(load(directory + include.group(1), activeResources));
                } else {
                    expanded.append(line).append('\n');
                }
            }
            return expanded.toString();
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read shader: " + resource, error);
        } finally {
            // Removal happens in finally so that sibling includes can load the same file again,
            // even after an error.
            activeResources.remove(resource);
        }
    }
}
