// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * A block with any id and data value.
 */
public class CustomBlock implements IBlock {
    private final int id;
    private final int data;

    /** The third argument is ignored by this stand-in (callers pass 0). */
    public CustomBlock(int id, int data, int extra) {
        this.id = id;
        this.data = data;
    }

    @Override
    public int getBlockId() {
        return id;
    }

    @Override
    public int getBlockData() {
        return data;
    }
}
