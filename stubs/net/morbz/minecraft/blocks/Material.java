// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * Block materials with their numeric block ids.
 */
public enum Material {
    COBBLESTONE(4),
    LOG(17),
    LEAVES(18),
    TALLGRASS(31),
    STONE_SLAB(44);

    private final int value;

    Material(int value) {
        this.value = value;
    }

    /** Returns the numeric block id. */
    public int getValue() {
        return value;
    }
}
