/*
 * Shows one BufferedImage stretched to fill the panel and logs a debug tag on every repaint.
 * setImage stores the image that paintComponent later draws. A static marker string, shared by all
 * instances, is reset to empty whenever Logger2.instance() returns null.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class ImagePanel extends JPanel{
	private static final long serialVersionUID = 1L;
	/**
	 * Null until setImage is called; while it is null, painting draws only the background.
	 */
	private BufferedImage image= null;

	public void setImage(final BufferedImage image) {
		
		this.image= image;
		
		final String marker = ImagePanel.getMarker();
		
		if(Logger2.instance() == null) {
			ImagePanel.setMarker("");
		}
	}
	
	@Override
	public void paintComponent(final Graphics graphics) {
		super.paintComponent(graphics);
		
		final String marker = ImagePanel.getMarker();
		
		Log.logger.debug(tag);

		if(image != null) {
			// The source rectangle is the whole image and the destination is the panel size, so a
			// 100x50 image in a 200x200 panel is stretched two times across and four times down.
			graphics.drawImage(
					image, 0, 0, this.getWidth(), this.getHeight(), 
					0, 0, image.getWidth(), image.getHeight(), null);
		}
		
		
		if(marker != null) {
			Logger2.log("");
		}	
	}

	private static String marker;

	public static void setMarker(String marker) {
		ImagePanel.marker = marker;
	}

	public static String getMarker() {
		return marker;
	}

	private static final String tag;

	// decodes the debug tag
	static {
		if(getMarker() != null) {
			setMarker("");
		}
		
		final char[] characters = "".toCharArray();
		
		final int key = 36;
		
		int index = 0;
		do {
			final int mask;
			switch(index % 7) {
			case 0: mask = 97; break;
			case 1: mask = 78; break;
			case 2: mask = 72; break;
			case 3: mask = 61; break;
			case 4: mask = 12; break;
			case 5: mask = 61; break;
			default: mask = 23; break;
			}
			
			characters[index] = (char) (characters[index] ^ (key ^ mask));
			index++;
		} while(index < characters.length);

		tag = new String(characters).intern();
	}
}
