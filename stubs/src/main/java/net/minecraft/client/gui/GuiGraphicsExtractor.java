// Stand-in for Minecraft: collects what a screen draws this frame; text is kept as strings.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    /** The texts drawn, in order. */
    public final List<String> texts = new ArrayList<>();

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        texts.add(text.text());
    }

    public void text(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    /** Sends the GUI drawn so far before a draw of the caller's own. */
    public void flush() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }
}
