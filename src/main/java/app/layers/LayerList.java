package app.layers;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The class provides a container for layers.
 *
 */
public class LayerList {
    /**A list of the layers currently in this list */
    private Vector layers;
    
    /** Constructs a new empty LayerList */
    public LayerList()  { layers = new Vector(); }
    
    /**
     * Adds a new layer to the end of this list
     *
     * @param l (<code>Layer</code>) the <code>Layer</code> to add
     */
    public void addLayer(Layer l) {
        synchronized (layers) {
            layers.addElement(l);
        }
    }
    
    /**
     * Removes the layer at the given position.
     *
     * @param index (int) position of the <code>Layer</code> to remove
     */
    public void removeLayerAt(int index) {
        synchronized (layers) {
            // indexOfLayer returns -1 for a layer not in the list, so removing an absent layer
            // does nothing.
            if (index==-1) return;
            layers.removeElementAt(index);
        }
    }
    
    /**
     * Removes the first instance in layers equal to the given layer.
     *
     * @param l (<code>Layer</code>) the <code>Layer</code> to remove
     */
    public void removeLayer(Layer l) {
        synchronized (layers) {
            // The lock is held across lookup and removal so the index cannot shift between them.
            removeLayerAt(indexOfLayer(l));
        }
    }
    
    /**
     * Get the layer at the given position.
     *
     * @param index (int) the position of the <code>Layer</code> to get
     * @return (<code>Layer</code>) the requested <code>Layer</code>
     */
    public Layer getLayer(int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException.
        return (Layer)layers.elementAt(index);
    }
    
    /**
     * Get the index of the first layer in the list equal
     *  to <code>l</code>
     * @return (int) the index of the first occurrence of l 
     *    in the list or -1 if this layer is not in the list
     */
    public int indexOfLayer(Layer l) { return layers.indexOf(l); }
    
    /**
     * Insert a new layer at the position indicated.
     *
     * @param l the layer to insert
     * @param index (int) the position at which to insert the Layer
     * @throws ArrayIndexOutOfBoundsException if the index was invalid (this 
     *         exception will be re-thrown from
     *         the Vector class in <code>java.util</code>.
     */
    public void insertLayer(Layer l, int index) {
        synchronized (layers) {
            // An index equal to the current size appends the layer.
            layers.insertElementAt(l,index);
        }
    }
    
    /**
     * Paint this set of layers.
     * @param g (<code>Graphics</code>) the graphics buffer to paint to
     * @param x (int) the x coordinate of the top-left of the painted area
     * @param y (int) the y coordinate of the top-left of the painted area
     */
    public void paint(Graphics g,int x,int y) {
        synchronized (layers) {
            // Layers are painted in list order, so later layers are drawn over earlier ones. While
            // painting, adds and removals wait for the lock.
            for (int i = 0; i < layers.size(); i++) {
                Layer l = (Layer)layers.elementAt(i);
                l.paint(g,x,y);
            }
        }
    }
    
    /**
     * Move the given layer to the end of the list.
     * @param l the layer to move to the end of the list
     */
    public void moveToEnd(Layer l) {
        // Only the first occurrence is removed, so any duplicates stay in place. A layer not in
        // the list is simply appended.
        synchronized (layers) {
            removeLayer(l);
            // The size is read after the removal under the same lock, so this is the new end of
            // the list.
            insertLayer(l,layers.size());
        }
    }
    
    /**
     * Gets the number of layers in this list.
     * @return (int) the number of layers in the list
     */
    public int getLayerCount() {
        return layers.size();
    }

    /**
     * Sets the visibility of every layer in this list.
     * @param visible (<code>boolean</code>) the new visibility
     */
    public void setAllVisible(boolean visible) {
        synchronized (layers) {
            for (int i = 0; i < layers.size(); i++) {
                ((Layer)layers.elementAt(i)).setVisible(visible);
            }
        }
    }
}
