// Stand-in for the game's render device: the front end's pipeline and the backend pipeline it wraps.
package com.mojang.renderpearl.frontend;

public record FrontendRenderPipeline(Object backendRenderPipeline) {
}
