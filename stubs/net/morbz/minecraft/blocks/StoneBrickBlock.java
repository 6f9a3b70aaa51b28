// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * Stone brick blocks.
 */
public final class StoneBrickBlock extends CustomBlock {
    public static final StoneBrickBlock NORMAL = new StoneBrickBlock(0);

    private StoneBrickBlock(int data) {
        super(98, data, 0);
    }
}
