package util;

import java.util.ArrayList;
import java.util.List;

import app.deitem.RvDEItem;
import object.obj3d.volumes.RvGenericConeItem;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;
import tuples.Vectors;
import util.config.ConeTemplateConfig;
import util.config.ConeTemplateItemConfig;

/**
 * Builds the cones of a template on a circle: the first cone starts from the circle as its small
 * base, each next one from the big base of the one before, all along the normal of the circle.
 */
public class ConeTemplateBuilder {

	@NotNull private final ConeTemplateConfig m_config;
	@NotNull private final Points.Point3d m_pivot;
	@NotNull private final Vectors.Vector3f m_normal;
	private final float m_radius;
	private final String m_name;

	/**
	 * @param radius radius of the circle; the heights given in diameters are multiples of twice it
	 * @param name name of the cones, numbered when the template has several
	 */
	public ConeTemplateBuilder(@NotNull ConeTemplateConfig config, @NotNull Points.Point3d circlePivot, @NotNull Vectors.Vector3f circleNormal, float radius, String name) {
		m_config = config;
		m_pivot = circlePivot;
		m_normal = circleNormal;
		m_radius = radius;
		m_name = name;
	}

	/** @return the cones, null if the template gives a cone without height or with a half angle (degrees) out of ]0, 90[ */
	@Nullable
	public List<RvDEItem> build() {
		List<ConeTemplateItemConfig> cones = m_config.getConeTemplateItems();
		List<RvDEItem> items = new ArrayList<>(cones.size());
		Points.Point3d pivot = new Points.Point3d(m_pivot);
		Vectors.Vector3f axis = new Vectors.Vector3f(m_normal);
		axis.normalize();
		float radius = m_radius;
		for (int i = 0; i < cones.size(); i++) {
			ConeTemplateItemConfig cone = cones.get(i);
			float height = cone.computeHeight(2 * m_radius);
			float halfAngle = (float) Math.toRadians(cone.getHalfAngle());
			if (height <= 0 || halfAngle <= 0 || halfAngle >= Math.PI / 2) {
				return null;
			}
			String name = cones.size() > 1 ? m_name + "-" + (i + 1) : m_name;
			items.add(RvGenericConeItem.createFromSmallBaseCircle(new Points.Point3d(pivot), axis, radius, halfAngle, height, name));
			Vectors.Vector3f step = new Vectors.Vector3f(axis);
			step.scale(height);
			pivot.add(step.toPoint3d());
			radius += (float) (height * Math.tan(halfAngle));
		}
		return items;
	}
}
