package talveno.minecraft;

import com.google.common.base.Joiner;

import fr.amap.amapvox.als.las.LasReader;
import fr.amap.amapvox.als.las.PointDataRecordFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.morbz.minecraft.blocks.CustomBlock;
import net.morbz.minecraft.blocks.DirtBlock;
import net.morbz.minecraft.blocks.IBlock;
import net.morbz.minecraft.blocks.Material;
import net.morbz.minecraft.blocks.PlanksBlock;
import net.morbz.minecraft.blocks.SandstoneBlock;
import net.morbz.minecraft.blocks.SimpleBlock;
import net.morbz.minecraft.blocks.StoneBlock;
import net.morbz.minecraft.blocks.states.WoodState;
import net.morbz.minecraft.level.FlatGenerator;
import net.morbz.minecraft.level.GameType;
import net.morbz.minecraft.level.IGenerator;
import net.morbz.minecraft.level.Level;
import net.morbz.minecraft.world.World;

import org.opengis.util.FactoryException;
import org.opengis.referencing.operation.TransformException;

import talveno.CodeTimer;
import talveno.osm.Coordinate;
import talveno.osm.CoordinateImpl;
import talveno.osm.mappanel.Point;

public class ElvisWorldGenerator {

	private int cellSize;
	private final int rootX;
	private final int rootY;
	private PrintStream outputWriter = System.out;
	private BufferedImage image;
	private boolean changeOneMetreToTwoMetre;
	private CoordinateTranslator coordinateTranslator;
	private final File directoryWithFiles;
	private double[][] data;
	/**The OSM feature data**/
	private HighwayType[][] osmBlocks;
	/**If a surface block is water**/
	private boolean[][] water;
	private static final boolean addOSMFeatures = true;
	private List<LasReader> pointCloudFiles;
	private CodeTimer codetimer;

	public ElvisWorldGenerator(File directoryWithFiles, boolean changeOneMetreToTwoMetre, int cellSizeOverride)
			throws IOException {
		this.directoryWithFiles = directoryWithFiles;
		this.changeOneMetreToTwoMetre = changeOneMetreToTwoMetre;

		Collection<ArcAsciiFile> arcFiles = readArcFiles(directoryWithFiles, cellSizeOverride);
		if (arcFiles.isEmpty()) {
			throw new IllegalArgumentException("No files with .arc extension found in folder: " + directoryWithFiles);
		}
		this.cellSize = calculateCellSize(arcFiles);

		// The cell size is never smaller than the override. Files finer than the override were
		// already resampled in readArcFiles.
		cellSize = Math.max(cellSize, cellSizeOverride);

		this.coordinateTranslator = createCoordinateTranslator(directoryWithFiles);

		int columnsInFile = arcFiles.iterator().next().getNumberOfColumns();

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = 0;
		int maxY = 0;
		for (ArcAsciiFile arcFile : arcFiles) {
			minX = Math.min(minX, arcFile.getXllcorner());
			minY = Math.min(minY, arcFile.getYllcorner());
			maxX = Math.max(maxX, arcFile.getXllcorner());
			maxY = Math.max(maxY, arcFile.getYllcorner());
		}
		rootX = minX;
		rootY = minY;
		// Tiles are placed by their lower-left corners, so one extra tile of cells covers the last
		// tile's own extent. Both dimensions use the column count, so every tile is taken to be
		// square. Example: corners at 1000 and 3000 with cell size 2 and 1000 columns give 2000 /
		// 2 + 1000 = 2000 cells.
		int widthInCells = (maxX - minX) / cellSize + columnsInFile;
		int height = (maxY - minY) / cellSize + columnsInFile;
		System.out.println("WidthInCells=" + widthInCells + " hight=" + height);
		this.data = new double[widthInCells][height];
		for (ArcAsciiFile arcFile : arcFiles) {
			addArcFile(arcFile, rootX, maxY);
		}
		this.image = new ElevationImage().createImage(data);
	}

