/*
 * Holds texture identifiers for the settings screens, each parsed once when the class initializes
 * from a "physicsmod:" string into namespace and path. Most entries form parallax scenes, one
 * folder per scene under textures/gui/parallax, and each scene holds several image files. A few
 * icons and a general background sit directly in textures/gui. Identifier.parse throws on
 * characters that are invalid in a resource path, such as uppercase letters or spaces, and that
 * would make this whole class fail to initialize, so every string must stay lowercase and match
 * the asset path exactly.
 */
package net.draverix.physics.settings.ux;

import net.minecraft.resources.Identifier;

public class GUIResources {

    /**
     * The blocks scene names its extra images clouds and rubble instead of numbered layers, so
     * code using it must refer to each field by name.
     */
    public static final Identifier PARALLAX_BLOCKS_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/blocks/background.png");
    public static final Identifier PARALLAX_BLOCKS_CLOUDS = Identifier.parse("physicsmod:textures/gui/parallax/blocks/clouds.png");
    public static final Identifier PARALLAX_BLOCKS_RUBBLE = Identifier.parse("physicsmod:textures/gui/parallax/blocks/rubble.png");
    /**
     * The snow and ocean scenes each have only an old and a new image, with no background entry.
     */
    public static final Identifier PARALLAX_SNOW_OLD = Identifier.parse("physicsmod:textures/gui/parallax/snow/old.png");
    public static final Identifier PARALLAX_SNOW_NEW = Identifier.parse("physicsmod:textures/gui/parallax/snow/new.png");
    public static final Identifier PARALLAX_OCEAN_OLD = Identifier.parse("physicsmod:textures/gui/parallax/ocean/old.png");
    public static final Identifier PARALLAX_OCEAN_NEW = Identifier.parse("physicsmod:textures/gui/parallax/ocean/new.png");
    /**
     * The sound scene has a background plus three numbered layers counting from 0 to 2, the same
     * layout as liquid, general and weather.
     */
    public static final Identifier PARALLAX_SOUND_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/sound/background.png");
    public static final Identifier PARALLAX_SOUND_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/sound/layer_0.png");
    public static final Identifier PARALLAX_SOUND_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/sound/layer_1.png");
    public static final Identifier PARALLAX_SOUND_LAYER_2 = Identifier.parse("physicsmod:textures/gui/parallax/sound/layer_2.png");
    public static final Identifier PARALLAX_LIQUID_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/liquid/background.png");
    public static final Identifier PARALLAX_LIQUID_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/liquid/layer_0.png");
    public static final Identifier PARALLAX_LIQUID_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/liquid/layer_1.png");
    public static final Identifier PARALLAX_LIQUID_LAYER_2 = Identifier.parse("physicsmod:textures/gui/parallax/liquid/layer_2.png");
    /**
     * The credits scene has only a background and a single dragon image.
     */
    public static final Identifier PARALLAX_CREDITS_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/credits/background.png");
    public static final Identifier PARALLAX_CREDITS_DRAGON = Identifier.parse("physicsmod:textures/gui/parallax/credits/dragon.png");
    /**
     * The constant says DYNAMIC_BLOCKS, but the folder is dynamicblocks with no separator, so the
     * two spellings cannot be derived from each other.
     */
    public static final Identifier PARALLAX_DYNAMIC_BLOCKS_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/dynamicblocks/background.png");
    public static final Identifier PARALLAX_DYNAMIC_BLOCKS_MIDDLE = Identifier.parse("physicsmod:textures/gui/parallax/dynamicblocks/middle.png");
    public static final Identifier PARALLAX_DYNAMIC_BLOCKS_FRONT = Identifier.parse("physicsmod:textures/gui/parallax/dynamicblocks/front.png");
    /**
     * Projectiles mixes both naming schemes: a middle image plus two numbered layers, 0 and 1.
     */
    public static final Identifier PARALLAX_PROJECTILES_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/projectiles/background.png");
    public static final Identifier PARALLAX_PROJECTILES_MIDDLE = Identifier.parse("physicsmod:textures/gui/parallax/projectiles/middle.png");
    public static final Identifier PARALLAX_PROJECTILES_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/projectiles/layer_0.png");
    public static final Identifier PARALLAX_PROJECTILES_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/projectiles/layer_1.png");
    /**
     * Cloth has a middle image and also three numbered layers, 0 to 2.
     */
    public static final Identifier PARALLAX_CLOTH_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/cloth/background.png");
    public static final Identifier PARALLAX_CLOTH_MIDDLE = Identifier.parse("physicsmod:textures/gui/parallax/cloth/middle.png");
    public static final Identifier PARALLAX_CLOTH_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/cloth/layer_0.png");
    public static final Identifier PARALLAX_CLOTH_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/cloth/layer_1.png");
    public static final Identifier PARALLAX_CLOTH_LAYER_2 = Identifier.parse("physicsmod:textures/gui/parallax/cloth/layer_2.png");
    /**
     * The constants say COLLAPSE_BLOCKS, but the folder is only collapse; the field names and
     * paths differ here.
     */
    public static final Identifier PARALLAX_COLLAPSE_BLOCKS_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/collapse/background.png");
    public static final Identifier PARALLAX_COLLAPSE_BLOCKS_MIDDLE = Identifier.parse("physicsmod:textures/gui/parallax/collapse/middle.png");
    public static final Identifier PARALLAX_COLLAPSE_BLOCKS_FRONT = Identifier.parse("physicsmod:textures/gui/parallax/collapse/front.png");
    /**
     * The general scene follows the background plus layer_0 to layer_2 pattern.
     */
    public static final Identifier PARALLAX_GENERAL_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/general/background.png");
    public static final Identifier PARALLAX_GENERAL_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/general/layer_0.png");
    public static final Identifier PARALLAX_GENERAL_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/general/layer_1.png");
    public static final Identifier PARALLAX_GENERAL_LAYER_2 = Identifier.parse("physicsmod:textures/gui/parallax/general/layer_2.png");
    /**
     * The weather scene uses the same background plus three numbered layers.
     */
    public static final Identifier PARALLAX_WEATHER_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/weather/background.png");
    public static final Identifier PARALLAX_WEATHER_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/weather/layer_0.png");
    public static final Identifier PARALLAX_WEATHER_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/weather/layer_1.png");
    public static final Identifier PARALLAX_WEATHER_LAYER_2 = Identifier.parse("physicsmod:textures/gui/parallax/weather/layer_2.png");
    /**
     * Mobs uses the background, middle and front trio, like dynamic blocks and collapse.
     */
    public static final Identifier PARALLAX_MOBS_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/mobs/background.png");
    public static final Identifier PARALLAX_MOBS_MIDDLE = Identifier.parse("physicsmod:textures/gui/parallax/mobs/middle.png");
    public static final Identifier PARALLAX_MOBS_FRONT = Identifier.parse("physicsmod:textures/gui/parallax/mobs/front.png");
    /**
     * Animations matches projectiles: a middle image plus layers 0 and 1.
     */
    public static final Identifier PARALLAX_ANIMATIONS_BACKGROUND = Identifier.parse("physicsmod:textures/gui/parallax/animations/background.png");
    public static final Identifier PARALLAX_ANIMATIONS_MIDDLE = Identifier.parse("physicsmod:textures/gui/parallax/animations/middle.png");
    public static final Identifier PARALLAX_ANIMATIONS_LAYER_0 = Identifier.parse("physicsmod:textures/gui/parallax/animations/layer_0.png");
    public static final Identifier PARALLAX_ANIMATIONS_LAYER_1 = Identifier.parse("physicsmod:textures/gui/parallax/animations/layer_1.png");
    /**
     * Smoke is a single image whose file name repeats its folder name.
     */
    public static final Identifier PARALLAX_SMOKE = Identifier.parse("physicsmod:textures/gui/parallax/smoke/smoke.png");
    /**
     * The arrow, edit and remove icons lie directly under textures/gui, outside the parallax tree.
     */
    public static final Identifier ARROW = Identifier.parse("physicsmod:textures/gui/arrow.png");
    public static final Identifier EDIT_TEXTURE = Identifier.parse("physicsmod:textures/gui/edit.png");
    public static final Identifier REMOVE_TEXTURE = Identifier.parse("physicsmod:textures/gui/remove.png");
    /**
     * This background.png sits at the gui root, unlike the scene files of the same name, so only
     * the field name tells them apart.
     */
    public static final Identifier BACKGROUND_TEXTURE = Identifier.parse("physicsmod:textures/gui/background.png");

}
