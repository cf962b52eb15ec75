package util.opencv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

class RvUtilOCVMatTest
{
  @BeforeAll
  static void loadOpenCV()
  {
    nu.pattern.OpenCV.loadLocally();
  }

  @Test
  void sixteenBitGrayMatBecomesUShortGrayImage()
  {
    Mat mat = new Mat(2, 3, CvType.CV_16UC1);
    mat.put(0, 0, new short[] { 0, 1, 2, 1000, 30000, (short) 60000 });

    BufferedImage img = RvUtilOCVMat.matCVToimg(mat);

    assertEquals(BufferedImage.TYPE_USHORT_GRAY, img.getType());
    assertEquals(1000, img.getRaster().getSample(0, 1, 0));
    assertEquals(60000, img.getRaster().getSample(2, 1, 0));
  }
}