	/**
	 * Read and store all the LidarPointCloudFiles (*.las files) in the directory.
	 * @param directoryWithFiles
	 * @return
	 * @throws IOException
	 */
	private List<LasReader> readPointCloudFiles(File directoryWithFiles) throws IOException {
		File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".las"));
		if (files == null) {
			throw new RuntimeException("List of Lidar files is null (should not happen): " + directoryWithFiles);
		}

		List<LasReader> result = new ArrayList<LasReader>();
		for (File file : files) {
			printMessage("Processing " + file.getName());
			LasReader reader = new LasReader();
			try {
				reader.open(file);
			} catch (Exception e) {
				// An IOException is rethrown unchanged; any other failure from open is wrapped.
				if (e instanceof IOException) {
					throw (IOException) e;
				}
				throw new RuntimeException(e);
			}
			result.add(reader);
		}
		return result;
	}

	public double[][] getData() {
		return data;
	}

	private CoordinateTranslator createCoordinateTranslator(File directoryWithFiles) throws IOException {

		String[] files = directoryWithFiles.list((dir, name) -> name.endsWith(".prj"));
		// Without a .prj file there is no translator, and the GPS conversion methods then return
		// null.
		if (files == null || files.length == 0) {
			return null;
		} else {
			try {
				return new CoordinateTranslator(new File(directoryWithFiles, files[0]));
			} catch (FactoryException e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public BufferedImage createImage() {
		this.image = new ElevationImage().createImage(data);
		return image;
	}

	public CoordinateTranslator getCoordinateTranslator() {
		return coordinateTranslator;
	}

	private int calculateCellSize(Collection<ArcAsciiFile> arcFiles) {
		int result = 0;
		for (ArcAsciiFile arcFile : arcFiles) {
			// The first file sets the size, and any later file with another size is rejected.
			if (result > 0 && arcFile.getCellSize() != result) {
				throw new IllegalStateException("Multiple cell sizes found in that directory");
			}
			result = arcFile.getCellSize();
		}
		return result;
	}

	/**
	 * Validates the directory selected by the user. Returns an error message if there is a problem, or null if
	 * everything is fine.
	 */
	public static String validateDirectoryWithFiles(File directoryWithFiles, boolean changeOneMetreToTwoMetre) {
		if (!directoryWithFiles.exists()) {
			return "Directory " + directoryWithFiles + " does not exist";
		}
		if (!directoryWithFiles.isDirectory()) {
			return directoryWithFiles + " is not a directory";
		}
		File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));
		if (files == null) {
			return "List of files is null (should not happen): " + directoryWithFiles;
		}
		if (files.length == 0) {
			return "No files with extension \".asc\" were found in that directory: " + directoryWithFiles;
		}
		Set<String> cellSizes = new HashSet<String>();
		try {
			for (File file : files) {
				int cellSize = ArcAsciiFile.readArcFileCellSize(file);
				// The same 1 m to 2 m mapping is applied here, so a mix of 1 m and 2 m files
				// passes when conversion is on.
				if (cellSize == 1 && changeOneMetreToTwoMetre) {
					cellSize = 2;
				}
				cellSizes.add(cellSize + "m");
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "There was a problem reading the files in that directory. " + e.getMessage();
		}
		if (cellSizes.size() > 1) {
			String cellSizeString = Joiner.on(", ").join(cellSizes);
			return ".arc files with different cell sizes were found in that folder. " + cellSizeString
					+ ". Make sure all .arc files in that folder have the same cell size";
		}
		// Everything is fine, return null to indicate there are no problems
		return null;
	}

	public World createWorld(String worldName) {
		codetimer = new CodeTimer("Generate World");
		final World world = createBaseWorld(worldName);
		System.out.println("Created base world");
		codetimer.addTime("Create Base World");

		int MAX_ALLOWED_ELEVATION = 255;

		try {
			pointCloudFiles = readPointCloudFiles(directoryWithFiles);
		} catch (IOException e) {
			e.printStackTrace();
			pointCloudFiles = Collections.emptyList();
		}
		codetimer.addTime("Read Point Cloud files");

		double maxElevation = getMaxElevation(data) / cellSize;
		double maxLidarElevation = maxElevation;
		if (pointCloudFiles != null) {
			maxLidarElevation = Math.max(maxLidarElevation, getMaxLidarElevation() / cellSize);
		}

		/*
		 * And now to a fix for the 255 limit in Minecraft. In Minecraft, we cannot build on top of 255. So if the max
		 * elevation is over 255, then that causes a problem. However, we do need to allow for some trees, so for
		 * elevations between max and 255, we do make allowance for some extra space to allow for trees and buildings
		 * etc.
		 */
		if (maxLidarElevation > maxElevation) {
			/*
			 * If there is a high tree near the top of the hill with elevation higher than the max, we'll adjust down
			 * for that,
			 */
			double maxTreeHeightInMetres = (maxLidarElevation - maxElevation) * cellSize;
			// Up to 50 m of vegetation above the highest ground is kept below the height limit.
			// Example: a ground maximum of 600 m and a point cloud maximum of 640 m at cell size 2
			// give 300 + 20 = 320 blocks, so the cutoff becomes 65.
			double treeAdjustInMetres = Math.min(maxTreeHeightInMetres, 50);
			maxElevation += treeAdjustInMetres / cellSize;
		}
		codetimer.addTime("Get max elevation");

		printMessage("Max Elevation = " + maxElevation);
		// Every column is lowered by this many blocks so the top lands at MAX_ALLOWED_ELEVATION.
		// The cast truncates, and a negative result means no lowering.
		int cutoff = (int) (maxElevation - MAX_ALLOWED_ELEVATION);
		cutoff = Math.max(0, cutoff);

		// This must run before the terrain loop, because it fills the water grid read at the
		// surface and returns the trunk positions.
		boolean[][] trunks = addTrees(world, cutoff);

		codetimer.addTime("Add Trees");

		if (addOSMFeatures) {
			osmBlocks = new OSMFeatureAdder(this).addOsmFeatures(directoryWithFiles);
			codetimer.addTime("OSM Features");
		}
		int maxElevationAssigned = 0;

		/* For slab blocks, value of 4 is Bricks. */
		int BRICK_SLAB = 4;
		CustomBlock halfBlock = new CustomBlock(Material.STONE_SLAB.getValue(), BRICK_SLAB, 0);

		IBlock trunkBlock = new CustomBlock(Material.LOG.getValue(), 0, 0);

		/**
		 * How many blocks of ground are placed below the lowest adjacent surface
		 */
		final int GROUND_THICKNESS = 10;

		for (int x = 0; x < data.length; x++) {
			for (int y = 0; y < data[x].length; y++) {
				// A cell of exactly 0 is treated as no data and gets no column at all.
				if (data[x][y] == 0) {
					continue;
				}
				double adjustedElevation = getMinecraftElevation(x, y, cutoff);

				int elevation = (int) adjustedElevation;
				maxElevationAssigned = Math.max(maxElevationAssigned, elevation);
				int minimumAdjacentElevation = getMinimumAdjacentElevation(x, y, cutoff);
				// The column reaches GROUND_THICKNESS below the lowest neighbouring surface so
				// steep sides show solid ground instead of gaps. It never goes below 0.
				int startElevation = Math.max(0, minimumAdjacentElevation - GROUND_THICKNESS);

				boolean isTrunk = trunks[x][y];
				for (int z = startElevation; z <= elevation; z++) {
					boolean isSurfaceBlock = z == elevation;
					// A surface fraction under one half becomes a slab. Example: 37.3 gives a slab
					// at 37, and 37.6 gives a full block at 37.
					boolean isHalfBlock = isSurfaceBlock && (adjustedElevation - elevation) < 0.5;
					/*
					 * Blocks below the surface are sandstone.
					 */
					IBlock blockType = SandstoneBlock.NORMAL;
					if (isSurfaceBlock) {
						blockType = isHalfBlock ? halfBlock : DirtBlock.DIRT;
						if (osmBlocks != null) {
							HighwayType highwayType = osmBlocks[x][y];
							if (highwayType != null) {
								blockType = isHalfBlock ? highwayType.getSlabBlock() : highwayType.getBlock();
							}
						}
						// A trunk replaces the surface only where the surface would otherwise be a
						// slab.
						if (isTrunk) {
							if (isHalfBlock) {
								blockType = trunkBlock;
							}
						}
						// The surface block is left out so it does not overwrite a water block
						// that addTrees may have placed at this height.
						if (water[x][y]) {
							/**Don't create the surface of a water block*/
							continue;
						}
					}

					world.setBlock(x, z, y, blockType);
				}
				/*
				 * Put a granite block at the bottom of the column.
				 */
				if (elevation > GROUND_THICKNESS) {
					world.setBlock(x, 0, y, StoneBlock.GRANITE);
				}
			}
			printMessage("x=" + x);
		}
		codetimer.addTime("Add Terrain blocks");
		printMessage("MaxElevationAssigned = " + maxElevationAssigned);

		System.out.println("Finished generating world");
		System.out.println(codetimer.toString());
		return world;
	}

	private double getMaxLidarElevation() {
		double result = 0;
		for (LasReader lasPointCloudFile : pointCloudFiles) {
			result = Math.max(result, lasPointCloudFile.getHeader().getMaxZ());
		}
		return result;
	}

	private boolean[][] addTrees(World world, int cutoff) {

		CustomBlock oakLeafBlock = new CustomBlock(Material.LEAVES.getValue(), 4, 0);
		CustomBlock spruceLeafBlock = new CustomBlock(Material.LEAVES.getValue(), 5, 0);
		CustomBlock tallGrass = new CustomBlock(Material.TALLGRASS.getValue(), 1, 0);
		CustomBlock ferns = new CustomBlock(Material.TALLGRASS.getValue(), 2, 0);

		SimpleBlock waterBlock = SimpleBlock.WATER;
		PlanksBlock building = new PlanksBlock(WoodState.ACACIA);

		Random random = new Random();

		double[][] canopyHeights = new double[data.length][data[0].length];

		List<CloudPoint> cloudPoints = new ArrayList<>(pointCloudFiles.size() * 1000);
		for (LasReader lasPointCloudFile : pointCloudFiles) {
			for (PointDataRecordFormat cloudPoint : lasPointCloudFile) {
				// In the LAS classification codes 2 is ground, 3 to 5 are vegetation, 6 is
				// building and 9 is water.
				if (cloudPoint.getClassification() == 2) {
					/*
					 * Skip ground points.
					 */
					continue;
				}
				// Stored coordinates are integers. The real value is the header offset plus the
				// raw value times the scale factor.
				double ptX = lasPointCloudFile.getHeader().getxOffset()
						+ cloudPoint.getX() * lasPointCloudFile.getHeader().getxScaleFactor();
				double ptY = lasPointCloudFile.getHeader().getyOffset()
						+ cloudPoint.getY() * lasPointCloudFile.getHeader().getyScaleFactor();
				double ptZ = lasPointCloudFile.getHeader().getzOffset()
						+ cloudPoint.getZ() * lasPointCloudFile.getHeader().getzScaleFactor();

				// Points lying exactly on the header's maximum X or maximum Y are skipped.
				if (ptX != lasPointCloudFile.getHeader().getMaxX() && ptY != lasPointCloudFile.getHeader().getMaxY()) {
					Point minecraftPoint = translateDatumToMinecraft(ptX, ptY);
					int x = minecraftPoint.getX();
					int y = minecraftPoint.getY();
					if (x >= 0 && y >= 0 && x < data.length && y < data[0].length) {
						CloudPoint cloudPointObject = new CloudPoint();
						cloudPointObject.x = ptX;
						cloudPointObject.y = ptY;
						cloudPointObject.z = ptZ;
						cloudPointObject.classification = cloudPoint.getClassification();

						cloudPoints.add(cloudPointObject);
						// Canopy heights stay in metres. A cell with no non-ground points keeps 0.
						canopyHeights[x][y] = Math.max(canopyHeights[x][y], ptZ);
					}
				}
			}
		}
		codetimer.addTime("Calculate canopy heights");
		/* Now do the trees */
		boolean[][] result = addTrunks(world, canopyHeights, cutoff);
		codetimer.addTime("Add Trunks");

		water = new boolean[data.length][data[0].length];

		for (CloudPoint cloudPoint : cloudPoints) {
			Point minecraftPoint = translateDatumToMinecraft(cloudPoint.x, cloudPoint.y);
			int x = minecraftPoint.getX();
			int y = minecraftPoint.getY();
			if (x < data.length && y < data[0].length) {
				double groundElevation = data[x][y];

				double vegetationHeight = cloudPoint.z - groundElevation;
				double minecraftGroundElevation = getMinecraftElevation(x, y, cutoff);

				IBlock blockType = oakLeafBlock;

				if (cloudPoint.getClassification() == 4) {
					blockType = spruceLeafBlock;
				}

				if (cloudPoint.getClassification() == 3 || vegetationHeight < 2) {
					blockType = random.nextBoolean() ? tallGrass : ferns;
				}

				// Building and water are checked last, so they win over any leaf or grass choice
				// made above.
				if (cloudPoint.getClassification() == 6) {
					blockType = building;
				}
				if (cloudPoint.getClassification() == 9) {
					blockType = waterBlock;
					water[x][y] = true;
				}

				// Vegetation height in metres is converted to blocks and stacked on the lowered
				// ground. Example: ground at 40.5 blocks with 10 m of vegetation at cell size 2
				// gives (int) 45.5 = 45.
				int minecraftLeafElevation = (int) (minecraftGroundElevation + vegetationHeight / cellSize);
				// Leaves are placed only more than 2 blocks above the ground. Building and water
				// points are placed at any height.
				if (blockType != tallGrass && blockType != ferns && ((minecraftLeafElevation
						- (int) minecraftGroundElevation) > 2 || cloudPoint.getClassification() == 6
						|| cloudPoint.getClassification() == 9)) {
					world.setBlock(x, minecraftLeafElevation, y, blockType);
				}
			}
		}

		codetimer.addTime("Add leaves");

		return result;
	}

	/**
	 * Calculates which trunks to create, creates them, and returns if there is a trunk at each location
	 * 
	 * @param world
	 * @param canopyHeights
	 * @param cutoff
	 * @return
	 */
	private boolean[][] addTrunks(World world, double[][] canopyHeights, int cutoff) {
		// The grid is scanned in 15 by 15 squares, with one trunk per square at its highest canopy
		// point. Integer division leaves out any partial square at the right and bottom edges, so
		// a width of 100 covers only 90 cells.
		int blockSize = 15;
		IBlock trunkBlock = new CustomBlock(Material.LOG.getValue(), 0, 0);
		boolean[][] result = new boolean[data.length][data[0].length];

		List<Tree> allTrees = new ArrayList<>();

		for (int x = 0; x < canopyHeights.length / blockSize; x++) {
			for (int y = 0; y < canopyHeights[0].length / blockSize; y++) {

				/*
				 * Find the highest canopy point within this square of blocks.
				 */
				double highestElevationInMetres = 0;
				int highestX = 0;
				int highestY = 0;
				for (int i = 0; i < blockSize; i++)
					for (int j = 0; j < blockSize; j++) {
						int xx = x * blockSize + i;
						int yy = y * blockSize + j;
						double canopyHeightInMetres = canopyHeights[xx][yy];
						if (canopyHeightInMetres > highestElevationInMetres) {
							highestElevationInMetres = canopyHeightInMetres;
							highestX = xx;
							highestY = yy;
						}
					}
				double groundMinecraftElevation = getMinecraftElevation(highestX, highestY, cutoff);
				// The canopy is lowered by the same cutoff as the ground so the two can be
				// subtracted.
				double canopyMinecraftElevation = highestElevationInMetres / cellSize - cutoff;
				double vegetationHeightInBlocks = canopyMinecraftElevation - groundMinecraftElevation;
				/*
				 * Don't build trunks for those near random clouds points in mid air or holes in the terrain below ground
				 */
				if (vegetationHeightInBlocks > 2 && vegetationHeightInBlocks * cellSize < 150) {
					// The trunk stops one block below the canopy, leaving that block to the
					// leaves.
					for (int elevation = (int) (groundMinecraftElevation + 1); elevation < (int) canopyMinecraftElevation; elevation++) {
						world.setBlock(highestX, elevation, highestY, trunkBlock);
					}
					result[highestX][highestY] = true;

				}
				if (vegetationHeightInBlocks * cellSize < 120) {
					allTrees.add(new Tree(highestX, highestY, highestElevationInMetres, data[highestX][highestY]));
				}
			}
		}
		// Trees sort tallest first, so the loop below can stop at the first one under 26 m.
		Collections.sort(allTrees);
		// The tallest trees are printed as CSV to System.out, whatever output writer is set.
		System.out.println("lat,lng,height,canopy,base");
		for (Tree tree : allTrees) {
			if (tree.height < 26) {
				break;
			}
			Coordinate gps = translateMinecraftCoordinateToGPS(tree.x, tree.y);
			System.out.println(gps + "," + tree.height + "," + tree.crownElevation + "," + tree.baseElevation);
		}
		return result;
	}

	public int getEffectiveCellSize() {
		return cellSize;
	}

	private void printMessage(String message) {
		outputWriter.println(message);
	}

	/**
	 * Returns the elevation in blocks at the given location, scaled by the cell size and lowered by the cutoff, or -1
	 * if the location is outside the data.
	 * 
	 * @param x
	 * @param y
	 * @param cutoff
	 * @return
	 */
	private double getMinecraftElevation(int x, int y, int cutoff) {
		if (x < 0 || x >= data.length) {
			return -1;
		}
		if (y < 0 || y >= data[x].length) {
			return -1;
		}
		// Negative elevations count as 0, so the result is never below 0 for a cell in the grid. A
		// result of -1 only marks positions outside it.
		double rawElevation = Math.max(data[x][y], 0);
		double scaledElevation = rawElevation / getEffectiveCellSize();
		double adjustedElevation = scaledElevation - cutoff;
		adjustedElevation = Math.max(adjustedElevation, 0);

		return adjustedElevation;
	}

	private int getMinimumAdjacentElevation(int x, int y, int cutoff) {
		int result = Integer.MAX_VALUE;
		for (int i = -1; i <= 1; i++) {
			for (int j = -1; j <= 1; j++) {
				int xx = x + i;
				int yy = y + j;
				if (xx >= 0 && yy >= 0 && xx < data.length && yy < data[0].length) {
					// The centre cell is always in range when called from the terrain loop, so
					// Integer.MAX_VALUE is never returned there.
					result = Math.min(result, (int) (getMinecraftElevation(x + i, y + j, cutoff)));
				}
			}
		}
		return result;
	}

	private double getMaxElevation(double[][] data) {
		double result = 0;
		for (double[] datum : data) {
			for (double v : datum) {
				result = Math.max(result, v);
			}

		}
		return result;
	}

	private World createBaseWorld(String name) {
		IGenerator generator = new FlatGenerator(); // creates base world

		Level level = new Level(name, generator); // creates level
		level.setGameType(GameType.CREATIVE); // creative mode
		level.setAllowCommands(true); // allow cheats
		level.setMapFeatures(false); // structures like villages, mineshafts etc.

		// Spawn is 25 cells in from the left edge and from the bottom (southern) edge, at the top
		// of the build height.
		Point spawnPoint = new Point(25, data[0].length - 25);
		level.setSpawnPoint(spawnPoint.getX(), 255, spawnPoint.getY()); // spawn point

		return new World(level); // creates world
	}

	private void addArcFile(ArcAsciiFile arcFile, int minX, int maxY) {
		double[][] fileData = arcFile.getData();

		int xOffset = (arcFile.getXllcorner() - minX) / cellSize;
		// Rows are counted down from the greatest lower-left corner, so that tile lands at row 0.
		// Example: maxY 5000, corner 3000 and cell size 2 give a row offset of 1000.
		int yOffset = (maxY - arcFile.getYllcorner()) / cellSize;
		for (int x = 0; x < fileData.length; x++) {
			int targetX = xOffset + x;
			System.arraycopy(fileData[x], 0, data[targetX], yOffset, fileData[x].length);
		}

	}

	/**
	 * Iterate through all .asc files in the directory and read each one as an Arc file.
	 * 
	 * @param directoryWithFiles
	 * @param cellSizeOverride   the cell size we want to use, so don't use data smaller than that
	 * @return
	 */
	private Collection<ArcAsciiFile> readArcFiles(File directoryWithFiles, int cellSizeOverride) throws IOException {
		Collection<ArcAsciiFile> result = new ArrayList<ArcAsciiFile>();

		if (!directoryWithFiles.exists()) {
			throw new IllegalArgumentException("Directory does not exist: " + directoryWithFiles);
		}
		if (!directoryWithFiles.isDirectory()) {
			throw new IllegalArgumentException("File exists, but is not a directory: " + directoryWithFiles);
		}
		File[] files = directoryWithFiles.listFiles((dir, name) -> name.endsWith(".asc"));
		if (files == null) {
			throw new RuntimeException("List of files is null (should not happen): " + directoryWithFiles);
		}
		for (File file : files) {
			printMessage("Processing " + file.getName());
			ArcAsciiFile nextArcFile = ArcAsciiFile.readArcFile(file);

			// A requested cell size takes precedence over the 1 m to 2 m conversion.
			if (cellSizeOverride > nextArcFile.getCellSize()) {
				/*
				 * If the cell size of this file is less than the requested cell size, then resample it.
				 */
				nextArcFile = ArcAsciiFile.changeCellSize(nextArcFile, cellSizeOverride);
			} else if (changeOneMetreToTwoMetre && nextArcFile.getCellSize() == 1) {
				/*
				 * Resample 1m data as 2m.
				 */
				nextArcFile = ArcAsciiFile.oneMetreToTwoMetre(nextArcFile);
			}

			result.add(nextArcFile);
		}

		return result;
	}

	public void setOutputWriter(PrintStream outputWriter) {
		this.outputWriter = outputWriter;
	}

	public Coordinate translateMinecraftCoordinateToGPS(int x, int y) {
		// Negative coordinates are rejected even when there is no translator.
		if (x < 0 || y < 0) {
			throw new IllegalArgumentException("X and Y cannot be less than 0: " + x + "," + y);
		}
		if (coordinateTranslator == null) {
			return null;
		}
		/*
		 * Minecraft coordinates start at the top left and get higher as we move down and right. Datum coordinates get
		 * higher as we move up and right, so the Y value has to be flipped.
		 */
		int inverseY =  this.data[0].length  - y;
		int effectiveCellSize = this.getEffectiveCellSize();
		try {
			return coordinateTranslator
					.convertAscToGps(new Point(rootX + (x * effectiveCellSize), rootY + (inverseY * effectiveCellSize)));
		} catch (TransformException e) {
			throw new RuntimeException(e);
		}
	}

	public Point translateGPSToMinecraftCoordinate(Coordinate coordinate) {
		return translateGPSToMinecraftCoordinate(coordinate.getLatitude(), coordinate.getLongitude());
	}

	private Point translateGPSToMinecraftCoordinate(double lat, double lon) {
		if (!CoordinateImpl.isLegalCoordinate(lat, lon)) {
			throw new IllegalArgumentException("Not a legal GPS coordinate: " + lat + "," + lon);
		}
		if (coordinateTranslator == null) {
			return null;
		}
		/*
		 * Convert the GPS coordinate to datum coordinates, then to Minecraft coordinates. Datum coordinates get higher
		 * as we move up, Minecraft coordinates get higher as we move down, so the Y value has to be flipped.
		 */
		int effectiveCellSize = this.getEffectiveCellSize();
		try {
			Point datumPoint = coordinateTranslator.convertGpsToAsc(new CoordinateImpl(lat, lon));
			int offsetY = datumPoint.getY() - rootY;
			int inverseY = (int) (this.data[0].length - (double) offsetY / effectiveCellSize);
			return new Point((datumPoint.getX() - rootX) / effectiveCellSize, inverseY);
		} catch (TransformException e) {
			throw new RuntimeException(e);
		}
	}

	private Point translateDatumToMinecraft(double datumX, double datumY) {
		/*
		 * Datum coordinates get higher as we move up and right, Minecraft coordinates get higher as we move down and
		 * right, so the Y value has to be flipped.
		 */
		double offsetY = datumY - rootY;
		double inverseY = this.data[0].length - offsetY / cellSize;
		// X is cast to whole metres and then divided as integers, while Y is divided as a double
		// and then truncated; for non-negative offsets both give the cell index. A point exactly
		// on rootY maps to row data[0].length, one past the last row.
		return new Point((int) (datumX - rootX) / cellSize, (int) inverseY);
	}

	static class Tree implements Comparable<Tree> {
		public Tree(int x, int y, double crownElevation, double baseElevation) {
			super();
			this.x = x;
			this.y = y;
			this.height = crownElevation - baseElevation;
			this.crownElevation = crownElevation;
			this.baseElevation = baseElevation;
		}

		int x;
		int y;
		double height;
		double crownElevation;
		double baseElevation;

		@Override
		public int compareTo(Tree o) {
			// The arguments are reversed so the natural order is descending height.
			return Double.compare(o.height,this.height);
		}

	}

	private static class CloudPoint {
		double x;
		double y;
		double z;
		int classification;

		public int getClassification() {
			return classification;
		}

	}
}
