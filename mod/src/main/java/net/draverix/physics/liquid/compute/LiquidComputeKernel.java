/*
 * Builds the GLSL source of one liquid compute kernel. The result is the caller's header, a fixed
 * work-group size of 256, one uniform declaration per field in field order, and then the kernel's
 * .comp body with each #include line replaced by the included file's text. Instances are
 * immutable: of, with and named each return a new kernel, which lets LiquidKernelId build shared
 * field sets and then rename them. A shader file that is missing or cannot be read throws
 * IllegalStateException.
 */
package net.draverix.physics.liquid.compute;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One liquid compute kernel: its GLSL body from /assets/physicsmod/compute/liquid/&lt;name&gt;.comp
 * and the uniforms its dispatches set, declared ahead of the body.
 */
final class LiquidComputeKernel {
    record Field(String type, String name) {
    }

    private static final String FOLDER = "/assets/physicsmod/compute/liquid/";
    /**
     * Multiline mode makes ^ and $ match at each line, so only a whole line such as #include
     * "common.glsl" matches. Included text is not scanned again, so nested includes stay as
     * written.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^#include \"([\\w.]+)\"$");

    private final String name;
    private final List<Field> fields;

    private LiquidComputeKernel(String name, List<Field> fields) {
        this.name = name;
        // The copy is unmodifiable, so fields() can hand it out directly.
        this.fields = List.copyOf(fields);
    }

    /** A kernel with fields given as "type name" pairs. */
    static LiquidComputeKernel of(String name, String... fields) {
        List<Field> list = new ArrayList<>();
        for (String field : fields) {
            // "int uDt" splits into type "int" and name "uDt". A field written without a space
            // throws ArrayIndexOutOfBoundsException here.
            String[] parts = field.split(" ");
            list.add(new Field(parts[0], parts[1]));
        }
        return new LiquidComputeKernel(name, list);
    }

    /** The same kernel with more fields. */
    LiquidComputeKernel with(String... fields) {
        List<Field> list = new ArrayList<>(this.fields);
        // of is reused only to parse the new pairs; the name passed to it is discarded.
        list.addAll(of(name, fields).fields);
        return new LiquidComputeKernel(name, list);
    }

    /**
     * Used to give a name to the empty-named field sets in LiquidKernelId.Fields.
     */
    LiquidComputeKernel named(String newName) {
        return new LiquidComputeKernel(newName, fields);
    }

    String name() {
        return name;
    }

    List<Field> fields() {
        return fields;
    }

    String openGlSource(String header) {
        StringBuilder source = new StringBuilder(header);
        source.append("layout(local_size_x = 256) in;\n");
        for (Field field : fields) {
            source.append("uniform ").append(field.type()).append(' ').append(field.name()).append(";\n");
        }
        Matcher include = INCLUDE.matcher(read(name + ".comp"));
        StringBuilder body = new StringBuilder();
        while (include.find()) {
            // quoteReplacement is needed because appendReplacement would otherwise treat any $ or
            // \ in the shader text as a group reference.
            include.appendReplacement(body, Matcher.quoteReplacement(read(include.group(1))));
        }
        include.appendTail(body);
        return source.append(body).toString();
    }

    private static String read(String file) {
        try (InputStream stream = LiquidComputeKernel.class.getResourceAsStream(FOLDER + file)) {
            if (stream == null) {
                throw new IllegalStateException("Missing liquid shader " + file);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Unreadable liquid shader " + file, exception);
        }
    }
}
