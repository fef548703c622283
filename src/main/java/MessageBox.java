/*
 * Lays text out in a framed box, splits it into pages and draws one page at a time, with arrows or
 * marker images for paging. Style 8 wraps and draws strings with a device Font. Any other style
 * measures each line and renders it to an Image through the BitmapFont in pageCounter, which must
 * be set before setContent. setContent wraps the text, paginates it and resets to the first page,
 * so it must run before nextPage or previousPage; until then paint just returns.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessageBox {

    public static final int STYLE_FULL = 0;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_GREY = 9211020;
    public static final int COLOR_DARK = 5024500;
    public static final int COLOR_BLUE = 4358857;
    public static final int COLOR_LIGHT = 10278652;
    public Font font;
    /**
     * The vertical distance between drawn lines, also used to work out how many lines fit on a
     * page.
     */
    public int lineHeight;
    /**
     * Each page is a Vector of lines: Strings for style 8, Images for other styles.
     */
    Vector pages;
    int pageIndex;
    String text;
    public String lineBreak = "\n";
    public int left;
    public int top;
    public int width;
    public int height;
    public int arrowSize = 3;
    public int padding = 2;
    public int margin = 4;
    public int topPadding = 3;
    public static final String MENU_LABEL = "<MENU>";
    public static final String OK_LABEL = "<OK>";
    /**
     * For non-8 styles this renders and measures the line text and also renders the "n/m" page
     * counter image.
     */
    public BitmapFont pageCounter;
    /**
     * Markers drawn by non-8 styles: endImage on the last page, nextImage when more pages follow,
     * moreImage when earlier pages exist. pageImage holds the rendered counter.
     */
    public Image endImage;
    public Image pageImage;
    public Image moreImage;
    public Image nextImage;
    public int style;

    static void setText(String s) {
        setText(s);
    }

    public MessageBox(Font font, int style) {
        this.style = style;
        setFont(font);
    }

    /**
     * style is read here, so the constructor sets style first.
     */
    public void setFont(Font font) {
        this.font = font;
        if (style == 8) {
            // Style 8 spaces lines by its font's height plus 1; other styles, whose lines come
            // from the bitmap font, use a fixed 10.
            lineHeight = this.font.getHeight() + 1;
        } else {
            lineHeight = 10;
        }
    }

    public void setContent(String text, int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        Vector lines;
        if (style == 8) {
            // The wrap width leaves a margin on both sides: a width of 120 with margin 4 gives
            // 112.
            lines = wrapText(text, this.width - margin * 2);
        } else {
            lines = wrapTranslated(text, this.width - margin * 2);
        }
        // Lines per page: with height 100, padding 2, topPadding 3 and lineHeight 10, the count is
        // (100 - 4 - 3) / 9 - 1 = 9.
        pages = paginate(lines, (this.height - padding * 2 - topPadding) / (lineHeight - 1) - 1);
        this.text = text;
        pageIndex = 0;
        if (style != 8) {
            // The counter reads current page over total, such as "1/3", and is rendered again each
            // time the page changes.
            pageImage = pageCounter.renderText(new StringBuffer().append(pageIndex + 1).append("/").append(pages.size()).toString());
        }
    }

    public void nextPage() {
        pageIndex++;
        // Clamps at the last page, so a call on the last page keeps the index but still renders
        // the counter again.
        if (pageIndex == pages.size()) {
            pageIndex = pages.size() - 1;
        }
        if (style != 8) {
            pageImage = pageCounter.renderText(new StringBuffer().append(pageIndex + 1).append("/").append(pages.size()).toString());
        }
    }

    public void previousPage() {
        pageIndex--;
        // Clamps at the first page in the same way.
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (style != 8) {
            pageImage = pageCounter.renderText(new StringBuffer().append(pageIndex + 1).append("/").append(pages.size()).toString());
        }
    }

    public boolean hasNextPage() {
        return pageIndex < pages.size() - 1;
    }

    public boolean hasPreviousPage() {
        return pageIndex > 0;
    }

    public void paint(Graphics graphics) {
        if (pages == null) {
            return;
        }
        // Widens the clip so that a narrower clip left by earlier drawing does not cut off the
        // box.
        graphics.setClip(0, 0, 300, 300);
        Vector currentPage = (Vector) pages.elementAt(pageIndex);
        graphics.setFont(font);
        // centerX places the arrows and markers; upperY and lowerY lie just inside the top and
        // bottom padding.
        int centerX = left + (width >> 1);
        int upperY = top + padding - 1;
        int lowerY = top + height - padding;
        drawFrame(graphics, left, top, width, height);
        if (style == 8) {
            graphics.setColor(COLOR_WHITE);
            if (hasNextPage()) {
                // Two lines meeting at lowerY form a downward arrow while more pages follow.
                graphics.drawLine(centerX, lowerY, centerX - arrowSize, lowerY - arrowSize);
                graphics.drawLine(centerX, lowerY, centerX + arrowSize, lowerY - arrowSize);
                if (pages.size() > 1) {
                    // Anchor 40 is BOTTOM|RIGHT, so the counter's lower right corner sits 10
                    // pixels in from the box's right edge, on its bottom edge.
                    graphics.drawString(new StringBuffer().append("").append(pageIndex + 1).append("/").append(pages.size()).toString(), left + width - 10, top + height, 40);
                }
            } else {
                // On the last page the OK and MENU labels replace the arrow, anchored
                // BOTTOM|HCENTER (33). For left 4 and width 120, centerX is 64, so MENU centers at
                // 102.
                graphics.drawString(OK_LABEL, left + margin + 11, top + height, 33);
                graphics.drawString(MENU_LABEL, centerX * 2 - 26, top + height, 33);
            }
            if (hasPreviousPage()) {
                graphics.drawLine(centerX, upperY + 1, centerX - arrowSize, upperY + arrowSize);
                graphics.drawLine(centerX, upperY + 1, centerX + arrowSize, upperY + arrowSize);
            }
            for (int i = 0; i < currentPage.size(); i++) {
                // Lines start below topPadding plus twice the padding and step down by lineHeight;
                // anchor 20 is TOP|LEFT.
                graphics.drawString((String) currentPage.elementAt(i), left + margin, top + topPadding + (padding << 1) + lineHeight * i, 20);
            }
        } else {
            if (hasNextPage()) {
                graphics.drawImage(nextImage, centerX, lowerY, 33);
            } else {
                // The end marker sits lower than nextImage because it is anchored to the box
                // bottom, not to lowerY.
                graphics.drawImage(endImage, centerX, top + height, 33);
            }
            if (pages.size() > 1) {
                graphics.drawImage(pageImage, left + width - 3, top + height + 1, 40);
            }
            if (hasPreviousPage()) {
                // Anchor 17 is TOP|HCENTER, so the marker hangs just below the top edge.
                graphics.drawImage(moreImage, centerX, upperY, 17);
            }
            for (int i = 0; i < currentPage.size(); i++) {
                graphics.drawImage((Image) currentPage.elementAt(i), left + margin, top + topPadding + (padding << 1) + lineHeight * i, 20);
            }
        }
    }

    /**
     * Splits on single spaces. The added trailing space makes the last word findable. A "\n"
     * standing alone between spaces forces a break. A line grows while its measured width stays
     * below maxWidth. A word wider than maxWidth still gets a line of its own, with no blank line
     * before it. Kept lines end with a space, and a blank final line is dropped unless it is the
     * only one, so blank text still gives a page.
     */
    private Vector wrapText(String s, int maxWidth) {
        int breakPos = 0;
        String line = "";
        String remaining = new StringBuffer().append(s).append(" ").toString();
        Vector lines = new Vector();
        while (breakPos != -1) {
            breakPos = remaining.indexOf(" ");
            if (breakPos != -1) {
                String word = remaining.substring(0, breakPos);
                remaining = remaining.substring(breakPos + 1, remaining.length());
                if (word.equals(lineBreak)) {
                    lines.addElement(line);
                    line = "";
                } else if (font.stringWidth(new StringBuffer().append(word).append(" ").append(line).toString()) < maxWidth) {
                    line = new StringBuffer().append(line).append(word).append(" ").toString();
                } else {
                    if (line.length() > 0)
                        lines.addElement(line);
                    line = new StringBuffer().append(word).append(" ").toString();
                }
            }
        }
        if (!line.trim().equals("") || lines.isEmpty()) {
            lines.addElement(line);
        }
        return lines;
    }

    /**
     * Follows the same wrapping rules as wrapText, but measures with pageCounter and adds each
     * finished line as a rendered Image rather than a String.
     */
    private Vector wrapTranslated(String s, int maxWidth) {
        int breakPos = 0;
        String line = "";
        String remaining = new StringBuffer().append(s).append(" ").toString();
        Vector lines = new Vector();
        while (breakPos != -1) {
            breakPos = remaining.indexOf(" ");
            if (breakPos != -1) {
                String word = remaining.substring(0, breakPos);
                remaining = remaining.substring(breakPos + 1, remaining.length());
                if (word.equals(lineBreak)) {
                    lines.addElement(pageCounter.renderText(line));
                    line = "";
                } else if (pageCounter.measureWidth(new StringBuffer().append(word).append(" ").append(line).toString()) < maxWidth) {
                    line = new StringBuffer().append(line).append(word).append(" ").toString();
                } else {
                    if (line.length() > 0)
                        lines.addElement(pageCounter.renderText(line));
                    line = new StringBuffer().append(word).append(" ").toString();
                }
            }
        }
        if (!line.trim().equals("") || lines.isEmpty()) {
            lines.addElement(pageCounter.renderText(line));
        }
        return lines;
    }

    /**
     * Cuts the lines into consecutive pages of up to perPage lines: 9 lines with perPage 4 give
     * pages of 4, 4 and 1.
     */
    private Vector paginate(Vector lines, int perPage) {
        Vector result = new Vector();
        Vector page = null;
        int index = 0;
        while (index < lines.size()) {
            page = new Vector();
            int count = 0;
            // count++ is tested before each add, so a page takes exactly perPage lines unless the
            // lines run out.
            while (count++ < perPage && index < lines.size()) {
                page.addElement(lines.elementAt(index++));
            }
            result.addElement(page);
        }
        return result;
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        // Style 8 draws a flat filled rectangle with an outline, 6 pixels narrower than the given
        // width.
        if (style == 8) {
            graphics.setColor(5024500);
            graphics.fillRect(x, y, w - 6, h);
            graphics.setColor(4358857);
            graphics.drawRect(x, y, w - 6, h);
        } else {
            // Other styles stack rounded rectangles from largest to smallest, each fill covering
            // the middle of the previous one and leaving rings. The first, offset right and down,
            // shows as an edge along the right and bottom.
            graphics.setColor(0);
            graphics.fillRoundRect(x - 1, y, w + 8, h + 8, 8, 8);
            graphics.setColor(4358857);
            graphics.fillRoundRect(x - 4, y - 4, w + 8, h + 8, 8, 8);
            graphics.setColor(5024500);
            graphics.fillRoundRect(x - 3, y - 3, w + 6, h + 6, 8, 8);
            graphics.setColor(4358857);
            graphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
            graphics.setColor(COLOR_WHITE);
            graphics.fillRoundRect(x, y, w, h, 8, 8);
            // Leaves the current color at 0 for whatever is drawn next.
            graphics.setColor(0);
        }
    }
}
