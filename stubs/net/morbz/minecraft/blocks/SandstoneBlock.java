// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * Sandstone blocks.
 */
public final class SandstoneBlock extends CustomBlock {
    public static final SandstoneBlock NORMAL = new SandstoneBlock(0);

    private SandstoneBlock(int data) {
        super(24, data, 0);
    }
}
