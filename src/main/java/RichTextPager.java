import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container for simple rich text.  Supports alignment and embedded images.  A page
 * is painted only once until the page is turned.
 */

public class RichTextPager {
  
  public BitmapFont renderer;
  public int x, y;
  public int width, height;
  public boolean painted;
  public String[] lines;
  public int[] lineHeights;
  public Image[] images;
  public int alignment; // 0 = left, 1 = center, 2 = right
  public int pageIndex;
  /**
   * pageStarts[k] is the first line of page k + 1, and pageStarts[pageCount] is lines.length, so
   * pages run from 0 to pageCount.
   */
  public int pageStarts[];
  public int pageCount;
  
  public RichTextPager(Image[] buttonImages, String text, int[] imgHeights, 
      int _x, int _y, int _w, int _h, BitmapFont render) {
    images = buttonImages;
    lineHeights = imgHeights;
    x = _x;
    y = _y;
    width = _w;
    height = _h;
    renderer = render;
    lines = renderer.wrap(text, width);
    layoutPages();
  }

  public void paint(Graphics g) {
    // A page paints once; turnPage clears the flag.
    if(painted) return;
    painted = true;
    g.setClip(x, y, width, height);
    g.setColor(0xffffff);
    g.fillRect(x, y, width, height);
    int linePixel = 0;
    int lineNum = 0, currentPage = 0;
    // The replay starts from line 0, so it starts from the default alignment too.
    alignment = 0;
    
    while(true) {
      // track the page of the current line, stop after the shown page
      if(lineNum == pageStarts[currentPage]) {
        currentPage++;
        // The last entry equals lines.length, so the loop returns before reading past the end.
        if(currentPage > pageIndex) return;
      }
      String line = lines[lineNum];
      
      char cmd = 0;
      if(line.length() > 0 && line.charAt(0) == '\\') cmd = line.charAt(1);

      // rendering modifications
      if(cmd == 'l') alignment = 0;
      else if(cmd == 'i') {
        if(currentPage == pageIndex) {
          int yi = y + linePixel;
          
          // draw image
          try {
            // The two digits after the command give the index, so "\i03" draws images[3]. A bad
            // index is swallowed: nothing is drawn and no space is added.
            int imageIndex = Integer.parseInt(line.substring(2, 4));
            g.drawImage(images[imageIndex], x + (width >> 1), yi, Graphics.HCENTER | Graphics.TOP);
            linePixel += images[imageIndex].getHeight() + 1;
          }
          catch (Exception e) { }
        }
      }
      else if(cmd == 'c') alignment = 1;
      else if(cmd == 'r') alignment = 2;
      
      // render line and increment line height
      else if(cmd == 0 && currentPage == pageIndex) { 
        int yi = y + linePixel;
        switch(alignment) {
          case 1:
            renderer.drawString(g, line, x + (width >> 1), yi, Graphics.HCENTER);
            break;
          case 2:
            renderer.drawString(g, line, x + width, yi, Graphics.RIGHT);
            break;
          default:
            renderer.drawString(g, line, x, yi, Graphics.LEFT);
            break;
        }
        linePixel += renderer.lineHeight + 1;
      }
      lineNum++;
    }
  }
  
  public void layoutPages() {
    int lineNum = 0, currentPage = 0;
    int linePixel = 0;
    int lineCount = lines.length;
    // There is room for 24 breaks plus the end entry; a 25th break throws
    // ArrayIndexOutOfBoundsException.
    pageStarts = new int[25];
    boolean pagebreak = false;
    
    for(; lineNum < lineCount; lineNum++) {
      String line = lines[lineNum];
      char cmd = 0;
      if(line.length() > 0 && line.charAt(0) == '\\') cmd = line.charAt(1);
      int itemHeight = 0;
    
      if(cmd == 'p') { 
        // A break on an empty page is ignored; paint has no branch for \p.
        if(linePixel > 0) pagebreak = true;
      }
      else if(cmd == 'i') {
        int imageIndex = Integer.parseInt(line.substring(2, 4));
        // lineHeights must match the drawn image heights, since paint advances by getHeight() + 1.
        itemHeight = lineHeights[imageIndex] + 1;
        if(itemHeight + linePixel > height) pagebreak = true;
        linePixel += itemHeight;
      }
      
      // increment line height
      else if(cmd == 0) { 
        itemHeight = renderer.lineHeight + 1;
        if(itemHeight + linePixel > height) pagebreak = true;
        linePixel += itemHeight;
      }
      
      if(pagebreak) { 
        pageStarts[currentPage++] = lineNum; 
        // The item that overflowed opens the new page; after \p the new page starts at 0.
        linePixel = itemHeight; 
        pagebreak = false; 
      }
      
    }
    pageCount = currentPage;
    pageStarts[currentPage++] = lineCount;   // end of the last page
  }

  // 2 = next page, 1 = previous page
  public void turnPage(int direction) {
    if(direction == 2) {
      // pageIndex may reach pageCount, which is the last page.
      if(pageIndex < pageCount) pageIndex++;
    }
    else if(direction == 1) {
      if(pageIndex > 0) pageIndex--;
    }
    painted = false;

  }
  
  // bit 1: a previous page exists, bit 2: a next page exists
  public int getNavFlags() { 
    int flags = 0;
    if(pageIndex > 0) flags |= 1;
    // These flag values match turnPage's direction codes.
    if(pageIndex < pageCount) flags |= 2;
    return flags; 
  }

}
