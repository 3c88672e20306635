/*
 * Turns a right-click with a stick into a water source on the face of the targeted block.
 * pollClientInput reads the use key directly and acts only on the press edge, so holding the key
 * spawns once. It then hands the current crosshair hit to handleClientRightClick, which checks the
 * config, the item and the hit before adding a continuous WaterController liquid to the level's
 * physics world.
 */
package net.draverix.physics.liquid;

import net.draverix.config.ConfigClient;
import net.draverix.physics.PhysicsMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class LiquidSourceInput {
    private static final double SOURCE_RAY_DISTANCE = 6.0;
    /**
     * Latch for edge detection: true while a press has already been handled and the key is still
     * held.
     */
    private static boolean useKeyWasDown;

    private LiquidSourceInput() {
    }

    public static void pollClientInput(ClientLevel level) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        boolean useDown = minecraft.options.keyUse.isDown();
        // Releasing the key clears the latch, so the next press fires again.
        if (!useDown) {
            useKeyWasDown = false;
            return;
        }
        // The latch is set only after this check, so a key held while a screen is open fires once
        // the screen closes.
        if (useKeyWasDown || player == null || level == null || minecraft.level != level || minecraft.screen != null) {
            return;
        }
        useKeyWasDown = true;
        // Picks the main hand if it holds a stick, else the off hand; whether the off hand holds a
        // stick is checked in handleClientRightClick.
        InteractionHand hand = player.getMainHandItem().is(Items.STICK)
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
        handleClientRightClick(player, level, hand, minecraft.hitResult);
    }

    public static InteractionResult handleClientRightClick(LocalPlayer player, ClientLevel level, InteractionHand hand) {
        // With a null hit result the instanceof check below fails, so this overload returns PASS.
        return handleClientRightClick(player, level, hand, null);
    }

    public static InteractionResult handleClientRightClick(LocalPlayer player, ClientLevel level, InteractionHand hand,
            HitResult hitResult) {
        if (!ConfigClient.liquidPhysics || player == null || level == null || !player.getItemInHand(hand).is(Items.STICK)
                || !(hitResult instanceof BlockHitResult blockHit) || blockHit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        // The source goes in the block next to the clicked face, facing out of it: clicking the
        // top of the block at (0, 64, 0) places it at (0, 65, 0) with outlet UP.
        PhysicsMod.getInstance(level).getPhysicsWorld().addLiquid(new LiquidCompute(new WaterController(
                blockHit.getBlockPos().relative(blockHit.getDirection()), true, 1, blockHit.getDirection())));
        return InteractionResult.SUCCESS;
    }

}
