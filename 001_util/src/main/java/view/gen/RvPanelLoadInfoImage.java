package view.gen;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

 /**
  * This class loads an image into a {@link JPanel}, preferabily to be placed inside
  * an {@link javax.swing.JScrollPane} to display the image in an Browser-View-Style
  */
  public class RvPanelLoadInfoImage extends JPanel 
{  

    private Image image = null;
	/**
	 * These fields are never read by this class; painting always draws at (0, 0) with the image's
	 * natural size.
	 */
	public int Width = 32;
	public int Height = 32;
	public int margin = 3;
    
	/// <summary>
    /// the full URL to the image to display.
    /// </summary>
    private URL m_url;
	/**
	 * @return the full image URL
	 */
	public URL getImageURL() 
     {
          return m_url;
     }
	
    /// <summary>
    /// Initializes a new instance of the <see cref="RvPanelLoadInfoImage" /> class.
    /// </summary>
    /// <param name="resourceURL">The resource image URL.</param>
    public RvPanelLoadInfoImage(final URL resourceURL) 
     {
          super();
          // The panel is opaque, so super.paintComponent fills the background before the image is
          // drawn.
          setOpaque(true);
          setImage(resourceURL);
     }

    /// <summary>
    /// Sets the image address and triggers a repaint.
    /// </summary>
    /// <param name="resourceURL">The resource image URL.</param>
    public void setImage(final URL resourceURL) 
     {
          m_url = resourceURL; 
          if(resourceURL != null) 
         {
              image = GetImage(resourceURL);
          } 
         else 
          {
              image = null;
          }
          repaint();
     }

    /// <summary>
    /// Gets the image from the cache,
    /// or from the resource if not already cached.
    /// </summary>
    protected static Image GetImage(URL resource) 
     {
          // The cache is static and shared by all panels, and entries are never removed. One URL
          // always maps to one Image for the life of the process.
          Image ret = ImageCache.get(resource);
          if(ret == null)      
          {
               // createImage loads lazily, so the first paint may draw nothing until the image
               // arrives. Passing 'this' as observer in drawImage triggers the repaint.
               ret = Toolkit.getDefaultToolkit().createImage(resource);
               ImageCache.put(resource, ret);
          }
          return(ret);
     }

    /**
     * A plain HashMap is not synchronised, so GetImage should only be called from one thread, such
     * as the Swing event thread.
     */
    private static final Map<URL, Image> ImageCache = new HashMap<URL, Image>();

    @Override
    public void paintComponent(Graphics g) 
    {          
          super.paintComponent(g);
          if(image != null)
         {
               g.drawImage(image, 0, 0, this);
          }
     }

}
