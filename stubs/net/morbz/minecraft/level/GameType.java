// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.level;

/**
 * Game modes with their level.dat values.
 */
public enum GameType {
    CREATIVE(1);

    private final int value;

    GameType(int value) {
        this.value = value;
    }

    /** Returns the GameType value stored in level.dat. */
    public int getValue() {
        return value;
    }
}
