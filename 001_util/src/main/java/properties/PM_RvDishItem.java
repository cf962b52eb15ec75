/*
 * Builds the body fields for dish items: diameter, height and UV surface descriptors, followed by
 * whatever the PM_RvDEItem superclass adds. A static table of field strings is also parsed once at
 * class load by PM_Helper into key, name and order managers.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvDishItem;

import preferences.Translation;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.RvConfigurationManager;

public class PM_RvDishItem extends PM_RvDEItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		  RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
	        
		  
		    // The dish-specific fields are added first, so they appear above the inherited body
		    // fields.
		    List<IFieldDescriptor> subs = new ArrayList<>();
	        
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labeldiameter"), 
	                RvDishItem.DishProperty.DIAMETER, provider, migLabel) );
	        
	        
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDishItem.ttc.labelheight"), 
	                RvDishItem.DishProperty.HEIGHT, provider, migLabel) );
	       	

	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelsurfaceuv"), 
	        		RvDishItem.DishProperty.AREAUV, provider, migLabel) );
	              
	        // The superclass body fields are appended after the dish fields.
	        subs.addAll( super.getBodyFields(provider));
	        
	        return subs;
		
	}
	
	/**
	 * Each entry is a comma-separated record of header, field, suffix and editable, and its header
	 * text is looked up through Translation when the class loads.
	 */
	@Deprecated
    public static final String[] theFields = {
        "header: " + Translation.getString("PM_RvDishItem.ttc.Diameter") + ", \tfield: diameter, \tsuffix: diameter, \teditable: true",
        "header: " + Translation.getString("PM_RvDishItem.ttc.Hauteur") + ", \tfield: height, \t\tsuffix: height, \teditable: true" };

    // flag if the PM class should display the transformation matrix matrix
    public static final boolean bDisplayTransformationMatrix = true;

    // the data type the PM controls
    public static final Class<?> srcDataType = RvDishItem.class;
    
    // populate the managers from the static string table
    public static final PM_RvDishItem PMInstance = new PM_RvDishItem();
    public static final List<String> fieldOrderList = new ArrayList<String>();
    public static final RvConfigurationManager fieldKeyManager = new RvConfigurationManager();
    public static final RvConfigurationManager fieldNameManager = new RvConfigurationManager();
    static {
        // This static block must stay after the declarations of the three collections, because
        // static initializers run in text order and would otherwise see nulls.
        PM_Helper.populateFieldManagers(theFields, fieldKeyManager, fieldNameManager, fieldOrderList);
    }
}
