/*
 * Classifies property values into field types. Each constant carries an optional Measurable and a
 * list of accepted classes. accepts and acceptsClass test whether a value fits: measurements are
 * matched by dimension, and other values by class assignability. defaultDescriptor first asks the
 * property to describe itself and otherwise falls back to describe, which builds Swing field
 * descriptors for a few types and returns null for the rest. getType searches the constants in
 * declaration order to map a dimension back to a constant.
 */
package properties;

import app.project.RvMultiCampaign;

import input.InputBinding;

import java.awt.Color;
import java.awt.Cursor;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Vectors;

import util.HyperPath;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.units.DimensionUniverse;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * The type of a field (more concrete than a class, but connected to one) 
 * specifies the <i>possible</i> choices of {@link IFieldDescriptor}s.
 */
public enum TypeField {
	//	----------------	MEASUREMENT	----------------
	LENGTH			(Measurable.LENGTH_GENERIC, RvMeasurement.class) {
		// A measurement is accepted only if it has length dimension; any other value is rejected,
		// even one whose class would pass acceptsClass.
		@Override public boolean accepts(Object value) {
			if (value instanceof RvMeasurement) {
				RvMeasurement<?> m = (RvMeasurement<?>) value;
				if (m.is(DimensionUniverse.LENGTH))
					return true;
			}
			
			return false;
		}
	}, 
	/**
	 * Same rule as LENGTH, checked against the surface dimension; VOLUME, ANGLE and TIME repeat it
	 * with their own dimensions.
	 */
	SURFACE			(Measurable.SURFACE_GENERIC, RvMeasurement.class) {
		@Override public boolean accepts(Object value) {
			if (value instanceof RvMeasurement) {
				RvMeasurement<?> m = (RvMeasurement<?>) value;
				if (m.is(DimensionUniverse.SURFACE))
					return true;
			}
			
			return false;
		}
	}, 
	VOLUME			(Measurable.VOLUME_GENERIC, RvMeasurement.class) {
		@Override public boolean accepts(Object value) {
			if (value instanceof RvMeasurement) {
				RvMeasurement<?> m = (RvMeasurement<?>) value;
				if (m.is(DimensionUniverse.VOLUME))
					return true;
			}
			
			return false;
		}
	}, 
	ANGLE			(Measurable.ANGLE_GENERIC, RvMeasurement.class) {
		@Override public boolean accepts(Object value) {
			if (value instanceof RvMeasurement) {
				RvMeasurement<?> m = (RvMeasurement<?>) value;
				if (m.is(DimensionUniverse.ANGLE))
					return true;
			}
			
			return false;
		}
	}, 
	TIME			(Measurable.TIME_GENERIC, RvMeasurement.class) {

		@Override public boolean accepts(Object value) {
			if (value instanceof RvMeasurement) {
				RvMeasurement<?> m = (RvMeasurement<?>) value;
				if (m.is(DimensionUniverse.TIME))
					return true;
			}
			
			return false;
		}
	}, 
	
	//	----------------	BASIC DIMENSION LESS VALUES	----------------
	INTEGER			(Measurable.INT_GENERIC, Long.class, Integer.class, Short.class, Byte.class),
	/**
	 * Accepts only floating boxed types, so an Integer is rejected here even though INTEGER takes
	 * it.
	 */
	SCALE			(Measurable.SCALAR_GENERIC, Float.class, Double.class),
	PERCENTAGE		(Measurable.SCALAR_FRACTION, Float.class, Double.class), //	[0-1]
	PERCENTAGE_SIMPLE(Measurable.PERCENTAGE_SIMPLE, Long.class, Integer.class, Short.class, Byte.class), //	[0-100]
	PIPE_DIAM		(Measurable.PIPE_DIAM, Float.class, Double.class),
	LENGTH_SMALL	(Measurable.LENGTH_SMALL, Float.class, Double.class), 
	/**
	 * Object.class is assignable from every class, so any non-null value passes; with no
	 * measurable, there is no dimension either.
	 */
	ENUMERATION		(Object.class),

