/*
 * Runs a full-screen, page-by-page setup wizard in which each page offers a row of clickable image
 * panels, one per physics preset, plus an Off button and a Skip button at the top. Each click
 * applies that choice to ConfigClient or ConfigServer and moves to the next page. After the last
 * page the choices are saved and a completion card with a Continue button is shown. Skipping asks
 * for confirmation, then saves and returns to the parent screen. Only the current page's panel
 * textures are kept loaded, and they are released on each page change and when the screen is
 * removed. Each frame recomputes hover state and eases per-panel highlight values toward their
 * targets.
 */
package net.draverix.physics.settings;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.draverix.config.ConfigAnimations;
import net.draverix.config.ConfigClient;
import net.draverix.config.ConfigServer;
import net.draverix.physics.PhysicsMod;
import net.draverix.physics.liquid.SimpleTextureDimension;
import net.draverix.physics.settings.blocks.BlockPhysicsType;
import net.draverix.physics.settings.blocks.BlockSetting;
import net.draverix.physics.settings.mobs.MobPhysicsType;
import net.draverix.physics.settings.mobs.MobSetting;
import net.draverix.physics.settings.ux.Animator;
import net.draverix.render.OceanRenderer;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

public final class QuickSetupScreen extends Screen {
    private static final Identifier COMPLETION_TEXTURE = Identifier.parse(
            "physicsmod:textures/gui/quick_setup/placeholder.png");
    /**
     * Height of the title strip at the top; panelAt ignores clicks above it, so the Off and Skip
     * buttons never also select a panel.
     */
    private static final int TOP_BAR_HEIGHT = 44;

    /**
     * Height of the dark strip at the bottom of each panel that holds its label and FPS impact
     * line.
     */
    private static final int BOTTOM_BAR_HEIGHT = 58;

    private static final int PANEL_OVERLAY = 0xB8000000;

    private static final int TITLE_OVERLAY = 0xB0000000;

    private static final int BUTTON_BACKGROUND = 0xFF46515C;

    private static final int BUTTON_HOVER_BACKGROUND = 0xFF667582;

    private static final int BUTTON_BORDER = 0xFFFFFFFF;

    private static final int HOVER_BORDER = 0xFFFFFFFF;

    /**
     * Scale of a fully highlighted panel: at highlight 1 it is drawn 6% wider and taller around
     * its own centre.
     */
    private static final float HOVER_ZOOM = 1.06F;

    /**
     * Resting highlight for a page with just one preset, so that lone panel looks partly selected
     * even when it is not hovered.
     */
    private static final float SINGLE_OPTION_HIGHLIGHT = 0.28F;

    /**
     * Exponential easing rate per second used by updatePanelAnimations.
     */
    private static final float HOVER_RESPONSE = 12.0F;

    private final Screen parent;

    private final List<Category> categories;

    /**
     * Records which setup groups this run covers, so saveSetupState marks only those groups as
     * complete.
     */
    private final boolean includesNormalSetup;

    private final boolean includesProSetup;

    /**
     * Index of the current page. It reaches categories.size() once every page has been answered.
     */
    private int categoryIndex;

    /**
     * True once the completion card is showing. From then on categories is never indexed again.
     */
    private boolean finished;

    private boolean confirmingSkip;

    /**
     * Page for which panelHighlights was sized. The starting value of -1 forces a reset on the
     * first frame.
     */
    private int animatedCategoryIndex = -1;

    /**
     * Page whose preset textures are currently held by the texture manager, or -1 when none are
     * held.
     */
    private int loadedCategoryIndex = -1;

    /**
     * One highlight value per panel, from 0 to 1, eased each frame toward 1 for the hovered panel
     * and toward 0 or SINGLE_OPTION_HIGHLIGHT for the others.
     */
    private float[] panelHighlights = new float[0];

    /**
     * Panel hovered on the previous frame, used to play the hover sound only when the pointer
     * enters a different panel.
     */
    private int hoveredPanel = -1;

    private boolean completionTextureLoaded;

    /**
     * Timestamp of the previous animation step. The first step after construction is not animated,
     * because the page-change reset sets elapsed to zero.
     */
    private long lastAnimationNanos = System.nanoTime();

    public QuickSetupScreen(Screen parent) {
        this(parent, false);
    }

    public QuickSetupScreen(Screen parent, boolean firstStartupFlow) {
        super(Component.translatable("physicsmod.quick_setup.title"));
        this.parent = parent;
        // A non-first-startup run always includes the normal pages. A first-startup run includes
        // them only until ConfigClient records that they were completed.
        this.includesNormalSetup = !firstStartupFlow || !ConfigClient.quickSetupNormalComplete;
        this.includesProSetup = false;
        this.categories = createCategories(includesNormalSetup, includesProSetup);
        // With no page to show (first startup after the normal setup is complete), only the
        // completion card is left.
        this.finished = categories.isEmpty();
    }

