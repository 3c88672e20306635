package net.draverix.physics;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/** A textured mesh of a physics entity. */
public class Model {
    public Mesh mesh;
    public TextureAtlasSprite texture;
    public int textureID;
    /** Maps the mesh's 0..1 UVs onto the texture. */
    public Matrix4f textureMatrix = new Matrix4f();
}
