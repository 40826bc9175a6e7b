// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.EditBox): a one-line text field
// that keeps and edits its text while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_DELETE = 261;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Only these editing and cursor keys are handled here; the game's box also takes Ctrl+A,
        // C, V, X and Shift selection.
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    // One character goes even with Ctrl held, while the game's box deletes a whole
                    // word then.
                    value = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
                    cursorPos--;
                    changed();
                }
            }
            case KEY_DELETE -> {
                if (cursorPos < value.length()) {
                    value = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
                    changed();
                }
            }
            case KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case KEY_HOME -> setCursorPosition(0);
            case KEY_END -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // The section sign gets through this check, while the game's chat-character check refuses
        // it.
        if (!visible || !isFocused() || character < ' ' || character == 127 || value.length() >= maxLength) {
            return false;
        }
        value = value.substring(0, cursorPos) + character + value.substring(cursorPos);
        cursorPos++;
        changed();
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setCursorPosition(font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint.getString(), getX() + 4, textY, 0xFF808080);
        } else {
            // The text always shows from its start here, so a cursor past the box width is not
            // scrolled into view as in the game.
            String shown = font.plainSubstrByWidth(value, width - 8);
            graphics.drawString(font, shown, getX() + 4, textY, 0xFFE0E0E0);
            if (isFocused()) {
                int cursorX = getX() + 4 + font.width(shown.substring(0, Math.min(cursorPos, shown.length())));
                graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
            }
        }
    }

    @Override
    protected String describe() {
        return "[" + value + "]" + (value.isEmpty() && hint != null ? " " + hint.getString() : "");
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }
}
