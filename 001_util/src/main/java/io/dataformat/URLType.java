/*
 * Attachment without an image, named by its caption, or by its path when the caption is empty.
 */
package io.dataformat;

import app.de.RvDEElement;

import io.files.Attachment;

import java.awt.image.BufferedImage;

import util.gen.RvUtil;

public class URLType extends Displayable {

    public URLType(Attachment att, RvDEElement element) { super(att, element); }
    

    @Override
    public BufferedImage image() {
        return null;
    }


    @Override
    public String name() {
        return RvUtil.isNullOrEmpty(caption()) ? super.name() : caption(); 
    }
}
