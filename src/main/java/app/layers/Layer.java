package app.layers;

import javax.microedition.lcdui.Graphics;

/**
 * A Layer is a class that can be compositized.  It provides the basic interface
 * that other layers expand on.
 *
 */
public class Layer {
    /** Whether or not this layer is visible for painting */
    protected boolean visible;
    
    /** Constructs a new visible Layer. */
    protected Layer() { visible = true; }
    
    /**
     * Query if this layer is visible or not.
     * @return (<code>boolean</code>) <code>true</code> if this layer
     * is visible; <code>false</code> otherwise
     */
    public boolean isVisible() { return visible; }
    
    /**
     * Paints this layer. Does nothing by default.
     * @param g the graphics buffer to paint to
     * @param x the x coordinate of the top-left of the painted area
     * @param y the y coordinate of the top-left of the painted area
     */
    public void paint(Graphics g, int x, int y) {}
    
    /**
     * Sets the visibility of this layer.
     * @param visible (<code>boolean</code>) <code>true</code> sets
     * visibility, <code>false</code> makes the layer invisible
     */
    public synchronized void setVisible(boolean visible) {
        // The base paint ignores this flag and LayerList calls paint on every layer, so each
        // subclass must check visibility in its own paint.
        this.visible = visible;
    }
}
