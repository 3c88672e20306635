// Stand-in for Minecraft: a key press given to screens and widgets.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
