// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks;

import net.morbz.minecraft.blocks.states.WoodState;

/**
 * Wooden planks of one wood type.
 */
public class PlanksBlock extends CustomBlock {

    public PlanksBlock(WoodState wood) {
        super(5, wood.getValue(), 0);
    }
}
