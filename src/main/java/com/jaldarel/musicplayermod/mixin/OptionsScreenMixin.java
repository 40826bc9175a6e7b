/*
 * Mixin bound to the options screen that declares no injections or members.
 */
package com.jaldarel.musicplayermod.mixin;

import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(OptionsScreen.class)
public abstract class OptionsScreenMixin {
}
