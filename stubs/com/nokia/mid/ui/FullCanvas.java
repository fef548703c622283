// Stand-in for the Nokia UI device API (com.nokia.mid.ui), which no registry serves: a plain Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
}
