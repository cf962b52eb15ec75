package util.indexation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvOctreeSpatialIndexingHelperTest
{
	@Test
	void hidingALayerFiltersByItsIdWhenIdsAreNotContiguous(@TempDir Path dir) throws Exception
	{
		Path map = Files.writeString(dir.resolve("_layerMap.txt"), "walls::2\nfloors::7\n");
		RvOctreeSpatialIndexingHelper helper = new RvOctreeSpatialIndexingHelper(null, dir, "", "", false);
		helper.m_layernames = RvOctreeSpatialIndexingHelper.readLayerMap(map.toFile());
		helper.getLayerForName("walls").setDisplayed(false);
		Method update = RvOctreeSpatialIndexingHelper.class.getDeclaredMethod("UpdateVisibleLayers");
		update.setAccessible(true);
		update.invoke(helper);
		Field thread = RvOctreeSpatialIndexingHelper.class.getDeclaredField("m_currentUpdateThread");
		thread.setAccessible(true);
		((Thread) thread.get(helper)).join(5000);
		Predicate<IRvSpatialIndexingRecord> predicate = helper.getOctree().defaultContext().getLayerPredicate();
		IRvMutableSpatialIndexingRecord.Default rec = new IRvMutableSpatialIndexingRecord.Default();
		rec.setId(2);
		assertFalse(predicate.test(rec));
		rec.setId(7);
		assertTrue(predicate.test(rec));
	}
}
