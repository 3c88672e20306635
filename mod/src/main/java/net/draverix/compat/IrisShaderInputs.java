/*
 * Rewrites Iris shader sources so they can draw with the given vertex formats. It first gathers
 * the element formats of every non-dummy element, skipping null formats. In the vertex stage, each
 * declared input is then handled in one of three ways: dropped when unused and absent, fed from
 * the PhysicsIrisDraw uniform block when it is a known draw attribute that is absent, or retyped
 * to match its element's component type. Every non-null stage also gets the inverse-transpose
 * normal matrix guarded by the block's flag, and has the block inserted. Stages with null source
 * are left out of the result.
 */
package net.draverix.compat;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draverix.glsl.GlslInterfaceAnalysis;
import net.draverix.glsl.GlslInterfaceAnalyzer;
import net.draverix.glsl.GlslVarying;
import net.draverix.render.util.DummyVertexFormat;
import net.draverix.util.GLSLModifier;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public final class IrisShaderInputs {

	/**
	 * These names must match IrisDrawState.ATTRIBUTES, which owns the slots behind these block
	 * members.
	 */
	private static final Set<String> DRAW_ATTRIBUTES = Set.of("Color", "UV0", "UV1", "UV2",
			"iris_Entity", "mc_Entity", "Normal", "mc_midTexCoord", "at_tangent", "at_midBlock");
	/**
	 * This is matched as exact code text, so a differently written normal matrix expression is
	 * left unchanged.
	 */
	private static final String NORMAL_MATRIX = "transpose(inverse(mat3(iris_transforms.ModelViewMat)))";
	/**
	 * The member order mirrors IrisDrawState's int array: 10 vec4 slots, a mat4 (4 slots), and
	 * flags, 240 bytes in all.
	 */
	private static final String BLOCK = """
			layout(std140) uniform PhysicsIrisDraw {
			    vec4 physics_draw_Color;
			    vec4 physics_draw_UV0;
			    ivec4 physics_draw_UV1;
			    ivec4 physics_draw_UV2;
			    ivec4 physics_draw_iris_Entity;
			    ivec4 physics_draw_mc_Entity;
			    vec4 physics_draw_Normal;
			    vec4 physics_draw_mc_midTexCoord;
			    vec4 physics_draw_at_tangent;
			    vec4 physics_draw_at_midBlock;
			    mat4 physics_draw_NormalMatrix;
			    ivec4 physics_draw_Flags;
			};
			""";

	public static Map<PatchShaderType, String> patch(Map<PatchShaderType, String> shaders, List<VertexFormat> formats) {
		Map<String, GpuFormat> elementFormats = new HashMap<>();
		for (VertexFormat format : formats) {
			if (format == null) {
				continue;
			}
			for (int i = 0; i < format.getElements().size(); i++) {
				if (!DummyVertexFormat.isDummy(format, i)) {
					VertexFormatElement element = format.getElements().get(i);
					// When formats share an element name, the later one wins.
					elementFormats.put(element.name(), element.format());
				}
			}
		}

		EnumMap<PatchShaderType, String> result = new EnumMap<>(PatchShaderType.class);
		shaders.forEach((type, source) -> {
			if (source == null) {
				return;
			}

			if (type == PatchShaderType.VERTEX) {
				GlslInterfaceAnalysis analysis = new GlslInterfaceAnalyzer().analyzeInputsWithUsage(source);
				Map<String, GLSLModifier.InputRewrite> rewrites = new HashMap<>();
				for (GlslVarying input : analysis.shaderInterface().variables()) {
					String irisName = input.name();
					String name = attributeName(irisName);
					String glslType = input.type();
					GpuFormat format = elementFormats.get(name);

					// Unused inputs without a vertex attribute are dropped entirely
					if (format == null && !analysis.isReferenced(irisName)) {
						rewrites.put(irisName, new GLSLModifier.InputRewrite(null, null));
						continue;
					}
					// Missing attributes are read from the per-draw uniform block instead
					if (format == null && DRAW_ATTRIBUTES.contains(name)) {
						// Picks the components by type suffix: a vec3 UV0 becomes
						// vec3(physics_draw_UV0.xyz), and a scalar float reads .x.
						String swizzle = glslType.endsWith("2") ? ".xy" : glslType.endsWith("3") ? ".xyz"
								: glslType.endsWith("4") ? "" : ".x";
						rewrites.put(irisName, new GLSLModifier.InputRewrite(null,
								glslType + "(physics_draw_" + name + swizzle + ")"));
						continue;
					}
					// Match the declared input type to the component type of the vertex format
					if (format != null && input.arrayDimensions().isEmpty()) {
						String componentType = format.componentType().name();
						// Example: a vec4 input over a SINT_ component is redeclared ivec4, and
						// its uses become vec4(name).
						String scalar = componentType.startsWith("UINT_") ? "uint"
								: componentType.startsWith("SINT_") ? "int" : "float";
						String replacement = glslType.matches("[iu]?vec[234]")
								? (scalar.equals("uint") ? "u" : scalar.equals("int") ? "i" : "")
								+ glslType.substring(glslType.indexOf("vec")) : scalar;
						if (!glslType.equals(replacement)) {
							rewrites.put(irisName, new GLSLModifier.InputRewrite(replacement,
									glslType + "(" + irisName + ")"));
						}
					} else if (input.isDoublePrecision()) {
						input.zeroValueExpression()
								.ifPresent(value -> rewrites.put(irisName, new GLSLModifier.InputRewrite(null, value)));
					}
				}
				source = GLSLModifier.rewriteVertexInputs(source, rewrites);
			}

			// Applied to every stage, not only the vertex stage.
			source = GLSLModifier.replaceCodeExpression(source, NORMAL_MATRIX,
					"(physics_draw_Flags.x != 0 ? mat3(physics_draw_NormalMatrix) : " + NORMAL_MATRIX + ")");
			result.put(type, GLSLModifier.insertBeforeCode(source, BLOCK));
		});
		return result;
	}

	private static String attributeName(String irisName) {
		// Examples: iris_Entity stays as is, iris_Color becomes Color, and vaUV0 becomes UV0.
		if (irisName.equals("iris_Entity")) {
			return irisName;
		}
		if (irisName.startsWith("iris_")) {
			return irisName.substring(5);
		}
		if (Set.of("vaPosition", "vaColor", "vaNormal", "vaUV0", "vaUV1", "vaUV2").contains(irisName)) {
			return irisName.substring(2);
		}
		return irisName;
	}
}
