import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MovingSprite for the canvas: it also takes its frames as separate images, and builds block
 * pieces from the 16 edge tiles in tileImages.
 */
public class MapSprite extends MovingSprite {

    /** Edge tiles indexed by a filled cell's neighbours: above 1, left 2, below 4, right 8. */
    public static Image[] tileImages;

    public static int counter;

    public Image[] frames;

    public boolean highlighted;

    public MapSprite(Image image, int count, int mode, int interval) {
        super(image, count, mode, interval);
    }

    public MapSprite(Image[] frames, int count, int mode, int interval) {
        super(frames[0], 1, mode, interval);
        this.frames = frames;
    }

    /**
     * Draws the piece's filled cells with the edge tile their filled neighbours select; the rest
     * of the image is transparent.
     */
    public MapSprite(Image image, int count, int mode, int interval, int id, Cell piece, int pieceWidth, int pieceHeight) {
        super(buildPiece(piece, pieceWidth, pieceHeight), count, mode, interval);
    }

    private static Image buildPiece(Cell piece, int pieceWidth, int pieceHeight) {
        int width = pieceWidth * 16;
        int[] rgb = new int[width * pieceHeight * 16];
        int[] tile = new int[16 * 16];
        for (int row = 0; row < pieceHeight; row++) {
            for (int col = 0; col < pieceWidth; col++) {
                if (piece.grid[col][row] > 0) {
                    int tileIndex = 0;
                    if (row != 0 && piece.grid[col][row - 1] > 0)
                        tileIndex += 1;
                    if (col != 0 && piece.grid[col - 1][row] > 0)
                        tileIndex += 2;
                    if (row != pieceHeight - 1 && piece.grid[col][row + 1] > 0)
                        tileIndex += 4;
                    if (col != pieceWidth - 1 && piece.grid[col + 1][row] > 0)
                        tileIndex += 8;
                    tileImages[tileIndex].getRGB(tile, 0, 16, 0, 0, 16, 16);
                    for (int y = 0; y < 16; y++)
                        System.arraycopy(tile, y * 16, rgb, (row * 16 + y) * width + col * 16, 16);
                }
            }
        }
        return Image.createRGBImage(rgb, width, pieceHeight * 16, true);
    }

    public void setFrame(int frame) {
        if (frames == null) {
            super.setFrame(frame);
        } else {
            this.frame = frame;
            if (frame < frames.length)
                image = frames[frame];
        }
    }

    /** Shows the first frame at once, since BOUNCE sprites never cycle their frames. */
    public void setFrameRange(int first, int last) {
        setFrames(first, last);
        setFrame(first);
    }

    public void moveTo(int x, int y) {
        setTarget(x, y);
    }

    public void stopMoving() {
        moving = false;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** Restores the caller's clip, which MovingSprite.paint leaves at the sprite's cell. */
    public void paint(Graphics graphics, int offsetX, int offsetY) {
        int clipX = graphics.getClipX(), clipY = graphics.getClipY(), clipWidth = graphics.getClipWidth(), clipHeight = graphics.getClipHeight();
        super.paint(graphics, offsetX, offsetY);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
