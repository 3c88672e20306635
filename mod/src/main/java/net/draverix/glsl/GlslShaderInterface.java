/*
 * Holds the result of one interface scan: plain variables, interface blocks, struct definitions
 * and diagnostics, all stored as unmodifiable copies.
 */
package net.draverix.glsl;

import java.util.List;

public record GlslShaderInterface(
		List<GlslVarying> outputs,
		List<GlslInterfaceBlock> outputBlocks,
		List<GlslStructDefinition> structDefinitions,
		List<String> diagnostics) {
	/**
	 * Builds a result with no struct definitions.
	 */
	public GlslShaderInterface(
			List<GlslVarying> outputs,
			List<GlslInterfaceBlock> outputBlocks,
			List<String> diagnostics) {
		this(outputs, outputBlocks, List.of(), diagnostics);
	}

	public GlslShaderInterface(
			List<GlslVarying> outputs,
			List<GlslInterfaceBlock> outputBlocks,
			List<GlslStructDefinition> structDefinitions,
			List<String> diagnostics) {
		outputs = List.copyOf(outputs);
		outputBlocks = List.copyOf(outputBlocks);
		structDefinitions = List.copyOf(structDefinitions);
		diagnostics = List.copyOf(diagnostics);
		this.outputs = outputs;
		this.outputBlocks = outputBlocks;
		this.structDefinitions = structDefinitions;
		this.diagnostics = diagnostics;
	}

	/**
	 * Returns the same list as outputs(), and blocks() does the same for outputBlocks(). The
	 * analyzer also stores inputs in these lists when it scans inputs.
	 */
	public List<GlslVarying> variables() {
		return outputs;
	}

	public List<GlslInterfaceBlock> blocks() {
		return outputBlocks;
	}
}
