/*
 * Texture wrap modes: clamp at edge, or repeat.
 */
package net.draverix.render.gl;

public enum AddressMode { CLAMP_TO_EDGE, REPEAT }
