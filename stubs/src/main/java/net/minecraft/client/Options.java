// Stand-in for Minecraft: the game options (passed along by screens, read by none here).
package net.minecraft.client;

public class Options {
}