    /**
     * Builds the pages in display order. Each page pairs an off action with presets that run left
     * to right across the screen; a page's preset count sets both the panel widths and the hit
     * test.
     */
    private static List<Category> createCategories(boolean includeNormal, boolean includePro) {
        List<Category> pages = new ArrayList<>();
        if (includeNormal) {
            pages.add(category(
                    "mobs",
                    () -> applyMobs(MobPhysicsType.OFF),
                    preset("mobs", "blocky", "low", () -> applyMobs(MobPhysicsType.BLOCKY)),
                    preset("mobs", "ragdoll", "low", () -> applyMobs(MobPhysicsType.RAGDOLL)),
                    preset("mobs", "fractured", "low", () -> applyMobs(MobPhysicsType.FRACTURED)))
            );
            pages.add(category(
                    "blocks",
                    () -> applyBlocks(BlockPhysicsType.OFF),
                    preset("blocks", "blocky", "low", () -> applyBlocks(BlockPhysicsType.BLOCKY)),
                    preset("blocks", "particles", "low", () -> applyBlocks(BlockPhysicsType.PARTICLES)),
                    preset("blocks", "crumbled_voxel", "low", () -> applyBlocks(BlockPhysicsType.FRACTURED_VOXEL)),
                    preset("blocks", "fractured", "low", () -> applyBlocks(BlockPhysicsType.FRACTURED)))
            );
            pages.add(category(
                    "weather",
                    QuickSetupScreen::disableWeather,
                    preset("weather", "particles", "low", QuickSetupScreen::enableWeather))
            );
            pages.add(category(
                    "collapse",
                    () -> applyCollapse(false),
                    preset("collapse", "on", "low", () -> applyCollapse(true)))
            );
        }
        if (includePro) {
            pages.add(category(
                    "ocean",
                    () -> applyOcean(false, 1.0F, false),
                    preset("ocean", "smooth", "medium", () -> applyOcean(true, 0.0F, false)),
                    preset("ocean", "realistic", "medium", () -> applyOcean(true, 1.0F, false)),
                    preset("ocean", "simulation", "high", () -> applyOcean(true, 1.0F, true)))
            );
            pages.add(category(
                    "snow",
                    () -> applySnow(false, 0, true),
                    preset("snow", "voxel", "low", () -> applySnow(true, 1, false)),
                    preset("snow", "realistic", "low", () -> applySnow(true, 0, true)))
            );
            pages.add(category(
                    "dynamic_blocks",
                    () -> applyDynamicBlocks(false),
                    preset("dynamic_blocks", "on", "low", () -> applyDynamicBlocks(true)))
            );
            pages.add(category(
                    "fire_smoke",
                    () -> applyFireAndSmoke(false, false),
                    preset("fire_smoke", "fire", "low", () -> applyFireAndSmoke(true, false)),
                    preset("fire_smoke", "fire_volumetric_smoke", "high",
                            () -> applyFireAndSmoke(true, true)))
            );
            pages.add(category(
                    "cloth",
                    () -> applyCloth(false),
                    preset("cloth", "on", "low", () -> applyCloth(true)))
            );
            pages.add(category(
                    "liquids",
                    () -> applyLiquids(false),
                    preset("liquids", "on", "high", () -> applyLiquids(true)))
            );
        }
        return pages;
    }

    /**
     * Derives all three resources from the two keys. For example, category "mobs" with name
     * "blocky" and impact "low" gives physicsmod.quick_setup.preset.blocky,
     * physicsmod.quick_setup.impact.low and
     * physicsmod:textures/gui/quick_setup/panels/mobs/blocky.png.
     */
    private static Preset preset(String category, String name, String impact, PresetAction action) {
        return new Preset(
                Component.translatable("physicsmod.quick_setup.preset." + name),
                Component.translatable("physicsmod.quick_setup.impact." + impact),
                Identifier.parse("physicsmod:textures/gui/quick_setup/panels/" + category
                        + "/" + name + ".png"),
                action
        );
    }

    private static Category category(String name, PresetAction offAction, Preset... presets) {
        return new Category(
                Component.translatable("physicsmod.quick_setup.category." + name),
                offAction,
                presets
        );
    }

    /**
     * The on/off flag is false only for OFF, but the setting record is replaced in every case, so
     * choosing Off also resets the other values to these fixed numbers and the default animation.
     */
    private static void applyMobs(MobPhysicsType type) {
        ConfigClient.mobPhysics = type != MobPhysicsType.OFF;
        ConfigClient.mobSetting = new MobSetting(type, 4.0, 3.0,
                ConfigAnimations.DEFAULT_ANIMATION);
    }

