// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.ConfigurationScreen): the generic config screen.
// It lists the mod's registered config specs; with none registered it holds only its title and Done.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.translatable(Language.getInstance().has(container.getModId() + ".configuration.title")
                ? container.getModId() + ".configuration.title"
                : "neoforge.configuration.uitext.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // A literal, untranslated Done, where NeoForge uses the game's translated Done text.
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
