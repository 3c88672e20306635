/*
 * Ocean program, loaded as either the "ocean" or the "ocean_fft" variant, that can optionally gain
 * tessellation control and evaluation stages. attachTessellation inlines the includes of the
 * program's vertex and fragment sources and hands them to OceanTessellation for stage sources. It
 * then compiles and attaches those stages. After the program links, finishTessellationLink checks
 * the result and relinks without the stages if linking failed. Stage ids live in fields between
 * the two calls and are zeroed once released. Any failure turns ConfigClient.oceanTessellation
 * off, so later calls return at once.
 */
package net.draverix.render.shader;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draverix.config.ConfigClient;
import net.draverix.opengl.GL32Compat;
import net.draverix.physics.StarterClient;
import net.draverix.physics.ocean.OceanTessellation;
import net.minecraft.client.renderer.ShaderInstance;

import static org.lwjgl.opengl.GL20C.*;

public class OceanShader extends ShaderInstance {
	/**
	 * Both are zero unless attachTessellation succeeded and finishTessellationLink has not yet
	 * run.
	 */
	private int controlStage, evaluationStage;

	public OceanShader() throws IOException {
		this(false);
	}

	public OceanShader(boolean fft) throws IOException {
		// The flag only picks the program name, and the vertex format is BLOCK.
		super(new ShaderResourceProvider(), fft ? "ocean_fft" : "ocean", DefaultVertexFormat.BLOCK);
	}

	/**
	 * Compile the TCS/TES pair and attach it to this program. Runs only when ocean
	 * tessellation is enabled and supported; on failure tessellation is turned off.
	 */
	public void attachTessellation() {
		if (!ConfigClient.oceanTessellation || !GL32Compat.supportsTessellationShaders()) return;

		try {
			// The variant is recovered from the name because the constructor argument is not
			// stored.
			boolean fft = this.getName().equals("ocean_fft");
			// Each source is expanded with its own fresh set, so includes shared by both stages
			// are inlined into each one.
			String base = "/assets/physicsmod/shaders/core/" + this.getName();
			var stages = OceanTessellation.create(
					expanded(base + ".vsh", new HashSet<>()), expanded(base + ".fsh", new HashSet<>()), fft);
			controlStage = compile(GL32Compat.tessellationControlShader(), stages.controlSource());
			evaluationStage = compile(GL32Compat.tessellationEvaluationShader(), stages.evaluationSource());
			glAttachShader(getId(), controlStage);
			glAttachShader(getId(), evaluationStage);
		} catch (RuntimeException error) {
			// compile deletes a stage that fails on its own. Only a control stage already stored,
			// when the evaluation compile throws, still needs deleting here.
			if (controlStage != 0) glDeleteShader(controlStage);
			if (evaluationStage != 0) glDeleteShader(evaluationStage);
			controlStage = evaluationStage = 0;
			ConfigClient.oceanTessellation = false;
			StarterClient.logger.warn("Ocean tessellation compilation failed; using the base ocean mesh", error);
		}
	}

	/**
	 * Check the link of a program set up by {@link #attachTessellation()}; on failure
	 * detach the tessellation stages and relink without them.
	 */
	public void finishTessellationLink() {
		// Nothing was attached, so there is no tessellation link to check.
		if (controlStage == 0) return;
		if (glGetProgrami(getId(), GL_LINK_STATUS) == GL_FALSE) {
			StarterClient.logger.warn("Ocean tessellation link failed; using the base ocean mesh: {}", glGetProgramInfoLog(getId()));
			glDetachShader(getId(), controlStage);
			glDetachShader(getId(), evaluationStage);
			// Relinking without the stages leaves the program usable with the base pipeline.
			glLinkProgram(getId());
			ConfigClient.oceanTessellation = false;
		}
		// In both outcomes the stage objects are no longer needed once linking is done, and
		// deleting an attached shader only flags it for deletion.
		glDeleteShader(controlStage);
		glDeleteShader(evaluationStage);
		controlStage = evaluationStage = 0;
	}

	private static int compile(int type, String source) {
		int shader = glCreateShader(type);
		// Tessellation stages are compiled against the core profile.
		glShaderSource(shader, source.replace("#version 400 compatibility", "#version 400 core"));
		glCompileShader(shader);
		// The failed shader object is freed before throwing, so callers never receive an id for
		// it.
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
			String message = glGetShaderInfoLog(shader);
			glDeleteShader(shader);
			throw new IllegalStateException("Ocean tessellation: " + message);
		}
		return shader;
	}

	/**
	 * Inlines #moj_import includes so each GLSL stage is handed to the driver as
	 * one source string.
	 */
	private static final Pattern INCLUDE =
			Pattern.compile("\\s*#moj_import\\s+[<\"]([^>\"]+)[>\"]\\s*");

	private static String expanded(String path, Set<String> included) {
		// A path already expanded yields an empty string, so each include is inlined once and
		// cycles end. For example, if a imports b and b imports a, the second visit of a
		// contributes "".
		if (!included.add(path)) return "";
		try(InputStream in = OceanShader.class.getResourceAsStream(path)) {
			if (in == null) throw new IOException("Missing ocean shader " + path);
			var out = new StringBuilder();
			// Splits on any line break and re-terminates each kept line with a newline.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
				Matcher match = INCLUDE.matcher(line);
				// The pattern must match the whole line, and include names resolve under
				// shaders/include/.
				if (match.matches()) out.append(expanded("/assets/physicsmod/shaders/include/" + match.group(1), included));
				else out.append(line).append('\n');
			}
			return out.toString();
		} catch (IOException error) {
			// Wrapping the IOException as a RuntimeException lets attachTessellation's catch
			// handle a missing resource.
			throw new IllegalStateException(error);
		}
	}
}
