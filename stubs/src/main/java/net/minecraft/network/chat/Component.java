// Stand-in for Minecraft: a piece of chat/GUI text, literal or translated with arguments.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public final class Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public String getString() {
        if (literal != null) return literal;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            shown[i] = args[i] instanceof Component component ? component.getString() : args[i];
        // String.format throws on a bad pattern, while the game reads only %s and %n$s and shows a
        // bad pattern as raw text.
        return String.format(Language.getInstance().getOrDefault(key), shown);
    }

    @Override
    public String toString() {
        return getString();
    }
}
