// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.blocks.states;

/**
 * Wood types with their data values.
 */
public enum WoodState {
    ACACIA(4);

    private final int value;

    WoodState(int value) {
        this.value = value;
    }

    /** Returns the data value of this wood type. */
    public int getValue() {
        return value;
    }
}
