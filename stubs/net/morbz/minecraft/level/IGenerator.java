// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.level;

/**
 * The terrain generator Minecraft uses for chunks the world does not contain.
 */
public interface IGenerator {

    /** Returns the generatorName stored in level.dat. */
    String getGeneratorName();

    /** Returns the generatorOptions stored in level.dat. */
    String getGeneratorOptions();
}