    private static void applyBlocks(BlockPhysicsType type) {
        ConfigClient.blockPhysics = type != BlockPhysicsType.OFF;
        // Mirrors applyMobs: the flag follows whether the type is OFF, and the whole BlockSetting
        // is rebuilt with fixed values.
        ConfigClient.blockSetting = new BlockSetting(type, 4.0, 3.0, 1.0,
                ConfigAnimations.DEFAULT_ANIMATION);
    }

    private static void disableWeather() {
        ConfigClient.weatherParticles = false;
        ConfigClient.windPhysics = false;
    }

    private static void enableWeather() {
        ConfigClient.weatherParticles = true;
        ConfigClient.windPhysics = true;
    }

    /**
     * Writes server config rather than client config. saveSetupState persists it through
     * ConfigServer.save.
     */
    private static void applyCollapse(boolean enabled) {
        ConfigServer.collapse = enabled;
    }

    private static void applyOcean(boolean enabled, float detail, boolean simulation) {
        // Compared before any field is written, so the shader reload below happens only when the
        // tessellation setting actually flips.
        boolean tessellationChanged = ConfigClient.oceanTessellation != simulation;
        ConfigClient.oceanPhysics = enabled;
        ConfigClient.oceanDetail = detail;
        ConfigClient.oceanRenderer = simulation ? 1 : 0;
        ConfigClient.oceanTessellation = simulation;
        // Runs after all four ocean fields are set, so the sync step sees the new combination.
        ConfigClient.syncFftOceanSettings();
        if (tessellationChanged) OceanRenderer.reloadOceanShaders();
    }

    /**
     * The off action passes type 0 with smooth shading, so switching snow off leaves those two
     * fields as the realistic preset sets them.
     */
    private static void applySnow(boolean enabled, int type, boolean smoothShading) {
        ConfigClient.snowPhysics = enabled;
        ConfigClient.snowType = type;
        ConfigClient.snowSmoothShading = smoothShading;
    }

    private static void applyDynamicBlocks(boolean enabled) {
        ConfigClient.vinePhysics = enabled;
    }

    private static void applyFireAndSmoke(boolean fire, boolean volumetricSmoke) {
        // Fire effects for the world and for mobs are always switched together, as are both smoke
        // flags.
        ConfigClient.fireVfx = fire;
        ConfigClient.mobFireVfx = fire;
        ConfigClient.smokePhysics = volumetricSmoke;
        ConfigClient.smokeVolumetricPhysics = volumetricSmoke;
    }

    private static void applyCloth(boolean enabled) {
        ConfigClient.capePhysics = enabled;
    }

    private static void applyLiquids(boolean enabled) {
        ConfigClient.liquidPhysics = enabled;
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is re-initialised, for example on a resize. The
        // guard in loadCategoryTextures keeps this from reloading textures that are already held.
        loadCategoryTextures();
    }

    private void loadCategoryTextures() {
        // When finished is true, categoryIndex may equal categories.size() or the list may be
        // empty, so this check comes before categories.get.
        if (finished || loadedCategoryIndex == categoryIndex) return;
        releaseCategoryTextures();
        TextureManager textureManager = minecraft.getTextureManager();
        for (Preset preset : categories.get(categoryIndex).presets) {
            // getTexture is called only to make the texture manager load and register each panel
            // image now, instead of on the first frame it is drawn.
            textureManager.getTexture(preset.texture);
        }
        loadedCategoryIndex = categoryIndex;
    }

    private void releaseCategoryTextures() {
        // The range check covers both the -1 "nothing loaded" state and any stale index.
        if (loadedCategoryIndex < 0 || loadedCategoryIndex >= categories.size()) return;
        TextureManager textureManager = minecraft.getTextureManager();
        for (Preset preset : categories.get(loadedCategoryIndex).presets) {
            textureManager.release(preset.texture);
        }
        // Setting this to -1 makes the next loadCategoryTextures call load again, even if
        // categoryIndex has not changed.
        loadedCategoryIndex = -1;
    }

    private void loadCompletionTexture() {
        // A flag guards both load and release, so each happens at most once per load and release
        // cycle.
        if (completionTextureLoaded) return;
        minecraft.getTextureManager().getTexture(COMPLETION_TEXTURE);
        completionTextureLoaded = true;
    }

    private void releaseCompletionTexture() {
        if (!completionTextureLoaded) return;
        minecraft.getTextureManager().release(COMPLETION_TEXTURE);
        completionTextureLoaded = false;
    }

