package tag.object;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import object.obj3d.volumes.RvGenericBoxItem;
import tuples.Points;

class RvBoxSegmentorTest
{
  @Test
  void jobWithoutBoxStillReportsAnEmptyResult() throws Exception
  {
    RvBoxSegmentor segmentor = new RvBoxSegmentor();
    CompletableFuture<RvGenericBoxItem> result = new CompletableFuture<>();
    segmentor.addListener(new RvBoxSegmentor.RvBoxSegmentorEventManager(p -> {}, result::complete));
    try {
      // no project, hence no octree: the job ends without a box
      segmentor.addJob(new Points.Point3d(0, 0, 0), 1., 0.1, 0.5, null, null, new boolean[3], new HashMap<>(), true);
      assertNull(result.get(5, TimeUnit.SECONDS));
    } finally {
      segmentor.kill();
    }
  }
}
