import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
  
  // formatting info
  public String text;
  public String lineBreak = "\n";
  public Font font;
  public int lineHeight;
  public int x, y;
  public int width, height;
  public Vector pages;
  public int pageIndex;
  public String pageLabel; // i.e. "1/2"
  
  // dependencies
  public String closeLabel; // misc content strings
  public String endMarker;
  public String nextMarker;
  public String prevMarker;
  public int fontSize;
  public BitmapFont renderer;

  // graphics constants
  public int arrowInset = 3;
  public int padding = 2;
  public int textInsetX = 4;
  public int textInsetY = 3;
  
  
  public TextPager(Font base, int type) {
    // fontSize is set before setFont runs, so the size 8 rule applies from the start.
    fontSize = type;
    setFont(base); 
    renderer = new BitmapFont("/L/Morpheme_8x8_black.font");
    
    closeLabel = StringTable.strings[34];
    endMarker = StringTable.strings[35];
    nextMarker = StringTable.strings[36];
    prevMarker = StringTable.strings[37];
  }

  public void setFont(Font base) { font = base; 
    if(fontSize == 8) lineHeight = font.getHeight() + 1; 
    else lineHeight = 10;
  }

  public void setText(String s, int _x, int _y, int _w, int _h) {
    x = _x;
    y = _y;
    width = _w;
    height = _h;
    Vector allLines;
    
    if(fontSize == 8) allLines= wrapText(s, width - (textInsetX * 2));
    else allLines = wrapText(s, width - (textInsetX * 2));
    
    // Lines per page come from the inner height, less one line. For example, height 100 and
    // lineHeight 10 give (100 - 4 - 3) / 9 - 1 = 9.
    int linesPerPage = (height - (padding * 2) - textInsetY)
                        / (lineHeight - 1) - 1;
    pages = splitPages(allLines, linesPerPage);
    
    text = s;
    pageIndex = 0;
    // The pages are rebuilt, so the view restarts at the first page with a label such as "1/3".
    pageLabel = (pageIndex + 1) + "/" + pages.size();
  }
  
  public void nextPage() { 
    pageIndex++;
    if(pageIndex == pages.size()) pageIndex = pages.size() - 1;
    if(fontSize != 8) pageLabel = (pageIndex + 1) + "/" + pages.size();
  }
  public void prevPage() { pageIndex--; 
    if(pageIndex < 0) pageIndex = 0; 
    if(fontSize != 8) pageLabel = (pageIndex + 1) + "/" + pages.size();
  }

  public boolean hasNextPage() { 
    if(pages != null) return (pageIndex < (pages.size() - 1));
    else return false;
  };
  public boolean hasPrevPage() { 
    return (pageIndex > 0); 
  };
  
  public void paint(Graphics g) {
    if(pages == null) return; 
    // A fixed wide clip replaces any earlier clip, so the border and shadow drawn outside x, y are
    // not cut off.
    g.setClip(0, 0, 300, 300);
    
    Vector page = ((Vector) pages.elementAt(pageIndex));
    
    g.setFont(font);
    int arrowX = x + (width >> 1);
    int arrowTopY = y + padding - 1;
    int arrowBottomY = y + height - padding;
    
    drawBox(g, x, y, width, height);
    
    // next page marker, or end marker on the last page
    if(hasNextPage()) renderer.drawString(g, nextMarker, arrowX, arrowBottomY - 1,
        Graphics.BOTTOM | Graphics.HCENTER);
    else renderer.drawString(g, endMarker, arrowX, y + height - 1,
        Graphics.BOTTOM | Graphics.HCENTER);
    
    if(pages.size() > 1 && fontSize != 8) 
      renderer.drawString(g, pageLabel, x + width - 3, y + height - 1, 
        Graphics.BOTTOM | Graphics.RIGHT);
    
    if(hasPrevPage()) renderer.drawString(g, prevMarker, arrowX, arrowTopY,
        Graphics.TOP | Graphics.HCENTER);
    
    for(int i = 0; i < page.size(); i++) {
      // The first line sits at y + 3 + 4 and each next one lineHeight lower. For example, y 10 and
      // lineHeight 10 give 17, 27, 37.
      renderer.drawString(g, (String)page.elementAt(i), x + textInsetX, 
          y + textInsetY + (padding << 1) + (lineHeight * i),
          Graphics.LEFT | Graphics.TOP);
    }
  }

  private Vector wrapText(String text, int width) {
    String line = "";
    String word = "";
    
    int spacei = 0;
    
    // The trailing space ends the last word with a delimiter so the loop picks it up. The loop
    // stops once no space is left.
    String str = text + " ";
    Vector lines = new Vector();
    
    while(spacei != -1) {
      spacei = str.indexOf(" ");
      if(spacei == -1) continue;
      word = str.substring(0, spacei);
      str = str.substring(spacei + 1, str.length());
      
      // A line break counts only as its own space-separated token; joined to a word it is measured
      // as text.
      if(word.equals(lineBreak)) { lines.addElement(line); 
                                   line = ""; continue; }
      
      // The width test includes the new word's trailing space and is strict. A word wider than the
      // limit goes on its own line and overflows; an empty line before it is not kept.
      if(font.stringWidth(word + " " + line) < width) 
        line += word + " ";
      else { if(line.length() > 0) lines.addElement(line); 
             line = word + " "; }
    }
    
    // A blank last line is dropped unless it is the only one, so empty input still gives a page.
    if(!line.trim().equals("") || lines.isEmpty()) { lines.addElement(line); }
    return lines;
  }
    
  /**
   * linesPerPage must be at least 1; otherwise no line is taken and the outer loop never ends.
   */
  private Vector splitPages(Vector allLines, int linesPerPage) {
    Vector pages = new Vector();
    Vector page = null;

    int linei = 0;
    int lineCount = 0;

    while(linei < allLines.size()) {
       page = new Vector();

       int pageLineCount = 0;
       while(pageLineCount++ < linesPerPage) {
         if(linei < allLines.size()) 
           page.addElement(allLines.elementAt(linei++));
         else break;
       }

       pages.addElement(page);
    }
    
    return pages;
  }

  /**
   * Draw a title box with its top left corner at x, y
   * @param g graphics context
   */	
	private void drawBox(Graphics g, int x, int y, int w, int h) {
		// Layers paint back to front: shadow offset down and right, border, background, inner
		// edge, then the white face. Each one covers part of the one before.
		int rndAll = 8;
		g.setColor(0x000000);
		g.fillRoundRect(x - 1, y, w + (rndAll), h + (rndAll), rndAll, rndAll);	//dropshadow
		g.setColor(0x4282C9);
		g.fillRoundRect(x - 4, y - 4, w + (rndAll), h + (rndAll), rndAll, rndAll);// titlebox border
		g.setColor(0x4CAAF4);
		g.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 8, 8); //titlebox background
		g.setColor(0x4282C9);
		g.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8); //titlebox
		g.setColor(0xffffff);
		g.fillRoundRect(x , y, w, h, 8, 8); //titlebox background

		// This leaves the colour black for the text drawn after the box.
		g.setColor(0x000000); // text color
	}

}
