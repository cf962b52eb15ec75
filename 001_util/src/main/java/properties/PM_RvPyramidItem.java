/*
 * Supplies the property-panel fields for a pyramid: bottom and top X and Y, height, and X and Y
 * offsets, followed by the fields of the general item parent. A static helper reads a numeric
 * length from a text field and returns the currently selected pyramid.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvPyramidItem.PyramidProperty;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.components.properties.RvPropertyComponent;
import util.gen.RvUtilParsing;
import util.orga.RvConfigurationManager;

/**
 * Handles pyramid properties
 */
public class PM_RvPyramidItem extends PM_RvDEItem {
	
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor> subs = new ArrayList<>();

		//Pyramid properties
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.xbas"), PyramidProperty.X_BOTTOM, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.ybas"), PyramidProperty.Y_BOTTOM, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.xhaut"), PyramidProperty.X_TOP, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.yhaut"), PyramidProperty.Y_TOP, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.hauteur"), PyramidProperty.HEIGHT, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.xoffset"), PyramidProperty.X_OFFSET, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvPyramidItem.ttc.yoffset"), PyramidProperty.Y_OFFSET, provider, migLabel));
		
		// Pyramid geometry fields come first, and the parent item fields follow them.
		subs.addAll(super.getBodyFields(provider));
		
		return subs;
	}
	
	
	/**
	 * Returns null, leaving val untouched, when nothing is selected, when the selection is not a
	 * pyramid, or when the text is not numeric. Otherwise it returns the selected pyramid and
	 * marks the parent component as the action initiator.
	 */
	private static RvPyramidItem actionInKeyReleasedLength(Object m_parent, Component m_source, double[] val) {
		((RvPropertyComponent)m_parent).getAppState();

		RvDEItem selectedItem = RvSelectionManager.getSelectedItem();
		if (selectedItem == null) {
			return null;
		}
		if (!(selectedItem instanceof RvPyramidItem)) {
			return null;
		}
		JTextField textfield = (JTextField)m_source;
		if (!RvUtilParsing.isNumeric(textfield.getText())) {
			return null;
		}
		// Stores the entered number times 1000; for example, text 2.5 gives 2500.0. The casts
		// require m_source to be a JTextField and m_parent to be an RvPropertyComponent, or they
		// throw.
		val[0] = Double.parseDouble(textfield.getText())*1000;
		((RvPropertyComponent)m_parent).setActionInitiator(true);
		RvPyramidItem pyramid = (RvPyramidItem) selectedItem;
		return pyramid;
	}
	

	public static void updateAreaAndVolumeFields(RvConfigurationManager fields, RvPyramidItem p) {
		
	}
}
