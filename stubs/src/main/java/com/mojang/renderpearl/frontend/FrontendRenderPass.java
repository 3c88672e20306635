// Stand-in for the game's render device: the front end's render pass, with the uniforms bound by name (a mixin target here).
package com.mojang.renderpearl.frontend;

import java.util.HashMap;

public class FrontendRenderPass {
    private final HashMap<String, Object> uniforms = new HashMap<>();
}
