package algo.segmentation.poc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.List;

import org.junit.jupiter.api.Test;

class FastRANSACSegmenterTest
{
  @Test
  void crossGivesItsRowAndItsColumn()
  {
    int[][] image = new int[9][9];
    for (int k = 0; k < 9; k++)
      image[4][k] = image[k][2] = 1;
    List<List<Point>> segments = FastRANSACSegmenter.extractSegments(image);
    assertTrue(segments.stream().anyMatch(s -> s.contains(new Point(0, 4)) && s.contains(new Point(8, 4))));
    assertTrue(segments.stream().anyMatch(s -> s.contains(new Point(2, 0)) && s.contains(new Point(2, 8))));
  }
}
