package net.draverix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fixes applied to shader-pack sources after Iris's preprocessor.
 */
public final class ShaderFixes {
	private static final Pattern VERSION = Pattern.compile("(?m)^[ \\t]*#[ \\t]*version[ \\t]+(\\d+)[^\\n]*\\n?");
	/** The mod's uniform block (std140 layout) and normal matrix (inverse) need GLSL 1.50. */
	private static final int INJECTED_VERSION = 150;

	private ShaderFixes() {
	}

	/**
	 * For the entity and shadow programs the mod injects into: a version below 1.50 is raised to 1.50 in the
	 * compatibility profile, which keeps the older built-ins the pack uses.
	 */
	public static String applyFixes(String source) {
		Matcher version = VERSION.matcher(source);
		if (!version.find() || Integer.parseInt(version.group(1)) >= INJECTED_VERSION) {
			return source;
		}
		return source.substring(0, version.start()) + "#version " + INJECTED_VERSION + " compatibility\n"
				+ source.substring(version.end());
	}

	/**
	 * For every pack source: line endings become \n, and a #version directive that follows other lines is moved to
	 * the top, where GLSL requires it.
	 */
	public static String applyAllFixes(String source) {
		source = source.replace("\r\n", "\n").replace('\r', '\n');
		Matcher version = VERSION.matcher(source);
		if (!version.find() || source.substring(0, version.start()).isBlank()) {
			return source;
		}
		String directive = version.group();
		return (directive.endsWith("\n") ? directive : directive + "\n") + source.substring(0, version.start())
				+ source.substring(version.end());
	}
}
