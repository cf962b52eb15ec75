package algo.photogra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HarrisFastTest
{
  @Test
  void outputImageKeepsTheGreyLevels(@TempDir Path dir) throws Exception
  {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 64, 64);
    g.setColor(Color.BLACK);
    g.fillRect(16, 16, 32, 32);
    g.dispose();
    ImageIO.write(img, "png", dir.resolve("in.png").toFile());

    HarrisFast.main(new String[] { dir.resolve("in.png").toString() });

    BufferedImage out = ImageIO.read(dir.resolve("output.png").toFile());
    // a white pixel far from the square's corners is darkened to 75 %, as grey, not blue
    assertEquals(191, out.getRaster().getSample(2, 2, 0));
  }
}
