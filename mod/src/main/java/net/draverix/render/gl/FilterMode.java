/*
 * Texture sampling filters: nearest texel, or linear.
 */
package net.draverix.render.gl;

public enum FilterMode { NEAREST, LINEAR }
