// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.Renderable): something a screen draws.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

@FunctionalInterface
public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
