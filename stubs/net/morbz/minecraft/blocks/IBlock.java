// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

/**
 * A block with a numeric block id and a 4-bit data value.
 */
public interface IBlock {

    /** Returns the numeric block id. */
    int getBlockId();

    /** Returns the data value (0-15). */
    int getBlockData();
}
