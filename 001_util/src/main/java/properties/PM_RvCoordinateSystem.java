/*
 * Lays out a coordinate system's properties in three parts: its principle fields in one section,
 * read-only transformation fields, and a tall source-code text field showing its XML.
 */
package properties;

import java.util.List;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.geom.RvCoordinateSystem;

public class PM_RvCoordinateSystem extends PM_RvDEItem {
	@Override
	public IFieldDescriptor[] getFields(IRvPropertyProvider provider) {
    // The group field is editable, comments and their eye are read-only, and the link is hidden.
    // The list may start with a null entry when the provider is not an RvDEItem.
    List<IFieldDescriptor> comments = getPrincipleFields(provider, IProperty.EditableState.ENABLED, IProperty.EditableState.READ_ONLY, IProperty.EditableState.READ_ONLY, IProperty.EditableState.HIDDEN);
    IFieldDescriptor[] vComments = comments.toArray(new IFieldDescriptor[comments.size()]);
    PM_FieldSection secComments= new PM_FieldSection(null, 0, vComments);
 		return new IFieldDescriptor[] {
				secComments,
				getTransformationFields(IProperty.EditableState.READ_ONLY, IProperty.EditableState.READ_ONLY, provider),
				new PM_TextFieldDescriptor(new RvTranslation("PM_RvCoordinateSystem.ttc.labelxml"), RvCoordinateSystem.CoordSysProperty.CS_XML, provider, 
						RvUtilComponent.getFeaturesSourceCode(), RvUtilComponent.getMigTall()) 
 		};
	}
}
