package util.cursor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import util.logging.Rvlog;

/**
 * An user-defined cursor
 * 
 */
public class RvCursor
{
	private String		m_id = "";
	private Cursor		m_cursor = null;

	/**
	 * Not read anywhere in this class; it starts as a zero-by-zero dimension.
	 */
	private Dimension	m_maxImageDimension = new Dimension();

	/*********************************************************************************************/
	/**
	 * @param id
	 */
	public void setId(String id)
	{
		m_id = id;
	}

	/*********************************************************************************************/
	/**
	 * 
	 * Get the id of this cursor
	 * 
	 * @return the cursor id
	 */
	public String id()
	{
		return m_id;
	}

	/*********************************************************************************************/
	/**
	 * 
	 * Get the java cursor
	 * 
	 * @return the java cursor
	 */
	public Cursor cursor()
	{
		return m_cursor;
	}

	/**
	 * Shared, mutable static instance wrapping the platform default cursor; its id stays the empty
	 * string.
	 */
	public static RvCursor NULL_CURSOR = new RvCursor(Cursor.DEFAULT_CURSOR);

	/*********************************************************************************************/
	// ! creates a cursor from an integer (a lazy way!
	public RvCursor(int name)
	{
		m_cursor = new Cursor(name);
	}

	/*********************************************************************************************/
	/*
	 * test to extract the image using a method that may be used in a .jar package !
	 */
	private static Image getImage(URL imageName)
	{
		try
		{
			return Toolkit.getDefaultToolkit().getImage(imageName);
		}
		catch (Exception e)
		{
			Rvlog.logger.error("error in RvCursor.getImage(" + imageName + ")");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	/*********************************************************************************************/
	public RvCursor(URL img, Point hotSpot, String id)
	{

		if (img != null)
		{
			Toolkit toolkit = Toolkit.getDefaultToolkit();

			BufferedImage bufferedImage = null;
			try
			{
				// If reading fails, bufferedImage stays null and the scaling below throws a
				// NullPointerException.
				bufferedImage = ImageIO.read(img);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Fixed 32x32 size; the hot spot is passed unchanged, so it must be given in this
			// 32x32 space.
			Image image = bufferedImage.getScaledInstance(32, 32, Image.SCALE_DEFAULT);

			m_cursor = toolkit.createCustomCursor(image, hotSpot, "Pencil");
			m_id = id;
		}
		else
		{
			// With a null URL the cursor stays null and the id stays empty, so callers of cursor()
			// must handle null.
			Rvlog.logger.warn("RvCursor (" + id + ")  has a null image");
		}

	}

	/*********************************************************************************************/

}
