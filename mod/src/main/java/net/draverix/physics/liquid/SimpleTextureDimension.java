package net.draverix.physics.liquid;

/** A texture that knows its size in pixels. */
public interface SimpleTextureDimension {
	int getWidth();

	int getHeight();
}
