package net.draverix.physics.settings.ux;

import net.minecraft.resources.ResourceLocation;

public class GUIResources {

    public static final ResourceLocation PARALLAX_BLOCKS_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/blocks/background.png");
    public static final ResourceLocation PARALLAX_BLOCKS_CLOUDS = ResourceLocation.parse("physicsmod:textures/gui/parallax/blocks/clouds.png");
    public static final ResourceLocation PARALLAX_BLOCKS_RUBBLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/blocks/rubble.png");
    public static final ResourceLocation PARALLAX_SNOW_OLD = ResourceLocation.parse("physicsmod:textures/gui/parallax/snow/old.png");
    public static final ResourceLocation PARALLAX_SNOW_NEW = ResourceLocation.parse("physicsmod:textures/gui/parallax/snow/new.png");
    public static final ResourceLocation PARALLAX_OCEAN_OLD = ResourceLocation.parse("physicsmod:textures/gui/parallax/ocean/old.png");
    public static final ResourceLocation PARALLAX_OCEAN_NEW = ResourceLocation.parse("physicsmod:textures/gui/parallax/ocean/new.png");
    public static final ResourceLocation PARALLAX_SOUND_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/sound/background.png");
    public static final ResourceLocation PARALLAX_SOUND_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/sound/layer_0.png");
    public static final ResourceLocation PARALLAX_SOUND_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/sound/layer_1.png");
    public static final ResourceLocation PARALLAX_SOUND_LAYER_2 = ResourceLocation.parse("physicsmod:textures/gui/parallax/sound/layer_2.png");
    public static final ResourceLocation PARALLAX_LIQUID_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/liquid/background.png");
    public static final ResourceLocation PARALLAX_LIQUID_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/liquid/layer_0.png");
    public static final ResourceLocation PARALLAX_LIQUID_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/liquid/layer_1.png");
    public static final ResourceLocation PARALLAX_LIQUID_LAYER_2 = ResourceLocation.parse("physicsmod:textures/gui/parallax/liquid/layer_2.png");
    public static final ResourceLocation PARALLAX_CREDITS_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/credits/background.png");
    public static final ResourceLocation PARALLAX_CREDITS_DRAGON = ResourceLocation.parse("physicsmod:textures/gui/parallax/credits/dragon.png");
    public static final ResourceLocation PARALLAX_DYNAMIC_BLOCKS_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/dynamicblocks/background.png");
    public static final ResourceLocation PARALLAX_DYNAMIC_BLOCKS_MIDDLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/dynamicblocks/middle.png");
    public static final ResourceLocation PARALLAX_DYNAMIC_BLOCKS_FRONT = ResourceLocation.parse("physicsmod:textures/gui/parallax/dynamicblocks/front.png");
    public static final ResourceLocation PARALLAX_PROJECTILES_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/projectiles/background.png");
    public static final ResourceLocation PARALLAX_PROJECTILES_MIDDLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/projectiles/middle.png");
    public static final ResourceLocation PARALLAX_PROJECTILES_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/projectiles/layer_0.png");
    public static final ResourceLocation PARALLAX_PROJECTILES_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/projectiles/layer_1.png");
    public static final ResourceLocation PARALLAX_CLOTH_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/cloth/background.png");
    public static final ResourceLocation PARALLAX_CLOTH_MIDDLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/cloth/middle.png");
    public static final ResourceLocation PARALLAX_CLOTH_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/cloth/layer_0.png");
    public static final ResourceLocation PARALLAX_CLOTH_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/cloth/layer_1.png");
    public static final ResourceLocation PARALLAX_CLOTH_LAYER_2 = ResourceLocation.parse("physicsmod:textures/gui/parallax/cloth/layer_2.png");
    public static final ResourceLocation PARALLAX_COLLAPSE_BLOCKS_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/collapse/background.png");
    public static final ResourceLocation PARALLAX_COLLAPSE_BLOCKS_MIDDLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/collapse/middle.png");
    public static final ResourceLocation PARALLAX_COLLAPSE_BLOCKS_FRONT = ResourceLocation.parse("physicsmod:textures/gui/parallax/collapse/front.png");
    public static final ResourceLocation PARALLAX_GENERAL_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/general/background.png");
    public static final ResourceLocation PARALLAX_GENERAL_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/general/layer_0.png");
    public static final ResourceLocation PARALLAX_GENERAL_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/general/layer_1.png");
    public static final ResourceLocation PARALLAX_GENERAL_LAYER_2 = ResourceLocation.parse("physicsmod:textures/gui/parallax/general/layer_2.png");
    public static final ResourceLocation PARALLAX_WEATHER_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/weather/background.png");
    public static final ResourceLocation PARALLAX_WEATHER_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/weather/layer_0.png");
    public static final ResourceLocation PARALLAX_WEATHER_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/weather/layer_1.png");
    public static final ResourceLocation PARALLAX_WEATHER_LAYER_2 = ResourceLocation.parse("physicsmod:textures/gui/parallax/weather/layer_2.png");
    public static final ResourceLocation PARALLAX_MOBS_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/mobs/background.png");
    public static final ResourceLocation PARALLAX_MOBS_MIDDLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/mobs/middle.png");
    public static final ResourceLocation PARALLAX_MOBS_FRONT = ResourceLocation.parse("physicsmod:textures/gui/parallax/mobs/front.png");
    public static final ResourceLocation PARALLAX_ANIMATIONS_BACKGROUND = ResourceLocation.parse("physicsmod:textures/gui/parallax/animations/background.png");
    public static final ResourceLocation PARALLAX_ANIMATIONS_MIDDLE = ResourceLocation.parse("physicsmod:textures/gui/parallax/animations/middle.png");
    public static final ResourceLocation PARALLAX_ANIMATIONS_LAYER_0 = ResourceLocation.parse("physicsmod:textures/gui/parallax/animations/layer_0.png");
    public static final ResourceLocation PARALLAX_ANIMATIONS_LAYER_1 = ResourceLocation.parse("physicsmod:textures/gui/parallax/animations/layer_1.png");
    public static final ResourceLocation PARALLAX_SMOKE = ResourceLocation.parse("physicsmod:textures/gui/parallax/smoke/smoke.png");
    public static final ResourceLocation ARROW = ResourceLocation.parse("physicsmod:textures/gui/arrow.png");
    public static final ResourceLocation EDIT_TEXTURE = ResourceLocation.parse("physicsmod:textures/gui/edit.png");
    public static final ResourceLocation REMOVE_TEXTURE = ResourceLocation.parse("physicsmod:textures/gui/remove.png");
    public static final ResourceLocation BACKGROUND_TEXTURE = ResourceLocation.parse("physicsmod:textures/gui/background.png");

}
