/*
 * Extends the circular torus fields with a height field placed first. It also keeps a deprecated
 * table of field description strings. A static initializer hands that table to PM_Helper, which
 * fills the key manager, the name manager and the field order list.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvRectangularTorusItem;

import preferences.Translation;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.RvConfigurationManager;

/**
 * Handles properties for RvRectangularTorusItem
 */
public class PM_RvRectangularTorusItem extends PM_RvCircularTorusItem {
	
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();
		
		// Height is the only extra descriptor, and everything else comes from the circular torus
		// parent.
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvRectangularTorusItem.ttc.Height"), RvRectangularTorusItem.RectTorusProperty.HEIGHT, provider, migLabel));
		
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}

	
	/**
	 * Each entry is one line of header, field, suffix and editable keys, separated by commas and
	 * tabs. The header text is translated when the class loads.
	 */
	@Deprecated
	public static final String[] theFields = {
		"header: "+Translation.getString("PM_RvRectangularTorusItem.ttc.RadInt")      +", \tfield: insideradius, \tsuffix: insideradius, \teditable: true",
		"header: "+Translation.getString("PM_RvRectangularTorusItem.ttc.RadOut")      +", \tfield: outsideradius, \tsuffix: outsideradius, \teditable: true",
		"header: "+Translation.getString("PM_RvRectangularTorusItem.ttc.Height")      +", \tfield: height, \t\t\tsuffix: height, \t\teditable: true",
		"header: "+Translation.getString("PM_RvCircularTorusItem.ttc.Angle")          +", \tfield: angledeg, \t\tsuffix: angledeg, \t\teditable: true",
		
	};
	
	public static final boolean bDisplayTransformationMatrix=true;
	public static final Class<?> srcDataType = RvRectangularTorusItem.class;
	public static final PM_RvRectangularTorusItem PMInstance = new PM_RvRectangularTorusItem();
	public static final List<String> fieldOrderList = new ArrayList<String>();
	public static final RvConfigurationManager fieldKeyManager = new RvConfigurationManager(); //i.e. what is shown
	public static final RvConfigurationManager fieldNameManager = new RvConfigurationManager(); //i.e. how it is shown
	
	static {
		// Runs after the static fields above are initialized, because Java runs static
		// initializers in textual order. If this block were moved above those declarations, it
		// would receive null managers and a null list.
		PM_Helper.populateFieldManagers(theFields, fieldKeyManager, fieldNameManager, fieldOrderList);
	}
}
