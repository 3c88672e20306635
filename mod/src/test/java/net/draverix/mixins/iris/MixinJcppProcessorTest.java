/*
 * Calls MixinJcppProcessor's static handlers directly. addOceanV3Define returns the pack's define
 * list unchanged unless the thread-local readingPhysicsOceanShader flag is set, in which case it
 * returns a new list with PHYSICS_OCEAN_V3 added. glslPreprocessSource rewrites the preprocessed
 * source held in the CallbackInfoReturnable: #version moves to the top and line endings become \n,
 * and the version is raised to 150 compatibility when injectIntoEntityOrShadowShader is set. A
 * null return value stays null. Each rewritten source is also compiled with glslangValidator when
 * that tool is installed.
 */
package net.draverix.mixins.iris;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.draverix.compat.Iris;
import net.draverix.util.ShaderFixes;
import net.irisshaders.iris.helpers.StringPair;
import net.irisshaders.iris.shaderpack.option.RealtimeSettings;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class MixinJcppProcessorTest {
    /** A preprocessed pack source: Windows line endings, a define before #version, GLSL 1.20. */
    private static final String PACK = "#define SHADOWS 1\r\n#version 120\r\nvarying vec4 color;\r\n"
            + "void main() { gl_Position = ftransform(); color = gl_Color; }\r\n";

    /**
     * JUnit provides a fresh temporary directory for each test, so compiles can reuse one file
     * name.
     */
    @TempDir
    Path dir;

    @Test
    void oceanDefineAndFixesWhileIrisPreprocesses() throws Exception {
        // No mixin runtime here: the handlers are run as the injections would run them.
        Method defines = MixinJcppProcessor.class.getDeclaredMethod("physicsmod$addOceanV3Define", Iterable.class);
        Method result = MixinJcppProcessor.class.getDeclaredMethod("glslPreprocessSource", String.class, Iterable.class,
                RealtimeSettings.class, CallbackInfoReturnable.class);
        defines.setAccessible(true);
        result.setAccessible(true);
        // A define list as Iris would pass it from a shader pack.
        List<StringPair> pack = List.of(new StringPair("MC_VERSION", "12110"));
        // With the flag unset, the very same list object comes back.
        assertSame(pack, defines.invoke(null, pack));
        // The flag is thread-local, and remove in finally keeps it from leaking into later code on
        // this thread.
        Iris.readingPhysicsOceanShader.set(true);
        try {
            // The ocean define is appended after the pack's own define, with the value 1.
            assertEquals(List.of(pack.get(0), new StringPair("PHYSICS_OCEAN_V3", "1")), defines.invoke(null, pack));
        } finally {
            Iris.readingPhysicsOceanShader.remove();
        }

        // The return value starts as the raw pack source, and the handler replaces it with the
        // rewritten one.
        CallbackInfoReturnable<String> info = new CallbackInfoReturnable<>("glslPreprocessSource", true, PACK);
        result.invoke(null, PACK, pack, null, info);
        String general = info.getReturnValue();
        // The #version line is moved before the define and every \r\n becomes \n; 120 stays 120
        // when no flag is set.
        assertTrue(general.startsWith("#version 120\n#define SHADOWS 1\nvarying vec4 color;\n"), general);
        compiles(general);

        // With this flag set, the same source comes out as #version 150 compatibility.
        Iris.injectIntoEntityOrShadowShader.set(true);
        try {
            info = new CallbackInfoReturnable<>("glslPreprocessSource", true, PACK);
            result.invoke(null, PACK, pack, null, info);
        } finally {
            Iris.injectIntoEntityOrShadowShader.remove();
        }
        assertTrue(info.getReturnValue().startsWith("#version 150 compatibility\n#define SHADOWS 1\n"), info.getReturnValue());
        compiles(info.getReturnValue());
        // A core-profile source comes back from applyFixes unchanged.
        assertEquals("#version 330 core\nin vec3 p;", ShaderFixes.applyFixes("#version 330 core\nin vec3 p;"));

        // A null return value is left alone rather than rewritten.
        info = new CallbackInfoReturnable<>("glslPreprocessSource", true, null);
        result.invoke(null, PACK, pack, null, info);
        assertNull(info.getReturnValue());
    }

    private void compiles(String source) throws Exception {
        // Skips the check, without failing, on machines where glslangValidator is not installed.
        Assumptions.assumeTrue(net.draverix.compat.IrisShaderInputsTest.glslang(), "glslangValidator is not installed");
        Path file = Files.writeString(dir.resolve("pack.vert"), source);
        // stderr is merged into stdout so the failure message shows the validator's full output;
        // exit code 0 means the source compiled.
        Process process = new ProcessBuilder("glslangValidator", file.toString()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), source + "\n" + output);
    }
}
