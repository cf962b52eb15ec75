/*
 * Shows an image taken from a URL, drawn at its own size from the panel's top-left corner. setUrl
 * is the one path to a new image: it stores the URL, gets the image from a static map shared by
 * all instances and repaints. If BaseViewPanel.getLoggers() returns null, the image is dropped
 * while the URL is kept.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class UrlImagePanel extends JPanel {
	
	private Image image = null;
	public int cellWidth = 32;
	public int cellHeight = 32;
	public int gap = 3;
	private URL url;
	
	public URL getUrl() {
        return url;
    }

	public URL getImageUrl() {
		return getUrl();
	}

	public void setImageUrl(URL url) {
		setUrl(url);
	}

    public UrlImagePanel(URL url){
		this.setOpaque(true);
		this.setUrl(url);
	}
    private static final Map<URL,Image> imageCache= new HashMap<>();

    /**
     * On a miss, Toolkit.createImage builds the image and stores it under its URL, so later
     * lookups for that URL reuse the same Image.
     */
    protected static Image loadImage(URL imageUrl) {
        Image image = imageCache.get(imageUrl);
        if (image == null) {
            image = Toolkit.getDefaultToolkit().createImage(imageUrl);
            imageCache.put(imageUrl, image);
        }
        return image;
    }
    
	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		if ( this.image != null ) {
			final Image image = this.image;
			// Passing this as the observer lets the panel be repainted as the image data arrives.
			graphics.drawImage( image, 0, 0, this);
		}
	}

	public void setUrl(URL url){
		final Logger2[] logger = BaseViewPanel.getLoggers();
		this.url = url;
		if ( url != null ) {
			image = loadImage( url );
			if ( logger == null ) {
				image = null;
			}
		}else {
			// With no image held, paintComponent draws only the background.
			this.image = null;
		}
		this.repaint();
	}
}
