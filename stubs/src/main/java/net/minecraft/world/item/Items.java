// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.Items): the item registry (music discs only).
package net.minecraft.world.item;

/**
 * Holds sixteen discs only; Minecraft's Items also has every other item, including the creator,
 * creator music box and precipice discs.
 */
public final class Items {
    public static final Item MUSIC_DISC_13 = new Item("music_disc_13");
    public static final Item MUSIC_DISC_CAT = new Item("music_disc_cat");
    public static final Item MUSIC_DISC_BLOCKS = new Item("music_disc_blocks");
    public static final Item MUSIC_DISC_CHIRP = new Item("music_disc_chirp");
    public static final Item MUSIC_DISC_FAR = new Item("music_disc_far");
    public static final Item MUSIC_DISC_MALL = new Item("music_disc_mall");
    public static final Item MUSIC_DISC_MELLOHI = new Item("music_disc_mellohi");
    public static final Item MUSIC_DISC_STAL = new Item("music_disc_stal");
    public static final Item MUSIC_DISC_STRAD = new Item("music_disc_strad");
    public static final Item MUSIC_DISC_WARD = new Item("music_disc_ward");
    public static final Item MUSIC_DISC_11 = new Item("music_disc_11");
    public static final Item MUSIC_DISC_WAIT = new Item("music_disc_wait");
    public static final Item MUSIC_DISC_PIGSTEP = new Item("music_disc_pigstep");
    public static final Item MUSIC_DISC_OTHERSIDE = new Item("music_disc_otherside");
    public static final Item MUSIC_DISC_5 = new Item("music_disc_5");
    public static final Item MUSIC_DISC_RELIC = new Item("music_disc_relic");

    private Items() {
    }
}
