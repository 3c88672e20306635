// Stand-in for Iris: its view of the level renderer (a parameter type here).
package net.irisshaders.iris.mixin;

public interface LevelRendererAccessor {
}
