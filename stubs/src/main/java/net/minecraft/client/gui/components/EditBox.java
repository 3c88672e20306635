// Stand-in for Minecraft: a one-line text box; a changed value goes to its responder. Typed
// characters are appended, backspace (key 259) removes the last one.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private String suggestion;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setValue(String value) {
        // The game's box tests its filter and cuts the value to its maximum length, 32 by default,
        // but this stub stores any value as given.
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getSuggestion() {
        return suggestion;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
    }

    @Override
    public boolean charTyped(char character) {
        if (!isFocused()) return false;
        setValue(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only backspace at the end is handled, as there is no cursor.
        if (!isFocused() || event.key() != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics) {
        guiGraphics.text(null, Component.literal(value.isEmpty() && suggestion != null ? suggestion : value), getX(), getY(), -1);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }
}
