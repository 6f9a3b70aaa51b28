// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.level;

import java.util.Random;

import net.kyori.adventure.nbt.CompoundBinaryTag;

/**
 * The settings of a world that are stored in its level.dat.
 */
public class Level {
    private final String name;
    private final IGenerator generator;
    private int gameType;
    private boolean allowCommands;
    private boolean mapFeatures = true;
    private int spawnX;
    private int spawnY = 64;
    private int spawnZ;

    public Level(String name, IGenerator generator) {
        this.name = name;
        this.generator = generator;
    }

    /** Returns the level name, which is also the name of the world folder. */
    public String getName() {
        return name;
    }

    public void setGameType(GameType gameType) {
        this.gameType = gameType.getValue();
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    public void setMapFeatures(boolean mapFeatures) {
        this.mapFeatures = mapFeatures;
    }

    /** Sets the spawn point; y is the height. */
    public void setSpawnPoint(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
    }

    /** Returns the "Data" compound of level.dat. */
    public CompoundBinaryTag toNbt() {
        long now = System.currentTimeMillis();
        return CompoundBinaryTag.builder()
                .putInt("version", 19133)
                .putString("LevelName", name)
                .putInt("GameType", gameType)
                .putBoolean("allowCommands", allowCommands)
                .putBoolean("hardcore", false)
                .putBoolean("initialized", true)
                .putString("generatorName", generator.getGeneratorName())
                .putInt("generatorVersion", 0)
                .putString("generatorOptions", generator.getGeneratorOptions())
                .putBoolean("MapFeatures", mapFeatures)
                .putLong("RandomSeed", new Random(now).nextLong())
                .putInt("SpawnX", spawnX)
                .putInt("SpawnY", spawnY)
                .putInt("SpawnZ", spawnZ)
                .putLong("Time", 0)
                .putLong("DayTime", 0)
                .putLong("LastPlayed", now)
                .putLong("SizeOnDisk", 0)
                .build();
    }
}
