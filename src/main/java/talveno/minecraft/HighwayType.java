/*
 * Defines the fixed set of surface styles used to paint linear map features onto terrain. Each
 * style pairs a full block, a slab block and a width in metres, and the private constructor means
 * the six static constants are the only instances. OSMFeatureAdder chooses one of them from a
 * street's tag and divides the width by the generator's cell size to get a square brush in grid
 * cells.
 */
package talveno.minecraft;

import net.morbz.minecraft.blocks.CustomBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.Material;
import net.morbz.minecraft.blocks.SandstoneBlock;
import net.morbz.minecraft.blocks.SimpleBlock;
import net.morbz.minecraft.blocks.StoneBrickBlock;

public class HighwayType {

    private IBlock block;
    private IBlock slabBlock;
    /**
     * Real-world width, turned into a brush size in cells by dividing by the effective cell size;
     * for example, 20 m over 5 m cells gives a 4-cell brush.
     */
    private int widthInMetres;

    private HighwayType(IBlock block, IBlock slabBlock, int widthInMetres) {
        this.block = block;
        this.slabBlock = slabBlock;
        this.widthInMetres = widthInMetres;
    }

    public IBlock getBlock() {
        return block;
    }
    
    public IBlock getSlabBlock() {
        return slabBlock;
    }

    public int getWidthInMetres() {
        return widthInMetres;
    }

    /**
     * These values are passed as the second CustomBlock argument beside the STONE_SLAB material,
     * so one material yields different slab variants.
     */
    private static int SLAB_SANDSTONE = 1;
    private static int SLAB_STONE_BRICKS = 5;
    private static int SLAB_COBBLESTONE = 3;
    private static int PURPLE_BLOCK = 201;
    private static int PURPLE_SLAB = 205;

    public static HighwayType FIRETRAIL = new HighwayType(
            SandstoneBlock.NORMAL,
            new CustomBlock(Material.STONE_SLAB.getValue(), SLAB_SANDSTONE, 0),
            4);
             
    public static HighwayType WALKING_TRACK = new HighwayType(
            StoneBrickBlock.NORMAL,
            new CustomBlock(Material.STONE_SLAB.getValue(), SLAB_STONE_BRICKS, 0),
            2);
    
    /**
     * Water serves as both the block and the slab, so streams and rivers differ only in width.
     */
    public static HighwayType STREAM = new HighwayType(
            SimpleBlock.WATER,
            SimpleBlock.WATER,
            4);
    
    public static HighwayType RIVER = new HighwayType(
            SimpleBlock.WATER,
            SimpleBlock.WATER,
            20);
    
    public static HighwayType GPS = new HighwayType(
            new CustomBlock(PURPLE_BLOCK, 0, 0),
            new CustomBlock(PURPLE_SLAB, 0, 0),
            2);
    
    public static HighwayType PAVED_ROAD = new HighwayType(
            new CustomBlock(Material.COBBLESTONE.getValue(), 0,0),
            new CustomBlock(Material.STONE_SLAB.getValue(), SLAB_COBBLESTONE, 0),
            10);
    
    
}
