/*
 * Adds a category row to the fields inherited from PM_RvPointBaseItem. The row pairs a read-only
 * text field with an icon button. The button's action opens the annotation structure dialog for
 * the item. A node picked in the dialog becomes the item's category and the globally selected
 * annotation id.
 */
package properties;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import main.MySurveyAppState;

import object.obj3d.points.RvAnnotation3DItem;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

public class PM_RvAnnotation3DItem extends PM_RvPointBaseItem
{

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		List<String> vIconNames = ButtonFeatures.createIconStates("category", "category_sel");
		// The action captures provider and casts it when clicked, so a provider that is not an
		// RvAnnotation3DItem would throw ClassCastException.
		Action action = new AbstractAction("") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed( ActionEvent e )
			{
				openDialog( (RvAnnotation3DItem) provider );
			}

		};
		
		RvTranslation tr = RvTranslation.EMPTY;
		TextFeatures ftText = new TextFeatures(
				tr, tr, IProperty.EditableState.DISABLED, JTextField.class );
		ButtonFeatures ftAnn = new ButtonFeatures(
				tr, tr, null, vIconNames, 16, IProperty.EditableState.ENABLED, false, JButton.class, null, null, action );
		
		RvTranslation sLabel = new RvTranslation( "PM_RvAnnotationItem.ttc.propertyPanelCategory");
		List<IFieldDescriptor> subs = new ArrayList<>();
		// The CATEGORY property feeds the disabled text field and OPEN_DIALOG_BUTTON feeds the
		// button, through the two features in that order.
		subs.add( new PM_TextFieldDescriptor( sLabel, RvAnnotation3DItem.AnnotationProperty.CATEGORY, RvAnnotation3DItem.AnnotationProperty.OPEN_DIALOG_BUTTON, provider, migLabel, ftText, ftAnn ) );
		subs.addAll( super.getBodyFields(provider) );
		return subs;
	}
	
	private void openDialog( RvAnnotation3DItem annItem )
	{
		// Nothing happens for a null item, or when the item does not allow operation 2.
		if ( annItem == null || ! annItem.allowsOperation( (byte) 2 ) )
			return;
		
		MySurveyAppState as = MySurveyAppState.getCurrent();
		
		RvAnnotationStructureNode node = as.getCore().createAndShowAnnotationDialog( annItem );

		// A null node leaves both the category and the current selection unchanged.
		if ( node != null )
		{
			annItem.setCategory( node.id(), true, true );
			// The chosen id is also stored in a static field of RvAnnotationStructure, so it
			// outlives this panel.
			RvAnnotationStructure.currentlySelectedAnnotationId = node.id();
		}
	}

}
