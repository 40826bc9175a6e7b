// Stand-in for Minecraft 1.21.1 (net.minecraft.sounds.SoundEvents): the vanilla sound events (the one used here).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = new SoundEvent(ResourceLocation.parse("ui.button.click"));

    private SoundEvents() {
    }
}
