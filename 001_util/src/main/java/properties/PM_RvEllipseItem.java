/*
 * Builds the body fields for ellipse items: radius, V radius, diameter, V diameter, area and
 * circumference, followed by the superclass body fields.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvEllipseItem;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvEllipseItem extends PM_RvDEItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
	{
		  RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
	        
		  
		    List<IFieldDescriptor> subs = new ArrayList<>();
	        
	        // Radius, diameter, area and circumference are bound to RvCircleItem.CircleProperty,
	        // and only the two V-axis values use RvEllipseItem.EllipseProperty.
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelradius"), 
	                RvCircleItem.CircleProperty.RADIUS, provider, migLabel) );
	        
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelradiusv"), 
	                RvEllipseItem.EllipseProperty.RADIUS_V, provider, migLabel) );
	        
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labeldiameter"), 
	                RvCircleItem.CircleProperty.DIAMETER, provider, migLabel) );
	        
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labeldiameterv"), 
	                RvEllipseItem.EllipseProperty.DIAMETER_V, provider, migLabel) );

	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelsurfaceuv"), 
	                RvCircleItem.CircleProperty.AREA, provider, migLabel) );
	        subs.add( new PM_FieldDescriptor( new RvTranslation( "PM_RvDEItem.ttc.labelCircumference"), 
	        RvCircleItem.CircleProperty.CIRCUMFERENCE, provider, migLabel) );
	              
	        // The ellipse fields come first, and the inherited fields follow them.
	        subs.addAll( super.getBodyFields(provider));
	        
	        return subs;
	}
}
