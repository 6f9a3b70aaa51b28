/*
 * Keeps OSM XML for slippy map tiles as files in one existing directory, named from each tile's x,
 * y and zoom. Reads, checks and writes all build the path through getFile, so they see exactly
 * what addTile wrote. A missing tile reads as null, and I/O failures are rethrown unchecked.
 */
package talveno.osm.mapfetch;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import talveno.osm.slippymaps.SlippyTileNumber;

public class FileOSMTileCache {
	private File directory;
	
	public FileOSMTileCache(File directory) {
		if(!directory.exists()) {
			throw new IllegalArgumentException("directory " + directory + " does not exist");
		}
		this.directory = directory;
	}
	
	public String getOSMData(SlippyTileNumber tile) {
		String result = null;
		File file = getFile(tile);
		if(file.exists()) {
			try {
				result = Files.asCharSource(file, Charsets.UTF_8).read();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	/**
	 * The caller must close the returned stream. Null means the tile is not cached.
	 */
	public InputStream getOSMDataAsStream(SlippyTileNumber tile) {
		File file = getFile(tile);
		InputStream result = null;
		if(file.exists()) {
			try {
				result = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	public File addTile(SlippyTileNumber tile, String osmData) {
		try {
			// Writing to a .tmp file first means a failed write leaves any earlier .xml untouched.
			File outputFile = new File(directory, getFileName(tile) + ".tmp");
			Files.asCharSink(outputFile, Charsets.UTF_8).write(osmData);
			File targetFile = getFile(tile);
			// A failed delete only warns, and the rename below may then fail and throw.
			if (targetFile.exists() && !targetFile.delete()) {
				System.out.println("Warning: could not delete " + targetFile);
			}
			if (!outputFile.renameTo(targetFile)) {
				throw new RuntimeException("File " + outputFile + " could not be renamed to " + targetFile);
			}
			return targetFile;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private String getFileName(SlippyTileNumber tile) {
		// For example, x=3, y=5 and zoom=12 give "3x5y12", stored as "3x5y12.xml".
		return tile.getX() + "x" + tile.getY() + "y" + tile.getZoom();
	}
	
	public boolean hasTile(SlippyTileNumber tile) {
		File file = getFile(tile);
		return file.exists();
	}
	
	public File getFile(SlippyTileNumber tile) {
		return new File(directory, getFileName(tile) + ".xml");
	}
}
