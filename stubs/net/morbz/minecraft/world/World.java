// Stand-in for the J2Blocks world writer API (written for this project from its callers, not the library's code).
package net.morbz.minecraft.world;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.level.Level;

/**
 * A world held in memory chunk by chunk, saved as level.dat and Anvil region files with numeric
 * block ids (the format of Minecraft 1.8 to 1.12).
 */
public class World {
    private final Level level;
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private PrintStream out = System.out;

    public World(Level level) {
        this.level = level;
    }

    /** Sets where the progress lines of {@link #save(File)} go. */
    public void setOutputPrintStream(PrintStream out) {
        this.out = out;
    }

    /** Sets a block; y is the height, and heights outside 0..255 are dropped. */
    public void setBlock(int x, int y, int z, IBlock block) {
        if (y < 0 || y > 255) {
            return;
        }
        int cx = x >> 4;
        int cz = z >> 4;
        chunks.computeIfAbsent(key(cx, cz), k -> new Chunk(cx, cz))
                .set(x & 15, y, z & 15, block.getBlockId(), block.getBlockData());
    }

    /** Saves the world into a folder named after the level in the working folder. */
    public void save() throws IOException {
        save(new File(System.getProperty("user.dir")));
    }

    /** Saves the world into a folder named after the level inside the given folder. */
    public void save(File folder) throws IOException {
        File worldDir = new File(folder, level.getName());
        File regionDir = new File(worldDir, "region");
        if (!regionDir.isDirectory() && !regionDir.mkdirs()) {
            throw new IOException("Cannot create folder " + regionDir);
        }
        CompoundBinaryTag levelDat = CompoundBinaryTag.builder().put("Data", level.toNbt()).build();
        try (OutputStream os = new FileOutputStream(new File(worldDir, "level.dat"))) {
            BinaryTagIO.writer().write(levelDat, os, BinaryTagIO.Compression.GZIP);
        }

        Map<Long, List<Chunk>> regions = new TreeMap<>();
        for (Chunk chunk : chunks.values()) {
            regions.computeIfAbsent(key(chunk.x >> 5, chunk.z >> 5), k -> new ArrayList<>()).add(chunk);
        }
        int done = 0;
        for (List<Chunk> region : regions.values()) {
            Chunk first = region.get(0);
            String name = "r." + (first.x >> 5) + "." + (first.z >> 5) + ".mca";
            writeRegion(new File(regionDir, name), region);
            done++;
            out.println("Saved region " + name + " (" + done + "/" + regions.size() + ", "
                    + region.size() + " chunks)");
        }
    }

    private static long key(int a, int b) {
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    /** Writes one region file: location table, timestamp table, then 4 KiB aligned chunks. */
    private static void writeRegion(File file, List<Chunk> region) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(8192);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream bodyOut = new DataOutputStream(body);
        int now = (int) (System.currentTimeMillis() / 1000);
        for (Chunk chunk : region) {
            ByteArrayOutputStream nbt = new ByteArrayOutputStream();
            BinaryTagIO.writer().write(chunk.toNbt(), nbt, BinaryTagIO.Compression.ZLIB);
            int start = 2 + body.size() / 4096;
            int length = 5 + nbt.size();
            int sectors = (length + 4095) / 4096;
            bodyOut.writeInt(nbt.size() + 1);
            bodyOut.writeByte(2);
            nbt.writeTo(bodyOut);
            bodyOut.write(new byte[sectors * 4096 - length]);
            int index = 4 * ((chunk.x & 31) + 32 * (chunk.z & 31));
            header.putInt(index, start << 8 | sectors);
            header.putInt(4096 + index, now);
        }
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(header.array());
            body.writeTo(os);
        }
    }

    /** A 16x256x16 column; its 16-high sections are created when a block is first set in them. */
    private static final class Chunk {
        final int x;
        final int z;
        final byte[][] blocks = new byte[16][];
        final byte[][] data = new byte[16][];

        Chunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        void set(int x, int y, int z, int id, int value) {
            int s = y >> 4;
            if (blocks[s] == null) {
                blocks[s] = new byte[4096];
                data[s] = new byte[2048];
            }
            int i = (y & 15) << 8 | z << 4 | x;
            blocks[s][i] = (byte) id;
            int shift = (i & 1) * 4;
            data[s][i >> 1] = (byte) (data[s][i >> 1] & ~(0xF << shift) | (value & 0xF) << shift);
        }

        CompoundBinaryTag toNbt() {
            // Height of each column (index z * 16 + x): one above its highest non-air block.
            int[] heights = new int[256];
            for (int s = 0; s < 16; s++) {
                for (int i = 0; blocks[s] != null && i < 4096; i++) {
                    if (blocks[s][i] != 0) {
                        heights[i & 255] = Math.max(heights[i & 255], s * 16 + (i >> 8) + 1);
                    }
                }
            }
            ListBinaryTag.Builder<CompoundBinaryTag> sections = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
            for (int s = 0; s < 16; s++) {
                if (blocks[s] == null) {
                    continue;
                }
                // Full sky light from the column height up; Minecraft relights (LightPopulated = 0).
                byte[] skyLight = new byte[2048];
                for (int i = 0; i < 4096; i++) {
                    if (s * 16 + (i >> 8) >= heights[i & 255]) {
                        skyLight[i >> 1] |= (byte) (0xF << (i & 1) * 4);
                    }
                }
                sections.add(CompoundBinaryTag.builder()
                        .putByte("Y", (byte) s)
                        .putByteArray("Blocks", blocks[s])
                        .putByteArray("Data", data[s])
                        .putByteArray("BlockLight", new byte[2048])
                        .putByteArray("SkyLight", skyLight)
                        .build());
            }
            byte[] biomes = new byte[256];
            Arrays.fill(biomes, (byte) 1);
            CompoundBinaryTag levelTag = CompoundBinaryTag.builder()
                    .putInt("xPos", x)
                    .putInt("zPos", z)
                    .putLong("LastUpdate", 0)
                    .putLong("InhabitedTime", 0)
                    .putBoolean("TerrainPopulated", true)
                    .putBoolean("LightPopulated", false)
                    .putByteArray("Biomes", biomes)
                    .putIntArray("HeightMap", heights)
                    .put("Sections", sections.build())
                    .put("Entities", ListBinaryTag.empty())
                    .put("TileEntities", ListBinaryTag.empty())
                    .build();
            return CompoundBinaryTag.builder().put("Level", levelTag).build();
        }
    }
}
