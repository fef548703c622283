package app.layers;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The TileMap class is used to specify a map composed of
 *  rectangular tiles, which can be displayed on screen. 
 *
 */
public class TileMap extends Layer {
    /** The tiles cut from the source image, used in the map. */
    private Image tiles[];
    
    /** The tile indices of the map, stored row by row. */
    private byte[] map;
    
    /** The height of the tiles used in the map (in pixels). */
    private int tileHeight;
    
    /** The width of the tiles used in the map (in pixels). */
    private int tileWidth;
    
    /** The number of tile rows in the map. */
    private int rows;
    
    /** The number of tile columns in the map. */
    private int columns;
    
    /** Not used. */
    private Image sourceImage;
    
    /** An image to represent the map. */
    private Image mapImage;
    
    /** The x-offset for the top-left corner of the map. */
    private int offsetX;
    
    /** The y-offset for the top-left corner of the map. */
    private int offsetY;
    
    /** 
     * Creates a new TileMap object.
     *
     * @param image (Image) a list of tiles, listed vertically in the one image.
     *        All tiles should be of the same size.
     * @param tileWidth (int) the width of each tile
     * @param tileHeight (int) the height of each tile
     * @param map  a byte array representing the map; each value is the
     *    index of the tile drawn at that point.
     * @param columns (int) the number of tile columns
     * @param rows (int) the number of tile rows
     * @throws IllegalArgumentException if a tile image or the map image
     *        would have a zero or negative size.
     */
    public TileMap(Image image,int tileWidth,int tileHeight,byte[] map, int columns,
                       int rows) throws IllegalArgumentException {
        
        // Integer division drops any leftover rows: a 100-pixel-high image with 16-pixel tiles
        // gives 6 tiles and the bottom 4 pixels are unused. A tileHeight of 0 throws
        // ArithmeticException.
        int imageHeight = image.getHeight();
        int numberOfTiles = imageHeight/tileHeight;
        tiles = new Image[numberOfTiles];
        
        for (int i = 0; i < numberOfTiles; i++) {
            // Each tile is a new mutable image, so transparent source pixels end up opaque. A zero
            // or negative tileWidth or tileHeight makes createImage throw
            // IllegalArgumentException.
            tiles[i] = Image.createImage(tileWidth, tileHeight);
            Graphics g = tiles[i].getGraphics();
            g.setClip(0,0,tileWidth, tileHeight);
            // The source is shifted up so tile i's strip lands at y 0. For example, with i 2 and
            // tileHeight 16 it is drawn at -32, copying source rows 32 to 47. Only the leftmost
            // tileWidth columns of the source are used.
            g.drawImage(image,0,-i*tileHeight,Graphics.TOP | Graphics.LEFT);
        }
        
        this.map = null;
        // This needs at least one tile. A source image shorter than tileHeight leaves the array
        // empty and this line throws ArrayIndexOutOfBoundsException.
        this.tileHeight = tiles[0].getHeight();
        this.tileWidth = tiles[0].getWidth();
        
        this.rows = rows;
        this.columns = columns;
        
        this.tiles = tiles;
        this.map = map;
        
        // This must come last, because buildImage reads tiles, map, rows and columns.
        buildImage();
    }
    
    /* 
     * Builds the map image
     */
    private void buildImage() throws IllegalArgumentException {
        // For example, 16-pixel tiles across 20 columns give a 320-pixel-wide image. Zero rows or
        // columns make createImage throw IllegalArgumentException.
        int width = tileWidth * columns;
        int height = tileHeight * rows;
        
        mapImage = Image.createImage(width, height);
        
        Graphics g = mapImage.getGraphics();
        
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                // The map is row-major: with 20 columns, col 3 of row 2 is index 43. Each entry
                // must be between 0 and the tile count minus 1. Bytes are signed, so values above
                // 127 read as negative indices.
                int n = map[col + columns * row];
                g.drawImage(tiles[n],col*tileWidth,
                                     row*tileHeight,Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Gets the image of the entire map. Changes to this image
     *  are reflected when drawn.
     * @return (<code>Image</code>) the image
     */
    public Image getImage() { return mapImage; }
    
    /** 
     * Paint the map. The position parameters here define the position of the
     * map's top left pixel on the screen. 
     *
     * @param g (<code>Graphics</code>) the Graphics object
     * @param x (int) the x coordinate of the top left pixel on the screen
     * @param y (int) the y coordinate of the top left pixel on the screen
     */
    public void paint(Graphics g, int x, int y) {
         if (isVisible()) {
             // The offsets are subtracted, so a positive offsetX pans the map left. With x 0 and
             // offsetX 40, the map is drawn at -40.
             g.drawImage(mapImage,x-offsetX,y-offsetY, Graphics.TOP | Graphics.LEFT);
         }
    }
    
    /**
     * Set the offset for the map. This can be used to pan across the map.
     * @param dx  the offset along the x-axis (default is 0)
     * @param dy  the offset along the y-axis (default is 0)
     */
    public void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }
    
    /**
     * Gets the raw byte array that composes the
     * map.
     */
    public byte[] getMap() {
        // The stored array itself is returned. Changes written through it are not drawn to the map
        // image, and passing the same array to setMap finds no differences.
        return map;
    }
    
    /**
     * Gets the number of tile rows.
     * @return the number of rows
     */
    public int getRows() {
        return rows;
    }
    
    /**
     * Gets the number of tile columns.
     * @return number of columns
     */
    public int getColumns() {
        return columns;
    }
    
    /**
     * Sets an element of the tile map. 
     *
     * @param col the column of the tile to set
     * @param row the row of the tile to set 
     * @param n the element to set at the given location
     */
    public void setTileAt(int col, int row, byte n) {
        // A col at or beyond columns spills into the next row. With 20 columns, col 5 of row 1 is
        // index 25.
        int i = col + row * columns;
        
        setTile(i,n);
    }
    
    /**
     * Sets an element of the tile map. 
     *
     * @param index the index to which to set n
     * @param n the element to set at the given location
     */
    public void setTile(int index,byte n) {
        map[index] = n;
        
        Graphics g = mapImage.getGraphics();
        
        int col = index % columns;
        // This recovers the cell from the row-major index: 25 with 20 columns gives col 5 and row
        // 1.
        int row = index / columns;
        
        // Tile images are opaque, so the new tile fully covers the cell's old pixels.
        g.drawImage(tiles[n],col*tileWidth,row*tileHeight,
                                 Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Sets the entire map. When the new map has the same length as
     *  the current one, only the tiles that differ are redrawn;
     *  otherwise the new map is stored and the image rebuilt from it.
     *
     * @param map (byte[]) the new map
     */
    public void setMap(byte[] map) {
        if (map.length != this.map.length) {
            this.map = map;
            buildImage();
            return;
        }
        
        Graphics g = mapImage.getGraphics();
        
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                // Only cells whose index changed are redrawn; every other cell keeps its pixels in
                // the map image.
                if (this.map[col + columns*row]!=map[col + columns*row]) {
                    int n = map[col + columns * row];
                    g.drawImage(tiles[n],
                                col*tileWidth,row*tileHeight,
                                         Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // The new map is stored only after the loop, because the comparison reads the old values.
        this.map = map;
    }
}
