/*
 * Picture is a Displayable whose image is loaded from the file its element resolves for the path;
 * no element, path or file gives null.
 */
package io.dataformat;

import app.de.RvDE;
import app.de.RvDEElement;

import io.files.Attachment;

import java.awt.image.BufferedImage;
import java.io.File;

import util.HyperPath;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class Picture extends Displayable {

    public Picture(Attachment att, RvDEElement element) { super(att, element);}
        
    @Override
    public BufferedImage image() {

        HyperPath hyperPath = path();
        if(m_element == null) return null;
        // A transient element only produces a warning; loading continues.
        if(RvDE.isTransient(m_element)) Rvlog.warns("image can't be transient ! (path :%s)", hyperPath);
        if(hyperPath == null) return null;
        File f = m_element.getImageFile(hyperPath.getPath());
        if(f==null) return null;
        return RvUtilImage.load(f);
    }

    
}
