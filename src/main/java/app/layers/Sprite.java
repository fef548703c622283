package app.layers;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Sprite extends the Layer class by adding support for storing multiple frames
 * per image. 
 * This layer is useful for creating flipbook animations for characters.
 */
public class Sprite extends Layer {
    /** The position of the sprite on the screen */
    protected int posX,  posY;
    
    /** Extra bounds, set to zero by the constructors and not otherwise used */
    protected int extraX, extraY, extraWidth, extraHeight;
    
    /** An image to represent several frames. */
    protected Image image;
    
    /** The current frame (vertically) being displayed */
    protected int frame;
    
    /** The total number of frames for this image */
    protected int frameCount;
    
    /** The width of a cell for this image */
    protected int cellWidth;
    
    /** The height of a cell for this image */
    protected int cellHeight;
    
    /** The offset from the left of the image for the current frame. */
    protected int drawOffsetX;
    
    /** 
     * The offset from the top of the image for the current frame. 
     */
    protected int drawOffsetY;
    
    /** Whether this cell has a fixed size */
    boolean fixed;
    
    /** 
     * Creates a new Sprite object.  The width of the image is used. <br>
     * @param image (<code>Image</code>) the image source
     * @param frameCount (int) the total number of frames in this image
     */
    public Sprite(Image image, int frameCount) {
        fixed = false;
        
        // Frames are stacked vertically, each spanning the full image width: a 64-pixel-high image
        // with 4 frames gives 16-pixel cells. A frameCount of 0 throws ArithmeticException.
        cellHeight = image.getHeight()/frameCount;
        cellWidth = image.getWidth();
        this.image = image;
        this.frameCount = frameCount;
        
        frame = 0;
        
        posX = 0;
        posY = 0;
        
        extraX = 0;
        extraY = 0;
        
        extraWidth = 0;
        extraHeight = 0;
        
        drawOffsetX = 0;
        // Frame is 0 here, so this is 0. It uses the same formula as setFrame.
        drawOffsetY = -frame*cellHeight;
    }
    
    /**
     * Creates a new Sprite object with a set size for cells.
     * The image is drawn shifted by the given offsets and clipped
     * to one cell at the sprite's position.
     *
     * @param image (<code>Image</code>) the image to use
     * @param offsetX (int) the x offset into the image
     * @param offsetY (int) the y offset into the image
     * @param cellWidth (int) the width of each cell
     * @param cellHeight (int) the height of each cell
     */
    public Sprite(Image image, int offsetX, int offsetY, int cellWidth, int cellHeight) {
        // Fixed sprites leave frame and frameCount at 0, and setFrame has no effect on them.
        fixed = true;
        this.image = image;
        
        // The offsets are negated so the cell's top-left in the image lands at the sprite
        // position. An offsetX of 24 draws the image 24 pixels to the left.
        drawOffsetX = -offsetX;
        drawOffsetY = -offsetY;
        
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        
        posX = 0;
        posY = 0;
        
        extraX = 0;
        extraY = 0;
        
        extraWidth = 0;
        extraHeight = 0;
    }
    
    /**
     * Gets the current frame.
     * @return the current frame number
     */
    public int getFrame() { return frame; }
    
    /**
     * Gets the x position of this sprite.
     *
     * @return (int) the x position of the sprite
     */
    public int getX() { return posX; }
    
    /**
     * Gets the y position of this sprite.
     *
     * @return (int) the y position of the sprite
     */
    public int getY() { return posY; }
    
    /** 
     * Paints the sprite's current frame on the screen. 
     * The x and y parameters here describe where to place
     *  the top-left of the sprite on the screen. 
     * It does not describe where in the <code>Graphics</code>
     * object the sprite is positioned.
     *
     * @param g (<code>Graphics</code>) the Graphics object.
     * @param x (int) the x of the top left corner of the canvas 
     *        on the screen
     * @param y (int) the y of the top left corner of the canvas 
     *        on the screen
     */
    public void paint(Graphics g, int x, int y) {
        if (visible) {
            // The caller's clip is saved so it can be restored after clipping to one cell.
            int clipX = g.getClipX(),  clipY = g.getClipY(),  clipWidth = g.getClipWidth(),  clipHeight = g.getClipHeight();
            if (cellWidth==8) { // cells 8 pixels wide get a clip one pixel larger
                g.clipRect(x + posX,y + posY,cellWidth+1,cellHeight+1);
            } else {
                // clipRect intersects with the current clip, so the sprite never draws outside the
                // area the caller allowed.
                g.clipRect(x + posX,y + posY,cellWidth,cellHeight);
            }
            // The whole image is drawn, but the clip shows only the current cell.
            g.drawImage(image,x+posX+drawOffsetX,y+posY+drawOffsetY,Graphics.TOP | Graphics.LEFT);
            // Restoring the clip stops later layers from being limited to this cell.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * Sets the frame.
     * @param frame (int) the new frame number.
     */
    public void setFrame(int frame) {
        if (!fixed) {
            this.frame = frame;
            drawOffsetX = 0;
            // Frames step upward by one cell height each: frame 3 with 16-pixel cells gives an
            // offset of -48. Frame is not checked against frameCount.
            drawOffsetY = -this.frame*cellHeight;
        }
    }
    
    /**
     * Sets the position of this sprite to the values specified.
     *
     * @param x (int) the x of the position on the screen at which to place the sprite
     * @param y (int) the y of the position on the screen at which to place the sprite
     */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
}
