import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont{

	private Image fontImage;
	private static final int ANCHOR_TOP_LEFT = 20;
	
	private int lowercaseOffset = 0;

	private byte cellWidth, cellHeight, charSpacing, lineGap;
	public int lineHeight;
	private String charset;
	private byte[] charWidths;
	
	/**
	 * Width table layout: 0-9 are digits, 10-35 are upper case, then 26 lower case entries if
	 * enabled, then each character of additionalCharSet in order. Every width starts at cellWidth.
	 * If the image fails to load, the error is only printed and the tables are still set.
	 */
	public BitmapFont(String fontImagePath, byte cellWidth, byte cellHeight, byte charSpacing, byte lineGap, boolean useLowerCase, String additionalCharSet){
		
		try {
			this.cellWidth = cellWidth;
			this.cellHeight = cellHeight;
			this.charSpacing = charSpacing;
			this.lineGap = lineGap;			
			lineHeight = cellHeight + lineGap;
			if(useLowerCase)
				lowercaseOffset = 'z' - 'a' + 1;
			
			charset = additionalCharSet;
			// For example, lower case plus three extra characters gives 36 + 26 + 3 = 65 entries.
			charWidths = new byte[36 + lowercaseOffset + charset.length()]; // digits and upper case (+lower case offset) + special chars
			for(int i=0; i<charWidths.length; i++)
				charWidths[i] = cellWidth;
			// The image is loaded last, so a failed load still leaves the tables set.
			fontImage = Image.createImage(fontImagePath);
		}
		catch (IOException e) {
			System.out.println("Problem loading font image:" + fontImagePath);
			System.out.println(e.toString());
		}
	}
	
	public BitmapFont(String fontFile, byte cellWidth, byte cellHeight, byte charSpacing, byte lineGap, boolean useLowerCase, String additionalCharSet, byte[] dim){
		this(fontFile, cellWidth, cellHeight, charSpacing, lineGap, useLowerCase, additionalCharSet); 
		// Overwrites widths from index 0 in table order, so dim must not be longer than the table.
		System.arraycopy(dim, 0, this.charWidths, 0, dim.length);
	}

	/**
	 * Reads the font from a resource of "key = value" lines, one for each parameter of the
	 * constructor above, dim being a comma separated list of widths.
	 */
	public BitmapFont(String fontFile){
		this(fontFile, new String(TextReader.readResource(fontFile)));
	}

	private BitmapFont(String fontFile, String text){
		this(ConfigReader.findValue("fontImagePath", text), ConfigReader.findByte("cellWidth", text),
				ConfigReader.findByte("cellHeight", text), ConfigReader.findByte("charSpacing", text),
				ConfigReader.findByte("lineGap", text), ConfigReader.findValue("useLowerCase", text).equals("true"),
				ConfigReader.findValue("additionalCharSet", text), ConfigReader.parseByteList(ConfigReader.findValue("dim", text)));
	}

	/**
	 * Draws one line word by word. HCENTER or RIGHT anchor it horizontally, else LEFT; BOTTOM
	 * vertically, else TOP. The caller's clip is restored afterwards.
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor){
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		if((anchor & Graphics.HCENTER) != 0)
			x -= measureWidth(text) / 2;
		else if((anchor & Graphics.RIGHT) != 0)
			x -= measureWidth(text);
		if((anchor & Graphics.BOTTOM) != 0)
			y -= cellHeight;
		int wordStart = 0;
		while(wordStart <= text.length()){
			int wordEnd = text.indexOf(' ', wordStart);
			if(wordEnd == -1)
				wordEnd = text.length();
			String word = text.substring(wordStart, wordEnd);
			drawGlyphs(x, y, word, g);
			x += measureWidth(word) + charSpacing + charWidths['a'-'a'] + charSpacing;
			wordStart = wordEnd + 1;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Packs the words into lines no wider than width. A word starting with a backslash (a
	 * RichTextPager command) stands on a line of its own.
	 */
	public String[] wrap(String text, int width){
		Vector lines = new Vector();
		String line = "";
		int wordStart = 0;
		while(wordStart < text.length()){
			int wordEnd = text.indexOf(' ', wordStart);
			if(wordEnd == -1)
				wordEnd = text.length();
			String word = text.substring(wordStart, wordEnd);
			wordStart = wordEnd + 1;
			if(word.length() == 0)
				continue;
			if(word.charAt(0) == '\\'){
				if(line.length() > 0)
					lines.addElement(line);
				lines.addElement(word);
				line = "";
			} else if(line.length() == 0){
				line = word;
			} else if(measureWidth(line + " " + word) <= width){
				line = line + " " + word;
			} else{
				lines.addElement(line);
				line = word;
			}
		}
		if(line.length() > 0)
			lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
		
	public Image renderText(String text){
		int newWidth = measureWidth(text);
		return renderWrapped(text, newWidth, cellHeight);
		
	}
	
	public int measureWidth(String text){
		int x = 0;
		
		for(int curChar = 0; curChar < text.length(); curChar++){
			char nextChar = text.charAt(curChar);
			// Index 0 is the width of '0'. It is the default for unmatched characters and is also
			// used as the space width when wrapping.
			byte currentCharWidth = charWidths['a'-'a'];
			
			if( nextChar > '/' && nextChar < ':'){
				currentCharWidth = charWidths[nextChar - '0'];
			} else if( nextChar > '@' && nextChar < '['){
				currentCharWidth = charWidths[nextChar - 'A' +10];
			} else if( nextChar > '`' && nextChar < '{'){
				currentCharWidth = charWidths[nextChar - 'a' +10 + lowercaseOffset];
			} else {
				for(int c = 0; c < charset.length(); c++)
					if(nextChar == charset.charAt(c))
						currentCharWidth = charWidths[36 + lowercaseOffset + c];
			}
			
			x += currentCharWidth;
			// Spacing goes only between characters, so "AB" measures width(A) + charSpacing +
			// width(B).
			if( curChar < text.length() - 1){
				x += charSpacing;
			}
		}
		
		return x;
	}
	
	/**
	 * Words are never split. A word wider than w is still drawn on its own line and overflows.
	 * Lines below h fall outside the image.
	 */
	public Image renderWrapped(String text, int w, int h){

		int prevWordStart, nextWordStart, curX, curY, lineCount;
		prevWordStart = nextWordStart = curX = curY = lineCount = 0;
		
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		
		if(text.length() == 0){
			return img;
		}
		
		// The trailing space makes the last word end at an indexOf hit like every other word.
		if (text.charAt(text.length()-1) != ' '){
			text = text + " ";
		}
		do{
			nextWordStart = text.indexOf(" ", prevWordStart);
			if (nextWordStart - prevWordStart < 0){
				break;
			}
			int wordLength = measureWidth(text.substring(prevWordStart, nextWordStart));
			if(wordLength + curX <= w){
				drawGlyphs(curX, curY, text.substring(prevWordStart, nextWordStart), g);
				
				curX+=wordLength;
				
				if(curX >= w){
					curY += cellHeight + lineGap;
					curX = 0;	
				} else{
					// The gap between words is the index-0 width with charSpacing on both sides.
					curX += charSpacing + charWidths['a'-'a'] + charSpacing;
					
					if(curX >= w){
						curY += cellHeight + lineGap;
						curX = 0;	
					}
				}
				
			} else{
				curY += cellHeight + lineGap;
				
				drawGlyphs(0, curY, text.substring(prevWordStart, nextWordStart), g);
				
				curX = wordLength + charWidths['a'-'a'] + charSpacing + charSpacing;
			}					
			prevWordStart = nextWordStart + 1;
		}while(nextWordStart < text.length() - 1);

		return img;
	}

	private void drawGlyphs(int x, int y, String str, Graphics g) {
		for(int curChar = 0; curChar < str.length(); curChar++){
			int img_x = 0;
			int img_y = 0;
			
			int tempWidth = 36 + lowercaseOffset + charset.length();
			char nextChar = str.charAt(curChar);
			if(nextChar > '/' && nextChar < ':'){
				tempWidth = nextChar - '0';
			} else if( nextChar > '@' && nextChar < '['){
				tempWidth = nextChar - 'A' + 10;
			} else if( nextChar > '`' && nextChar < '{') {
				tempWidth = nextChar - 'a' + 10 + lowercaseOffset;
			}else {
				for(int c = 0; c < charset.length(); c++)
					if(nextChar == charset.charAt(c))
						tempWidth = 36 + lowercaseOffset + c;
			}
			// An unmatched character points past the table: it is drawn blank, with the width of
			// index 0 that measureWidth gives it.
			int glyphWidth = tempWidth < charWidths.length ? charWidths[tempWidth] : charWidths['a'-'a'];
			g.setClip(x, y, glyphWidth+1, cellHeight);
			// glyphs are laid out in columns of eight in the font image
			img_x = (tempWidth >> 3) * cellWidth;
			img_y = tempWidth%8 * cellHeight;
			g.drawImage(fontImage, x - img_x, y - img_y, ANCHOR_TOP_LEFT);				
			x+= glyphWidth+charSpacing;
		}		
	}
}
