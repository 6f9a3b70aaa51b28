// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * Dirt blocks.
 */
public final class DirtBlock extends CustomBlock {
    public static final DirtBlock DIRT = new DirtBlock(0);

    private DirtBlock(int data) {
        super(3, data, 0);
    }
}