    /**
     * Left empty so no default background is drawn; the panels, or the completion image, fill the
     * whole screen anyway.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        if (finished) {
            renderFinished(guiGraphics, mouseX, mouseY);
            return;
        }

        Category category = categories.get(categoryIndex);
        // While the skip dialog is open, no panel counts as hovered, so panels behind the dialog
        // neither animate nor click.
        int hovered = confirmingSkip ? -1 : panelAt(mouseX, mouseY, category.presets.length);
        updatePanelHoverSound(hovered);
        updatePanelAnimations(hovered, category.presets.length);
        // Non-hovered panels are drawn first and the hovered one last, so its zoomed edges overlap
        // its neighbours instead of being covered by them.
        for (int i = 0; i < category.presets.length; i++) {
            if (i == hovered) continue;
            drawPanel(guiGraphics, category.presets[i], i, category.presets.length,
                    panelHighlights[i]);
        }
        if (hovered >= 0) {
            drawPanel(guiGraphics, category.presets[hovered], hovered, category.presets.length,
                    panelHighlights[hovered]);
        }
        if (category.presets.length == 1) {
            drawSingleOptionAffordance(guiGraphics);
        }

        // The title bar is drawn after the panels, so it covers the top of any zoomed panel.
        guiGraphics.fill(0, 0, width, TOP_BAR_HEIGHT, TITLE_OVERLAY);
        guiGraphics.centeredText(font, Component.translatable("physicsmod.quick_setup.title"),
                width / 2, 7, 0xFFFFFFFF);
        guiGraphics.centeredText(font, category.title, width / 2, 24, 0xFFFFFFFF);

        Component skipLabel = Component.translatable("physicsmod.quick_setup.button.skip");
        // Button widths are recomputed every frame from the translated label, so they follow a
        // change of language or window width.
        int skipWidth = topButtonWidth(skipLabel, 106);
        drawButton(guiGraphics, width - skipWidth - 10, 8, width - 10, 32, skipLabel,
                inSkipButton(mouseX, mouseY));
        Component offLabel = Component.translatable("physicsmod.quick_setup.button.off");
        int offWidth = topButtonWidth(offLabel, 102);
        drawButton(guiGraphics, 10, 8, 10 + offWidth, 32, offLabel,
                inOffButton(mouseX, mouseY));

        // The confirmation is drawn last, so its full-screen dimming covers the panels, the title
        // and both top buttons.
        if (confirmingSkip) {
            renderSkipConfirmation(guiGraphics, mouseX, mouseY);
        }
    }

    private void updatePanelAnimations(int hovered, int count) {
        long now = System.nanoTime();
        // The frame time in seconds is capped at 0.1, so after a stall the highlights jump at most
        // about 70 percent of the way to their targets in a single step.
        float elapsed = Math.min(0.1F, (now - lastAnimationNanos) / 1_000_000_000.0F);
        lastAnimationNanos = now;
        // Start from zero highlights without animating when the page changes.
        if (animatedCategoryIndex != categoryIndex || panelHighlights.length != count) {
            animatedCategoryIndex = categoryIndex;
            panelHighlights = new float[count];
            elapsed = 0.0F;
        }
        // This is frame-rate independent: at 60 fps, elapsed is about 0.0167 s, 12 times that is
        // 0.2, and 1 - e^-0.2 is about 0.18, so each frame closes 18% of the remaining gap.
        float response = 1.0F - (float) Math.exp(-HOVER_RESPONSE * elapsed);
        for (int i = 0; i < count; i++) {
            // The hovered panel aims for 1. Others aim for 0, except a lone panel on a one-preset
            // page, which rests at 0.28.
            float target = i == hovered ? 1.0F : count == 1 ? SINGLE_OPTION_HIGHLIGHT : 0.0F;
            panelHighlights[i] += (target - panelHighlights[i]) * response;
        }
    }

    private void updatePanelHoverSound(int hovered) {
        // Only a change to a non-negative panel plays the sound. Since hoveredPanel also takes -1,
        // leaving the panels and coming back to the same one plays it again.
        if (hovered >= 0 && hovered != hoveredPanel) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.WOODEN_PRESSURE_PLATE_CLICK_OFF,
                    (float)(Math.random() * 0.2 + 0.9)));
        }
        hoveredPanel = hovered;
    }

    private void drawPanel(
            GuiGraphicsExtractor guiGraphics,
            Preset preset,
            int index,
            int count,
            float highlight
    ) {
        // Applies a smoothstep to the linear highlight: 0.5 stays 0.5, while the resting 0.28
        // becomes about 0.19, which gives the zoom soft starts and stops.
        float easedHighlight = highlight * highlight * (3.0F - 2.0F * highlight);
        // Panels split the full width evenly. With a width of 480 and 3 presets, panel 1 spans 160
        // to 320.
        float left = (float) index * width / count;
        float right = (float) (index + 1) * width / count;
        float panelWidth = right - left;
        float zoom = 1.0F + (HOVER_ZOOM - 1.0F) * easedHighlight;
        float drawWidth = panelWidth * zoom;
        float drawHeight = height * zoom;
        // The extra size is shared equally on both sides. At full highlight, panel 1 is 169.6 wide
        // and starts at 155.2; at a height of 270 it is 286.2 tall and starts at -8.1.
        float drawLeft = left - (drawWidth - panelWidth) * 0.5F;
        float drawTop = -(drawHeight - height) * 0.5F;
        // The float bounds go to the textured quad, while these rounded bounds are used for the
        // solid fills, the label centre and the border lines.
        int drawLeftPixel = Math.round(drawLeft);
        int drawRightPixel = Math.round(drawLeft + drawWidth);
        int drawTopPixel = Math.round(drawTop);
        int drawBottomPixel = Math.round(drawTop + drawHeight);

        drawTextureCover(guiGraphics, preset.texture, drawLeft, drawTop, drawWidth, drawHeight, 0xFFFFFFFF);
        // The grey veil is strongest, at alpha 104, on an unhighlighted panel and disappears at
        // full highlight, when the fill is skipped.
        int mutedAlpha = Math.round((1.0F - easedHighlight) * 104.0F);
        if (mutedAlpha > 0) {
            guiGraphics.fill(drawLeftPixel, drawTopPixel, drawRightPixel, drawBottomPixel,
                    (mutedAlpha << 24) | 0x383C42);
        }
        guiGraphics.fill(drawLeftPixel, height - BOTTOM_BAR_HEIGHT, drawRightPixel, height,
                PANEL_OVERLAY);

        int center = (drawLeftPixel + drawRightPixel) / 2;
        guiGraphics.centeredText(font, preset.label, center, height - 43, 0xFFFFFFFF);
        guiGraphics.centeredText(font,
                Component.translatable("physicsmod.quick_setup.fps_impact", preset.impact), center,
                height - 25, 0xFFFFD15C);

        if (easedHighlight > 0.01F) {
            // The side borders fade in with the highlight, reaching alpha 255 at full highlight.
            // Below 0.01 they are not drawn at all.
            int borderColor = (Math.round(easedHighlight * 255.0F) << 24) | 0xFFFFFF;
            guiGraphics.fill(drawLeftPixel, 0, drawLeftPixel + 2, height, borderColor);
            guiGraphics.fill(drawRightPixel - 2, 0, drawRightPixel, height, borderColor);
        }
    }

    private void drawTextureCover(
            GuiGraphicsExtractor guiGraphics,
            Identifier texture,
            float left,
            float top,
            float drawWidth,
            float drawHeight,
            int color
    ) {
        AbstractTexture loadedTexture = minecraft.getTextureManager().getTexture(texture);
        float displayAspect = drawWidth / drawHeight;
        // If the texture's size cannot be read, the display aspect is used instead, which leaves
        // the UVs at the full 0 to 1 range.
        float textureAspect = getTextureAspect(loadedTexture, displayAspect);
        // Crop the UVs so the texture fills the area without being stretched.
        float uMin = 0.0F;
        float uMax = 1.0F;
        float vMin = 0.0F;
        float vMax = 1.0F;
        // A display wider than the image keeps the full width and crops top and bottom. Otherwise
        // the sides are cropped. For example, a 160 by 270 panel (aspect 0.593) showing a 16:9
        // image keeps a width of 0.333, so u runs from 0.333 to 0.667.
        if (displayAspect > textureAspect) {
            float visibleHeight = textureAspect / displayAspect;
            vMin = (1.0F - visibleHeight) * 0.5F;
            vMax = 1.0F - vMin;
        } else {
            float visibleWidth = displayAspect / textureAspect;
            uMin = (1.0F - visibleWidth) * 0.5F;
            uMax = 1.0F - uMin;
        }

        // Pending GUI batches are flushed first so the raw quad lands on top of what was drawn
        // before it. The shader and texture slot 0 are restored afterwards so later GuiGraphicsExtractor
        // calls are not left using this texture.
        guiGraphics.flush();
        ShaderInstance previousShader = RenderSystem.getShader();
        int previousTexture = RenderSystem.getShaderTexture(0);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, texture);
        BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_TEX_COLOR
        );
        // The quad is placed through the current pose matrix, so it follows any transform already
        // pushed on guiGraphics.
        Animator.drawRect(builder, guiGraphics.pose().last().pose(), left, top, drawWidth,
                drawHeight, 0.0F, uMin, uMax, vMin, vMax, color);
        BufferUploader.drawWithShader(builder.buildOrThrow());
        RenderSystem.setShaderTexture(0, previousTexture);
        RenderSystem.setShader(() -> previousShader);
    }

    private float getTextureAspect(AbstractTexture loadedTexture, float fallbackAspect) {
        if (loadedTexture instanceof SimpleTextureDimension dimensions
                && dimensions.getWidth() > 0
                && dimensions.getHeight() > 0) {
            // Width over height from the loaded texture. Both must be positive, which keeps this
            // away from a division by zero or a zero aspect.
            return (float) dimensions.getWidth() / dimensions.getHeight();
        }
        return fallbackAspect;
    }

    private void drawSingleOptionAffordance(GuiGraphicsExtractor guiGraphics) {
        Component hint = Component.translatable("physicsmod.quick_setup.single_option_hint");
        // The hint sits 20 pixels above the bottom strip, over the single panel and clear of its
        // label.
        int textY = height - BOTTOM_BAR_HEIGHT - 20;
        guiGraphics.centeredText(font, hint, width / 2, textY, 0xFFFFD15C);
    }

    private void renderFinished(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // The completion image is dimmed by a near-opaque fill, then covered by a bordered card
        // 212 pixels tall, centred on screen.
        drawTextureCover(guiGraphics, COMPLETION_TEXTURE, 0.0F, 0.0F, width, height, 0xFFFFFFFF);
        guiGraphics.fill(0, 0, width, height, 0xA810151B);
        // The card is at most 470 wide and keeps 20 pixels of margin on each side: a screen 320
        // wide gets a card 280 wide.
        int cardWidth = Math.min(470, width - 40);
        int cardLeft = width / 2 - cardWidth / 2;
        int cardRight = cardLeft + cardWidth;
        int cardTop = height / 2 - 106;
        int cardBottom = height / 2 + 106;
        // A shadow offset by 4 pixels is drawn first. Then a gold rectangle is drawn, and a dark
        // one inset by 1 pixel on top of it, which leaves a gold border of 1 pixel.
        guiGraphics.fill(cardLeft + 4, cardTop + 4, cardRight + 4, cardBottom + 4, 0x70000000);
        guiGraphics.fill(cardLeft, cardTop, cardRight, cardBottom, 0xFFFFD15C);
        guiGraphics.fill(cardLeft + 1, cardTop + 1, cardRight - 1, cardBottom - 1, 0xE6121820);

        // Three gold bars of different heights share one baseline at motifTop + 17, centred above
        // the heading.
        int motifTop = height / 2 - 86;
        guiGraphics.fill(width / 2 - 14, motifTop + 7, width / 2 - 8, motifTop + 17, 0xFFFFD15C);
        guiGraphics.fill(width / 2 - 3, motifTop, width / 2 + 3, motifTop + 17, 0xFFFFD15C);
        guiGraphics.fill(width / 2 + 8, motifTop + 4, width / 2 + 14, motifTop + 17, 0xFFFFD15C);

        guiGraphics.centeredText(font,
                Component.translatable("physicsmod.quick_setup.finished.complete"),
                width / 2, height / 2 - 54, 0xFFFFFFFF);
        guiGraphics.centeredText(font,
                Component.translatable("physicsmod.quick_setup.finished.details_intro"),
                width / 2, height / 2 - 20, 0xFFD0D0D0);
        guiGraphics.centeredText(font,
                Component.translatable("physicsmod.quick_setup.finished.settings_path"),
                width / 2, height / 2 - 2, 0xFFFFD15C);
        guiGraphics.centeredText(font,
                Component.translatable("physicsmod.quick_setup.finished.details_end"),
                width / 2, height / 2 + 18, 0xFFD0D0D0);

        int continueWidth = continueButtonWidth();
        int left = width / 2 - continueWidth / 2;
        // Uses the same geometry as inContinueButton, which must stay in step with it for clicks
        // to land.
        drawButton(guiGraphics, left, height / 2 + 58, left + continueWidth, height / 2 + 86,
                Component.translatable("physicsmod.quick_setup.button.continue"),
                inContinueButton(mouseX, mouseY));
    }

    private void renderSkipConfirmation(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        Component title = Component.translatable("physicsmod.quick_setup.skip.title");
        Component returnLabel = Component.translatable("physicsmod.quick_setup.button.return_to_setup");
        Component exitLabel = Component.translatable("physicsmod.quick_setup.button.exit_setup");
        // Both dialog buttons share the width of the wider label plus 24, at least 160 and at most
        // width - 50. The box is at least 260 wide, wide enough for the button or the title plus
        // 40, and at most width - 30.
        int buttonWidth = Math.min(width - 50,
                Math.max(160, Math.max(font.width(returnLabel), font.width(exitLabel)) + 24));
        int boxWidth = Math.min(width - 30,
                Math.max(260, Math.max(buttonWidth + 40, font.width(title) + 40)));
        int left = width / 2 - boxWidth / 2;
        int right = left + boxWidth;
        int top = height / 2 - 72;
        int bottom = height / 2 + 72;
        guiGraphics.fill(0, 0, width, height, PANEL_OVERLAY);
        guiGraphics.fill(left, top, right, bottom, 0xFFFFFFFF);
        guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1, 0xFF10151B);
        guiGraphics.centeredText(font, title, width / 2, height / 2 - 52, 0xFFFFFFFF);
        int buttonLeft = width / 2 - buttonWidth / 2;
        drawButton(guiGraphics, buttonLeft, height / 2 - 18, buttonLeft + buttonWidth,
                height / 2 + 8, returnLabel, inReturnToSetupButton(mouseX, mouseY));
        drawButton(guiGraphics, buttonLeft, height / 2 + 22, buttonLeft + buttonWidth,
                height / 2 + 48, exitLabel, inExitSetupButton(mouseX, mouseY));
    }

    private void drawButton(
            GuiGraphicsExtractor guiGraphics,
            int left,
            int top,
            int right,
            int bottom,
            Component label,
            boolean hovered
    ) {
        // A white rectangle is filled first and the inner fill is inset by 1 pixel, which leaves a
        // border 1 pixel wide.
        guiGraphics.fill(left, top, right, bottom, BUTTON_BORDER);
        guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1,
                hovered ? BUTTON_HOVER_BACKGROUND : BUTTON_BACKGROUND);
        // The text y centres an 8-pixel line: for a button from 8 to 32 it gives 16.
        guiGraphics.centeredText(font, label, (left + right) / 2, (top + bottom - 8) / 2,
                0xFFFFFFFF);
    }

    private int panelAt(double mouseX, double mouseY, int count) {
        // The top bar and anything outside the window map to -1, so only the area below
        // TOP_BAR_HEIGHT selects a panel.
        if (mouseX < 0.0 || mouseX >= width || mouseY < TOP_BAR_HEIGHT || mouseY >= height) {
            return -1;
        }
        // Maps x to a column of equal width: with a width of 480 and 3 panels, x = 200 gives 1.25,
        // which becomes 1. The clamp keeps the result below count.
        return Math.min(count - 1, (int) (mouseX * count / width));
    }

    private int topButtonWidth(Component label, int minimumWidth) {
        // The width is the label plus 18 pixels of padding, at least the given minimum and at most
        // a third of the screen. At a width of 480, a label 40 pixels wide gets 106 for Skip.
        return Math.min(width / 3, Math.max(minimumWidth, font.width(label) + 18));
    }

    private boolean inSkipButton(double mouseX, double mouseY) {
        int buttonWidth = topButtonWidth(Component.translatable("physicsmod.quick_setup.button.skip"), 106);
        // The hit tests rebuild the same geometry that extractRenderState draws, with inclusive edges. Any
        // change to a button's size or position must be made in both places.
        return mouseX >= width - buttonWidth - 10
                && mouseX <= width - 10
                && mouseY >= 8
                && mouseY <= 32;
    }

    private boolean inOffButton(double mouseX, double mouseY) {
        int buttonWidth = topButtonWidth(Component.translatable("physicsmod.quick_setup.button.off"), 102);
        return mouseX >= 10 && mouseX <= 10 + buttonWidth && mouseY >= 8 && mouseY <= 32;
    }

    private boolean inContinueButton(double mouseX, double mouseY) {
        int buttonWidth = continueButtonWidth();
        int left = width / 2 - buttonWidth / 2;
        return mouseX >= left
                && mouseX <= left + buttonWidth
                && mouseY >= height / 2 + 58
                && mouseY <= height / 2 + 86;
    }

    private int continueButtonWidth() {
        return Math.min(width - 40,
                Math.max(140, font.width(Component.translatable("physicsmod.quick_setup.button.continue")) + 24));
    }

    private boolean inReturnToSetupButton(double mouseX, double mouseY) {
        return inSkipConfirmationButton(mouseX, mouseY, height / 2 - 18, height / 2 + 8);
    }

    private boolean inExitSetupButton(double mouseX, double mouseY) {
        return inSkipConfirmationButton(mouseX, mouseY, height / 2 + 22, height / 2 + 48);
    }

    /**
     * The width is computed the same way as in renderSkipConfirmation, so the two stay aligned.
     * Only the vertical band differs between the two dialog buttons.
     */
    private boolean inSkipConfirmationButton(double mouseX, double mouseY, int top, int bottom) {
        Component returnLabel = Component.translatable("physicsmod.quick_setup.button.return_to_setup");
        Component exitLabel = Component.translatable("physicsmod.quick_setup.button.exit_setup");
        int buttonWidth = Math.min(width - 50,
                Math.max(160, Math.max(font.width(returnLabel), font.width(exitLabel)) + 24));
        int left = width / 2 - buttonWidth / 2;
        return mouseX >= left && mouseX <= left + buttonWidth && mouseY >= top && mouseY <= bottom;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button acts. Other buttons are still reported as handled, so nothing
        // behind this screen receives them.
        if (button != 0) return true;
        // The checks run in order of visual layering: the completion card first, then the dialog,
        // and then the top-bar buttons before the panels.
        if (finished) {
            if (inContinueButton(mouseX, mouseY)) {
                playClickSound();
                minecraft.setScreen(parent);
            }
            return true;
        }
        if (confirmingSkip) {
            if (inReturnToSetupButton(mouseX, mouseY)) {
                playClickSound();
                confirmingSkip = false;
            } else if (inExitSetupButton(mouseX, mouseY)) {
                playClickSound();
                skipAndExit();
            }
            return true;
        }
        if (inSkipButton(mouseX, mouseY)) {
            playClickSound();
            confirmingSkip = true;
            return true;
        }

        Category category = categories.get(categoryIndex);
        if (inOffButton(mouseX, mouseY)) {
            playClickSound();
            // Off and a panel choice both apply their action and advance, so every page is
            // answered exactly once in either case.
            category.offAction.apply();
            advance();
            return true;
        }

        int selected = panelAt(mouseX, mouseY, category.presets.length);
        // A click on the title bar outside both buttons is consumed without changing anything.
        if (selected < 0) {
            return true;
        }
        playClickSound();
        category.presets[selected].action.apply();
        advance();
        return true;
    }

