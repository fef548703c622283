/*
 * Extends Sprite with straight-line movement toward a target and with frame-range animation, both
 * advanced by paint calls. Modes ONESHOT and BOUNCE glide to a target set by setTarget; other
 * modes jump there at once. Modes ONESHOT and REPEAT step through the frames given to setFrames,
 * advancing every interval visible paints and wrapping back to the first. The constructors without
 * a mode leave mode 0, which neither glides nor animates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.layers.Sprite;

public class MovingSprite extends Sprite {

    public static final int MODE_BOUNCE = 10;
    public static final int MODE_REPEAT = 11;
    public static final int MODE_ONESHOT = 12;

    public boolean moving;
    public boolean movingLeft;
    public boolean movingUp;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int mode;
    public int interval;
    public int countdown;
    public int endFrame;
    public int lastFrame;
    public int step;

    public MovingSprite(Image image, int frames) {
        super(image, frames);
        step = 1;
    }

    public MovingSprite(Image image, int frames, int mode) {
        super(image, frames);
        step = 1;
        this.mode = mode;
        interval = 1;
        countdown = 1;
    }

    public MovingSprite(Image image, int frames, int mode, int interval) {
        super(image, frames);
        step = 1;
        this.mode = mode;
        this.interval = interval;
        countdown = interval;
    }

    public MovingSprite(Image image, int frames, int width, int height, int columns, int rows, int mode) {
        super(image, frames, width, height, columns);
        step = 1;
        this.mode = mode;
        interval = 1;
        countdown = 1;
    }

    public void setTarget(int x, int y) {
        if (mode == MODE_ONESHOT || mode == MODE_BOUNCE) {
            moving = true;
            startX = posX;
            startY = posY;
            targetX = x;
            targetY = y;
            // The direction of each axis is fixed here. paint moves each axis step pixels that way
            // and clamps it at the target, so an axis already at its target stays there.
            if (posX > targetX) {
                movingLeft = true;
            } else {
                movingLeft = false;
            }
            if (posY > targetY) {
                movingUp = true;
            } else {
                movingUp = false;
            }
        } else {
            posX = x;
            posY = y;
        }
    }

    public void setFrames(int first, int last) {
        // endFrame is the frame to wrap back to. For example, setFrames(2, 4) with interval 3
        // shows 2, 3, 4, 2 and so on, changing frame every third visible paint.
        endFrame = first;
        frame = first;
        lastFrame = last;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void paint(Graphics graphics, int offsetX, int offsetY) {
        if (moving) {
            // Arrival is noticed on the paint after the last move, so moving turns false one call
            // late. Movement also goes on while the sprite is hidden.
            if (posX == targetX && posY == targetY) {
                moving = false;
            } else {
                if (movingLeft) {
                    posX -= step;
                    if (posX <= targetX) {
                        posX = targetX;
                    }
                } else {
                    posX += step;
                    if (posX >= targetX) {
                        posX = targetX;
                    }
                }
                if (movingUp) {
                    posY -= step;
                    if (posY <= targetY) {
                        posY = targetY;
                    }
                } else {
                    posY += step;
                    if (posY >= targetY) {
                        posY = targetY;
                    }
                }
            }
        }
        if (visible) {
            if (mode == MODE_ONESHOT || mode == MODE_REPEAT) {
                // countdown runs from interval down to 0 before each frame change, so interval 1
                // changes the frame on every visible paint.
                countdown--;
                if (countdown == 0) {
                    countdown = interval;
                    setFrame(frame + 1);
                    if (frame > lastFrame) {
                        setFrame(endFrame);
                    }
                }
            }
            if (cellWidth == 8) {
                graphics.setClip(offsetX + posX, offsetY + posY, cellWidth, cellHeight);
            } else {
                graphics.setClip(offsetX + posX, offsetY + posY, cellWidth, cellHeight);
            }
            // The clip is one cell at the sprite's position, so only that area of the drawn image
            // shows.
            graphics.drawImage(image, offsetX + posX + drawOffsetX, offsetY + posY + drawOffsetY, 20);
        }
    }
}
