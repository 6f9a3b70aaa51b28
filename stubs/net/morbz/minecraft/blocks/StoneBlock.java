// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * Stone blocks and their variants.
 */
public final class StoneBlock extends CustomBlock {
    public static final StoneBlock STONE = new StoneBlock(0);
    public static final StoneBlock GRANITE = new StoneBlock(1);

    private StoneBlock(int data) {
        super(1, data, 0);
    }
}
