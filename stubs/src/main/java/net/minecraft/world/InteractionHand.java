// Stand-in for Minecraft: a hand of the player.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
