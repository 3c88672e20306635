// Stand-in for Minecraft: one line of text as the font lays it out.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
