package app.filter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import unnamed.Element;
import unnamed.OctreeScene;
import unnamed.Shape;
import unnamed.IndexCell;

/**
 * Predicate for filtering out elements whose position isn't intersected by any shape
 * stored in the spatial index at that position.
 */
class IntersectsPredicate implements Predicate<Element>
{
	private final OctreeScene spatialIndex;

	IntersectsPredicate(OctreeScene spatialIndex)
	{
		this.spatialIndex = spatialIndex;
	}

	@Override
	public boolean test(Element e)
	{			
		double x = e.getX();
		double y = e.getY();
		double z = e.getZ();
		List<IndexCell> filled = spatialIndex.cellsAt(x, y, z);
		Set<Shape> candidates = new HashSet<>();
		for (IndexCell l : filled)
		{
			l.forEachItem(item -> 
			{			
				if (item instanceof Shape)
					candidates.add((Shape) item);
			});
		}
		for (Shape c : candidates)
		{
			if (c.intersects(x, y, z)) return true;
		}
		return false;
	}
}
