package net.draverix.config;

public class ConfigAnimations {
	/** The id of the animation a new block or mob setting starts with. */
	public static final Long DEFAULT_ANIMATION = 0L;
}
