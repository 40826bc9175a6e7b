// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.resources.ResourceManager): reads
// assets/<namespace>/<path> from the classpath, where the mod's resources are.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
