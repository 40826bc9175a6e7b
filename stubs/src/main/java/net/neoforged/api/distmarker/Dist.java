// Stand-in for NeoForge (net.neoforged.api.distmarker.Dist): the physical side a mod class is loaded on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