    private void playClickSound() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private void advance() {
        // The current page's textures are freed before the index moves. loadCategoryTextures then
        // loads the next page, because releasing reset loadedCategoryIndex to -1.
        releaseCategoryTextures();
        categoryIndex++;
        if (categoryIndex >= categories.size()) {
            finishSetup();
        } else {
            loadCategoryTextures();
        }
    }

    private void saveSetupState() {
        // Only the groups this run covered are marked complete, so a later first-startup run can
        // still offer the others.
        if (includesNormalSetup) ConfigClient.quickSetupNormalComplete = true;
        if (includesProSetup) ConfigClient.quickSetupProComplete = true;
        ConfigClient.save();
        ConfigServer.save();

        // After both configs are saved, the physics world of every registered PhysicsMod instance
        // is destroyed and the registry is cleared. allChanged then makes the level renderer
        // rebuild everything it has already built.
        for (PhysicsMod mod : PhysicsMod.getInstances().values()) {
            mod.getPhysicsWorld().destroy();
        }
        PhysicsMod.getInstances().clear();
        minecraft.levelRenderer.allChanged();
    }

    private void finishSetup() {
        // The state is saved before finished is set. The completion texture is loaded here,
        // because init skips loading textures once finished is true.
        saveSetupState();
        finished = true;
        loadCompletionTexture();
    }

    private void skipAndExit() {
        // Skipping also marks the covered groups as complete and saves whatever earlier pages
        // already applied.
        saveSetupState();
        minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing never leaves the wizard unless it has finished. Otherwise the request opens the
        // skip dialog, or closes it if it is already open.
        if (finished) {
            minecraft.setScreen(parent);
        } else if (confirmingSkip) {
            confirmingSkip = false;
        } else {
            confirmingSkip = true;
        }
    }

    @Override
    public void removed() {
        // Both texture sets are released when the screen goes away, however it was left. Their
        // guards make a repeated release do nothing.
        releaseCategoryTextures();
        releaseCompletionTexture();
        super.removed();
    }

    @FunctionalInterface
    private interface PresetAction {
        void apply();
    }

    /**
     * One wizard page: its heading, the action behind the Off button, and its presets in
     * left-to-right panel order.
     */
    private record Category(Component title, PresetAction offAction, Preset... presets) {
    }

    /**
     * One panel: its label, its FPS impact text, its background image and the action applied when
     * it is clicked.
     */
    private record Preset(Component label, Component impact, Identifier texture,
            PresetAction action) {
    }
}
