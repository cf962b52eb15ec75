/*
 * Describes the property-panel layout for a circular torus. getBodyFields lists five labelled
 * torus measurements ahead of the fields inherited from PM_RvDEItem. A static block turns the
 * deprecated theFields strings into key, name and order lookups held in shared static managers.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircularTorusItem;

import preferences.Translation;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.RvConfigurationManager;

public class PM_RvCircularTorusItem extends PM_RvDEItem {
	/**
	 * Each descriptor binds a translated label to one CircularTorusProperty of the provider, all
	 * with the same label layout. The order they are added here is the order returned: inner
	 * radius first, tube radius fifth.
	 */
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		final List<IFieldDescriptor> subs = new ArrayList<>();
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusInner"), RvCircularTorusItem.CircularTorusProperty.RADIUS_INNER,
				provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusOuter"), RvCircularTorusItem.CircularTorusProperty.RADIUS_OUTER,
				provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvCircularTorusItem.ttc.Angle"), RvCircularTorusItem.CircularTorusProperty.ANGLE, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusAve"), RvCircularTorusItem.CircularTorusProperty.RADIUS_AVE, provider,
				migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusTube"), RvCircularTorusItem.CircularTorusProperty.RADIUS_TUBE, provider,
				migLabel));
		// Inherited body fields are appended after the torus-specific ones, so the shape
		// measurements head the body.
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
	
	@Deprecated
	public static final String[] theFields = { "header: " + Translation.getString("PM_RvRectangularTorusItem.ttc.RadInt") + ", \tfield: insideradius, \tsuffix: insideradius, \teditable: true", "header: " + Translation.getString("PM_RvRectangularTorusItem.ttc.RadOut") + ", \tfield: outsideradius, \tsuffix: outsideradius, \teditable: true", "header: " + Translation.getString("PM_RvCircularTorusItem.ttc.Angle") + ", \tfield: angledeg, \t\tsuffix: angledeg, \t\teditable: true" };
	public static final boolean bDisplayTransformationMatrix = true;
	public static final Class<?> srcDataType = RvCircularTorusItem.class;
	public static final PM_RvCircularTorusItem PMInstance = new PM_RvCircularTorusItem();
	public static final List<String> fieldOrderList = new ArrayList<>();
	public static final RvConfigurationManager fieldKeyManager;
	public static final RvConfigurationManager fieldNameManager;
	
	static {
		// Static initializers run in text order, so theFields and fieldOrderList are already
		// assigned when this block fills the two managers and the order list from those strings.
		fieldKeyManager = new RvConfigurationManager();
		fieldNameManager = new RvConfigurationManager();
		PM_Helper.populateFieldManagers(theFields, fieldKeyManager, fieldNameManager, fieldOrderList);
	}

	
}
