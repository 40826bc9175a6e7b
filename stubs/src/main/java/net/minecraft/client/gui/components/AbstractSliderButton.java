// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.AbstractSliderButton): a 0..1 slider
// set by clicks, drags and the arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * renderWidget stays abstract here, so a concrete slider has to draw itself, while the game's
 * slider draws its own track and handle.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_LEFT || keyCode == KEY_RIGHT) {
            setValue(value + (keyCode == KEY_LEFT ? -1.0 : 1.0) / (width - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }
}
