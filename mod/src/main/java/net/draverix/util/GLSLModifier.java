package net.draverix.util;

/** Small edits of GLSL source text. */
public final class GLSLModifier {
	private GLSLModifier() {
	}

	/**
	 * Inserts the code right after the opening brace of the named function's definition (the first
	 * one whose name is followed by a parameter list and a body).
	 */
	public static String insertAtFunctionStart(String source, String function, String code) {
		java.util.regex.Matcher matcher = java.util.regex.Pattern
			.compile("\\b" + java.util.regex.Pattern.quote(function) + "\\s*\\([^)]*\\)\\s*\\{").matcher(source);
		if (!matcher.find()) {
			throw new IllegalArgumentException("No definition of " + function + "() in the shader");
		}
		return source.substring(0, matcher.end()) + "\n" + code + source.substring(matcher.end());
	}
}
