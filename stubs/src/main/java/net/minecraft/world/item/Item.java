// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.Item): an item type.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
