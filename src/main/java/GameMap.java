/*
 * Reads a tile map from two resources and draws it. loadMap must run before loadCover, because
 * readLayer sizes every layer from the rows and cols that loadMap reads first. loadTiles loads the
 * shared tile images for one map index and keeps them until another index is asked for or release
 * is called; paint indexes those images with each tile value. Any read error is swallowed, leaving
 * only the layers read so far.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of three tile layers. scene.map holds the number of columns and rows, then layers 0 and 1
 * as one byte a tile, row by row; scenecoverData.cov holds layer 2 the same way. A tile is an
 * index into the map's tile set, -1 for none. Layer 2 is the road and cover, where nothing may be
 * built.
 */
public class GameMap {
    static String[] tilePaths = {"/tile0.png", "/tile1.png"};
    static Image[] tiles;
    /**
     * -1 means no tile set is loaded, so the first loadTiles call always loads.
     */
    static int tilesMap = -1;
    int rows;
    int cols;
    int tileSize = 24;
    int[][][] layers = new int[3][][];

    public void loadMap(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            cols = in.readInt();
            rows = in.readInt();
            layers[0] = readLayer(in);
            layers[1] = readLayer(in);
            in.close();
        } catch (Exception e) {}
    }

    public void loadCover(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            layers[2] = readLayer(in);
            in.close();
        } catch (Exception e) {}
    }

    private int[][] readLayer(DataInputStream in) throws Exception {
        int[][] layer = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // readByte is signed, so a stored byte of all ones becomes -1, the empty tile.
                layer[row][col] = in.readByte();
            }
        }
        return layer;
    }

    // draws the tiles of every layer that fall in the view
    public void paint(Graphics graphics, int viewX, int viewY, int width, int height) {
        for (int layer = 0; layer < layers.length; layer++) {
            // Clips to the tiles that overlap the view: with tileSize 24, viewY 30 and height 100,
            // rows 1 through 5 are drawn, the +1 covering a partly shown last row.
            for (int row = Math.max(0, viewY / tileSize); row < Math.min(rows, (viewY + height) / tileSize + 1); row++) {
                for (int col = Math.max(0, viewX / tileSize); col < Math.min(cols, (viewX + width) / tileSize + 1); col++) {
                    int tile = layers[layer][row][col];
                    if (tile != -1) {
                        // Anchor 20 is the top-left corner, so each tile sits at its grid position
                        // minus the view offset.
                        graphics.drawImage(tiles[tile], col * tileSize - viewX, row * tileSize - viewY, 20);
                    }
                }
            }
        }
    }

    // the tile set of map mapIndex, loaded once while that map is played
    public static void loadTiles(int mapIndex) {
        if (tilesMap != mapIndex) {
            release();
            // Map 0 uses the folder /map/map and map 2 uses /map/map2.
            String folder = "/map/map" + (mapIndex == 0 ? "" : Integer.toString(mapIndex));
            tiles = new Image[tilePaths.length];
            for (int index = 0; index < tilePaths.length; index++) {
                tiles[index] = GameMidlet.loadImage(folder + tilePaths[index], null);
            }
            tilesMap = mapIndex;
        }
    }

    public static void release() {
        GameMidlet.releaseImages(tiles);
        tiles = null;
        tilesMap = -1;
    }
}
