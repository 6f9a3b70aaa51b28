// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * Blocks that have no variants.
 */
public final class SimpleBlock extends CustomBlock {
    /** Still water. */
    public static final SimpleBlock WATER = new SimpleBlock(9);
    public static final SimpleBlock OBSIDIAN = new SimpleBlock(49);
    public static final SimpleBlock CLAY = new SimpleBlock(82);

    private SimpleBlock(int id) {
        super(id, 0, 0);
    }
}
