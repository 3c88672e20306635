/*
 * Collects a shader's output varyings, output blocks, struct definitions and diagnostic messages,
 * copying each list at construction.
 */
package net.draverix.glsl;

import java.util.List;

public record GlslShaderInterface(
	List<GlslVarying> outputs,
	List<GlslInterfaceBlock> outputBlocks,
	List<GlslStructDefinition> structDefinitions,
	List<String> diagnostics
) {
	public GlslShaderInterface {
		outputs = List.copyOf(outputs);
		outputBlocks = List.copyOf(outputBlocks);
		structDefinitions = List.copyOf(structDefinitions);
		diagnostics = List.copyOf(diagnostics);
	}

	/**
	 * Shorter constructor for callers without struct definitions; it passes an empty list.
	 */
	public GlslShaderInterface(
		List<GlslVarying> outputs,
		List<GlslInterfaceBlock> outputBlocks,
		List<String> diagnostics
	) {
		this(outputs, outputBlocks, List.of(), diagnostics);
	}

	/**
	 * variables() and blocks() alias outputs and outputBlocks, and GlslInterfaceAnalysis walks
	 * them.
	 */
	public List<GlslVarying> variables() {
		return this.outputs;
	}

	public List<GlslInterfaceBlock> blocks() {
		return this.outputBlocks;
	}
}