	//	----------------	VECTORS & ARRAYS	----------------
	POSITION		(Measurable.SCALAR_GENERIC, Double.class, Float.class),
	/**
	 * Tuple3d and Tuple3f cover their vecmath subclasses such as Point3d and Vector3d.
	 */
	POSITION3		(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DISPLACEMENT3	(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DIRECTION3		(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	ANGLE3			(Measurable.ANGLE_GENERIC, Tuple3d.class, Tuple3f.class),
	
	/**
	 * The invariant forms share measurable and classes with the plain forms, so accepts,
	 * getDimension and getType cannot tell them apart.
	 */
	POSITION3_INVARIANT		(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DISPLACEMENT3_INVARIANT	(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	DIRECTION3_INVARIANT	(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	ANGLE3_INVARIANT		(Measurable.ANGLE_GENERIC, Tuple3d.class, Tuple3f.class),
	
	DISPLACEMENT3_LITERAL	(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	TUPLE3_LITERAL			(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * The 2D literal types also accept 3D tuples.
	 */
	DISPLACEMENT2_LITERAL	(Measurable.LENGTH_GENERIC, Tuple2d.class, Tuple2f.class, Tuple3d.class, Tuple3f.class),
	TUPLE2_LITERAL			(Measurable.SCALAR_GENERIC, Tuple2d.class, Tuple2f.class, Tuple2i.class, Tuple3d.class, Tuple3f.class),
	TUPLE2_INT				(Measurable.INT_GENERIC, Tuple2d.class, Tuple2f.class, Tuple2i.class, Tuple3d.class, Tuple3f.class),
	QUATERNION			(Measurable.SCALAR_GENERIC,
		Quat4d.class, Quat4f.class, 
		Vectors.Vector4d.class, Vectors.Vector4f.class),
	/**
	 * The list types accept any java.util.List as well as the property-list helper classes.
	 */
	VERTEX_LIST		(List.class,PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	PROVIDER_LIST	(List.class,PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	CAMPAIGN_LIST	(List.class,PM_Helper.PropertyList.class, PM_Helper.ListAction.class, RvMultiCampaign.class),
	GENERIC_LIST	(PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	
	SCALAR_LIST		(List.class),
	
	//	----------------	MATRICES	----------------
	MATRIX3			(Matrices.Mat3d.class, Matrices.Mat3f.class),
	MATRIX4			(Matrices.Mat4d.class, Matrices.Mat4f.class),
	
	//	----------------	COLOR	----------------
	COLOR			(Color.class),
	
	//	----------------	STRINGS AND PATHS	----------------
	STRING			(String.class, Object.class),
	STRING_MULTILINE(String.class),
	STRING_LOG		(String.class),
	
	HYPERPATH		(String.class, URL.class, Path.class, URI.class, HyperPath.class),
	PATH			(String.class , Path.class, HyperPath.class),
	FOLDER_PATH		(String.class ,Path.class, HyperPath.class),
	
	//	----------------	BOOL AND OPTIONS	----------------
	BOOLEAN			( Boolean.class),
	BUTTON			( Boolean.class, ButtonFeatures.class),
	MOUSE_BUTTON	(InputBinding.class),
	
	//	----------------	PSEUDO TYPES	----------------
	EMPTY, NONE, UNKNOWN
	;
	
	
	
	//	MEMBERS
	private final Class<?>[] m_acceptedClasses;
	/**
	 * Null for constants built through the class-only constructor, such as COLOR, STRING and the
	 * pseudo types.
	 */
	@Nullable private final Measurable m_eMeasurable; 
	
	//	CONSTRUCTOR
	TypeField(Measurable measureType, Class<?>... accepts) {
		m_eMeasurable = measureType;
		m_acceptedClasses = accepts;
	}
	/**
	 * The pseudo types declare no classes, so they get an empty array and match no non-measurement
	 * class.
	 */
	TypeField(Class<?>... accepts) {
		this(null, accepts);   
	}
		
	@Nullable public final DimensionUniverse getDimension() {		
		//	types without a measurable have no dimension
		return (m_eMeasurable == null) ? null : m_eMeasurable.getDimension();
	}
	@Nullable public final Measurable getMeasurable() {		return m_eMeasurable;	}

	/**
	 * At class level the dimension cannot be checked. So every constant that has a dimension
	 * accepts every measurement class: ANGLE returns true even for a length measurement class.
	 */
	public boolean acceptsClass(Class<?> aClass) {
		if (aClass == null)		return false;
		
		if (RvMeasurement.class.isAssignableFrom(aClass)) {
		    //	OK, it is a measurement and as such can be assigned to several dynamic types. 
		    if (getDimension() != null)		return true;
		    	
		    	else
		    		return false;
		}

		for (Class<?>  c : m_acceptedClasses)
			if (c.isAssignableFrom(aClass))		return true;
		
		return false;
	}
	public boolean accepts(Object value) {
		// Null is never accepted, even by types that list Object.class.
		if (value == null)		return false;
		
	    if (value instanceof RvMeasurement<?>) {
	        RvMeasurement<?> measurement = (RvMeasurement<?>)value;
	        
	        // Dimensions are compared by identity. Every constant whose measurable reports the
	        // same dimension matches, so types that share a generic measurable accept the same
	        // measurements.
	        if (measurement.getDimension() == getDimension()) 
	            return true;
	        else
	        	return false;
	     } 
	    
	    // Example: an Integer passes INTEGER through Integer.class but fails SCALE, which lists
	    // only Float and Double.
	    return acceptsClass(value.getClass());
    }
	
	//	--------    STATIC    --------
	public static IFieldDescriptor defaultDescriptor(IProperty property, IRvPropertyProvider provider) {
		// A descriptor supplied by the property takes priority; null falls back to the type's
		// default.
		IFieldDescriptor self = property.describe(provider);
		if (self != null)		return self;
		
		TypeField typeField = property.getTypeField();
		// May return null when the type has no case in describe.
		return typeField.describe(property, provider);
	}	
	IFieldDescriptor describe(IProperty property, IRvPropertyProvider provider) {
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		RvTranslation translation = getTranslation(provider, property);
		
		// Only INTEGER, COLOR, STRING, STRING_LOG, PATH, FOLDER_PATH, BOOLEAN and BUTTON are
		// handled; every other constant falls through to null.
		switch (this) {
			case INTEGER:
				return new PM_MeasurementDescriptor(translation, property, provider, null);
				
			case COLOR:
				return new PM_FieldDescriptor(translation, property, provider, new RvConstraints.Mig().gen("insets 0"));
			
			case STRING :
				return new PM_FieldDescriptor(translation, property, provider, migLabel);
			case STRING_LOG:
				// STRING_LOG shows no label and uses tall constraints.
				return new PM_FieldDescriptor(null, property, provider, RvUtilComponent.getMigTall());
			
			case PATH:
			case FOLDER_PATH:
				// Paths get neither a toggle property nor a link action.
				return createHyperPathDescriptor(
						translation,
						property,
						(IProperty) null,
						provider, null);
			
			case BOOLEAN:
				return new PM_FieldDescriptor(translation, property, provider, migLabel);
			
			case BUTTON :
				// The button's action comes from the property's current value in the provider.
				final Action action = RvUtil.safeCastOrNull(provider.getValue(property), Action.class);
				
				final ButtonFeatures features = new ButtonFeatures(translation, RvTranslation.EMPTY, 
						(String) null, (String) null,
						32, IProperty.EditableState.ENABLED, true,
						JButton.class, (Cursor) null, (String) null, action);
				return new PM_ButtonFieldDescriptor(
						translation, property, provider, features, null);
		}
		return null;
	}

	RvTranslation getTranslation(IRvPropertyProvider provider, IProperty property) {
		// Example: a provider whose context type is "Pipe" and a property named DIAMETER give the
		// key "Pipe.DIAMETER".
		return new RvTranslation(provider.contextDependentType() + "." + property.name());
	}
	
	//	--------    HYPERPATH    --------
	public static PM_TextFieldDescriptor createHyperPathDescriptor(
			RvTranslation label,
			IProperty propHyper,
			IProperty propTogggle,
			IRvPropertyProvider provider, Action actHyper) {
		final RvTranslation tr = RvTranslation.EMPTY;
		final	RvConstraints.Mig migName = RvUtilComponent.getMigLabel();
		// The link text field is always disabled.
		final TextFeatures ftLinkText = new TextFeatures(tr, tr, IProperty.EditableState.DISABLED, JTextField.class);
		// A custom property decides whether the link button is editable; any other property leaves
		// it enabled.
		final IProperty.EditableState state = (propHyper instanceof RvCustomProperty) ? 
				((RvCustomProperty) propHyper).getEditable(provider) : IProperty.EditableState.ENABLED;
		final ButtonFeatures ftLinkEye = new ButtonFeatures(tr, tr, "link", 
				16, state, false, 
				JButton.class,	null, null, actHyper);
		return new PM_TextFieldDescriptor(
			label,	//	translation
			propHyper,	//	property	
			propTogggle,	//	toggle property
			provider,	//	provider
			migName,	//	field constraints
			ftLinkText, ftLinkEye
			);
	}
	//	-------- ARRAY UTILITIES --------
	public static IFieldDescriptor[] defaultDescriptors(IProperty[] properties,	IRvPropertyProvider provider) {
		// Null or empty input yields an empty array rather than null.
		if (RvUtil.isNullOrEmpty(properties))		return new IFieldDescriptor[0];
		
		IFieldDescriptor[] ret = new IFieldDescriptor[properties.length];
		
		// The output matches the input in length and order; a slot is null where no descriptor was
		// found.
		for (int i = 0; i < properties.length; i++)
			ret[i] = defaultDescriptor(properties[i], provider);
		
		return ret;
	}
	
	//	--------    SEARCH    --------
	public static TypeField getType(DimensionUniverse type) {
		// The first match in declaration order wins, so later constants that share a dimension are
		// never returned. A null argument matches the first constant with no dimension
		// (ENUMERATION at the latest), never UNKNOWN.
		for (TypeField t : TypeField.values())
			if (t.getDimension() == type)		return t;
		
		return UNKNOWN;
	}
}
