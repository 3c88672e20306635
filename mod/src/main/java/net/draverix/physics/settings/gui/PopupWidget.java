/*
 * A modal yes/no box built by create. create adds the box through the caller's add callback and
 * records it in a static field. isShown then tells whether that box is still a child of the
 * current screen. Clicks inside the box go to its two buttons and are always consumed. Clicks
 * outside are left to the screen. Either button first removes the box through the remove callback
 * and then reports the answer.
 */
package net.draverix.physics.settings.gui;

import java.util.function.Consumer;

import net.draverix.physics.settings.ButtonSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * A question box in the middle of a screen with Yes and No. Either answer removes the box and
 * passes the answer on.
 */
public class PopupWidget extends AbstractWidget {
	public enum PopupResponse {
		YES, NO
	}

	/**
	 * The most recent popup made by create. isShown also checks the current screen's children, so
	 * a removed popup or a changed screen reads as not shown.
	 */
	private static PopupWidget shown;

	private final Button yes;
	private final Button no;

	private PopupWidget(Component message, Screen screen, Consumer<AbstractWidget> remove, Consumer<PopupResponse> response) {
		// Centres a 220 by 60 box. On a 400 by 300 screen it sits at (90, 120) and its buttons at
		// y 155: Yes at x 95, No at x 205, each 100 wide with a 10 pixel gap.
		super(screen.width / 2 - 110, screen.height / 2 - 30, 220, 60, message);
		int y = getY() + 35;
		this.yes = ButtonSettings.builder(screen.width / 2 - 105, y, 100, 20, CommonComponents.GUI_YES, (button) -> {
			// The box is removed before the answer is reported, so the response handler already
			// sees the screen without it.
			remove.accept(this);
			response.accept(PopupResponse.YES);
		});
		this.no = ButtonSettings.builder(screen.width / 2 + 5, y, 100, 20, CommonComponents.GUI_NO, (button) -> {
			remove.accept(this);
			response.accept(PopupResponse.NO);
		});
	}

	public static PopupWidget create(String message, Screen screen, Consumer<AbstractWidget> add, Consumer<AbstractWidget> remove, Consumer<PopupResponse> response) {
		PopupWidget popup = new PopupWidget(Component.literal(message), screen, remove, response);
		add.accept(popup);
		shown = popup;
		return popup;
	}

	/** Whether a popup stands on the current screen: the lists under it take no clicks meanwhile. */
	public static boolean isShown() {
		Screen screen = Minecraft.getInstance().screen;
		return shown != null && screen != null && screen.children().contains(shown);
	}

	public java.util.List<AbstractWidget> children() {
		return java.util.List.of(yes, no);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if (!isMouseOver(mouseX, mouseY)) return false;
		// Inside the box the click goes to Yes, then to No. The result is true whether or not a
		// button took it, so nothing underneath gets the click.
		return yes.mouseClicked(mouseX, mouseY, button) || no.mouseClicked(mouseX, mouseY, button) || true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics) {
		// The translucent dark backdrop is drawn first, then the message 10 pixels below the top,
		// then the buttons over it.
		guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xE0000000);
		guiGraphics.centeredText(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + 10, -1);
		yes.extractRenderState(guiGraphics, 0, 0, 0);
		no.extractRenderState(guiGraphics, 0, 0, 0);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narration) {
	}
}
