/*
 * Saves a BufferedImage to the given path as a PNG file on the task's background thread,
 * publishing progress 0 before the write and 100 after it.
 */
package tasks.images;

import java.awt.image.BufferedImage;
import java.io.File;

import tasks.RvTask;

import util.components.RvProgressBar;
import util.images.ImageFileExt;
import util.images.RvUtilImage;

/**
 * Task that saves an image to a PNG file.
 */
public class RvTaskSaveImage extends RvTask {
	private BufferedImage m_buffer=null;
	private String m_filename=null;
	
	public RvTaskSaveImage(RvProgressBar progressBar, BufferedImage bim, String filename) {
		super(progressBar);
		this.m_buffer=bim;
		this.m_filename=filename;
	}
	@Override
	public Integer doInBackground() {
		super.doInBackground();
		
	    int progress = 0;
	    publish(Math.min(progress, 100));
	    
	    // With a null image or a null filename nothing is written, yet progress still goes from 0
	    // to 100.
	    if (m_buffer!=null && m_filename!=null) {
	    	File outputfile = new File(m_filename);
	    	RvUtilImage.saveImage(m_buffer, outputfile, ImageFileExt.PNG);
	    }
	    
	    progress = 100;
	    publish(Math.min(progress, 100));
		
		return null;
	}
}
