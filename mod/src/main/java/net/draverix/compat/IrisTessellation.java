/*
 * Lets callers pass a patch vertex count to the implementing object.
 */
package net.draverix.compat;

public interface IrisTessellation {

	void physicsmod$setPatchVertices(int vertices);
}
