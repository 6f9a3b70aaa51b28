// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.level;

/**
 * The superflat generator with its classic layers: bedrock, two dirt and grass, plains biome.
 */
public class FlatGenerator implements IGenerator {

    @Override
    public String getGeneratorName() {
        return "flat";
    }

    @Override
    public String getGeneratorOptions() {
        return "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;";
    }
}
