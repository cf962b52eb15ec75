package properties;

import app.deitem.RvDEItem;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import object.misc.RvTrihedronItem;

import org.jogamp.vecmath.Tuple3d;

import properties.IProperty.EditableState;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisPrecedence;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage.CHANNEL;

import static util.logging.Rvlog.logger;

/**
 * Editor for a 3x3 axes matrix, showing one vector editor and one precedence selector per axis.
 */
public class RvAxesPropertyEditor extends RvPropertyEditor<Mat3f> implements IRvPropertyProvider
{
    private final static List<TypeField>		acceptedTypes = RvUtil.listOf(TypeField.MATRIX3);

    JPanel										m_panelMain;
    JComboBox<RvCartesianSystem.AxisPrecedence>[]	m_vPrecedents;
    RvVectorPropertyEditor[]					m_vVectors;

    private ToolAxes m_axisManipulator = null;
    

    /**
     * Shared by every instance of this editor, so a precedence chosen in one axes editor is what
     * all the others read and show.
     */
    private static RvCartesianSystem.PrecedenceManager s_vAxesPrecedence = new RvCartesianSystem.PrecedenceManager();
    
    /**
     * 
     * Returns the main {@link JPanel} containing the controls that allow to manipulate these axes
     * 
     * @return {@link JPanel} containing the VectorEditor
     */
    public JPanel getMainPanel() { return m_panelMain; }
    
    @Override
    public String contextDependentType()
    {
	return "Axes Editor";
    }

    /**
     * New instance of an editor with the given attribute element and using the given model.
     * If proposed type is inconsistent for this kind of editor, an exception will be thrown.
     *  
     * @param desc	Descriptor of provided field.
     */
    protected RvAxesPropertyEditor( AbstractFieldDescriptor desc)
    {
	super(desc);
        // Only MATRIX3 is accepted, even though the message says matrix4.
        if( !acceptedTypes.contains(desc.getType()) )
            throw new IllegalArgumentException("Axes editors can only edit matrix4 values.");

        // The tool is created before createComponent runs, because each vector editor is built
        // with m_axisManipulator.
        createTool();
    }
    
    /**
     * Builds up the panel holding, for each axis, a label, a precedence selector and a vector editor.
     * 
     * @return	The main panel of the editor
     */
    @Override
    protected JComponent createComponent()
    {
	m_panelMain = new JPanel();
	m_vVectors = new RvVectorPropertyEditor[3];
	m_vPrecedents = new JComboBox[3];
	
	RvConstraints.Mig migSub = new RvConstraints.Mig(
		    "ins 0, "
		    , "[shrink][grow, fill][shrink][shrink][shrink]"
		    , "[]");
	
	for( int i = 0; i < 3; i++ )
	{
	    // This layout manipulation allows to display the precedence combo box just next to the editor
	    JPanel panelSub = new JPanel();
	    panelSub.setLayout(migSub.construct());

	    IProperty propAxis;
	    // RvTrihedronItem providers are given CS_AXIS* properties and every other provider is
	    // given RvDEItem AXIS* properties, matching the two branches in getValue and setValue.
	    if (getProvider() instanceof RvTrihedronItem)
	    propAxis = (i == 0) ? RvTrihedronItem.TrihedronProperty.CS_AXISX : (i == 1) ? RvTrihedronItem.TrihedronProperty.CS_AXISY : RvTrihedronItem.TrihedronProperty.CS_AXISZ;
	    else
		propAxis = (i == 0) ? RvDEItem.ItemProperty.AXISX : (i == 1) ? RvDEItem.ItemProperty.AXISY : RvDEItem.ItemProperty.AXISZ;
	    
	    
	    // The key gets the axis index appended, for example "PM_RvDEItem.ttc.axis0" for the X
	    // axis, to look up the label text and its tooltip.
	    String sKey = "PM_RvDEItem.ttc.axis";
	    m_vPrecedents[i] = new JComboBox<RvCartesianSystem.AxisPrecedence>();
	    for( RvCartesianSystem.AxisPrecedence axis : RvCartesianSystem.AxisPrecedence.values() )
	    	m_vPrecedents[i].addItem(axis);
	    IProperty.EditableState editable = getProvider().isPropertyEditable(propAxis, null);
	    m_vPrecedents[i].setEnabled(editable==IProperty.EditableState.ENABLED);
	    // The combo box is filled before its listeners exist (see createComboEvents), so this
	    // initial selection does not call setAxisPrecedence.
	    m_vPrecedents[i].setSelectedItem(s_vAxesPrecedence.getPrecedence(i));
	    m_vPrecedents[i].setToolTipText(RvTranslation.getString("RvPointPanel.axesPrecedence.tooltip"));
	    
	    JLabel lbl = new JLabel("<html><b>" + RvTranslation.getString(sKey+i) + "</b></html>");
	    lbl.setToolTipText(new RvTranslation(sKey+i).getTooltip().toString());
	    switch (i)
	    {
	    case 0:
		lbl.setForeground(Color.RED);
		break;
	    case 1:
		lbl.setForeground(RvUtilComponent.highlight(Color.GREEN, CHANNEL.BLUE));
		break;
	    default:
		lbl.setForeground(Color.BLUE);
		break;
	    }
	    panelSub.add(lbl);
	    panelSub.add(m_vPrecedents[i]);
	    m_panelMain.add(panelSub);
	    
	    PM_FieldDescriptor desc = new PM_FieldDescriptor(RvTranslation.EMPTY, propAxis, this);
	    m_vVectors[i] = new RvVectorPropertyEditor(desc, m_axisManipulator, panelSub);
		m_panelMain.add(m_vVectors[i].getComponent());
	}	
	
	// Listeners are attached only after every combo box exists, because setAxisPrecedence can
	// touch another axis's combo box.
	createComboEvents();
	
	
        // And finally configure the whole panel
        RvConstraints.Mig mig = new RvConstraints.Mig(
            "ins 0, "
            + "wrap 1"
            , "[grow, fill]"
            , "[][][]");
        m_panelMain.setLayout(mig.construct());
        
        return m_panelMain;
    }
    
    protected void createComboEvents()
    {
	m_vPrecedents[0].addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    // The combo at index 0, 1 and 2 is tied to axis U, V and W respectively. Passing true
		    // makes the paired axis's combo and vector update as well.
		    setAxisPrecedence(RvCartesianSystem.AxisIndex.U, (AxisPrecedence) m_vPrecedents[0].getSelectedItem(), true);
		}
	    });
	m_vPrecedents[1].addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    setAxisPrecedence(RvCartesianSystem.AxisIndex.V, (AxisPrecedence) m_vPrecedents[1].getSelectedItem(), true);
		}
	    });
	m_vPrecedents[2].addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    setAxisPrecedence(RvCartesianSystem.AxisIndex.W, (AxisPrecedence) m_vPrecedents[2].getSelectedItem(), true);
		}
	    });
    }
    
    /**
     * Returns the actual {@link JPanel} part of the editor 
     */
    @Override
    public JPanel getComponent()
    {
	return (JPanel) super.getComponent();
    }
    
    /**
     * Update the display of the current component Vector values.
     * 
     * @param arg Type of event that occurred, with it's parameters
     */
    @Override
    protected void updateComponent(PropertyEvent arg)
    {
	super.updateComponent(arg);
	acceptFromProvider(getTypedValueFromProvider());
    }
    
    /**
     * Converts provided value to real space coordinates.
     * 
     * @param fromProvider Provided value
     * @return Converted equivalent of provided value, in real coordinates
     */
    @Override
    Mat3f providerToGUI(Mat3f fromProvider)
    {
	// A null or non-Mat3f provider value ends up here. It is logged and null is returned, and
	// callers that dereference the result, such as getValue, will then fail.
	if( fromProvider == null )
	{
	    logger.error(getClass() + "." + getProperty() + " is not a valid matrix: " + fromProvider);
	    return null;
	}
	Mat3f matFromGUI;
	switch ( getType() )
	{
	case MATRIX3:
	    // The same motorToRealMajor call is used in both directions, in GUIToProvider too, so the
	    // conversion is treated as its own inverse.
	    matFromGUI = RvTransformations.motorToRealMajor(fromProvider, true);
	    break;
	default:
	    logger.error("Can't handle this yet.");
	    matFromGUI = fromProvider;
	    break;
	}
	return matFromGUI;
    }

    /**
     * Converts edited value to provider value.
     * 
     * @param matFromGUI Edited value
     * @return Converted equivalent of edited value, for the provider
     */
    @Override
    Mat3f GUIToProvider(Mat3f matFromGUI)
    {
	switch ( getType() )
	{
	case MATRIX3:
	    return RvTransformations.motorToRealMajor(matFromGUI, true);
	default:
	    logger.error("Can't handle this yet.");
	    return matFromGUI;
	}
    }

    /**
     * Gets the value the provider for the edited property has set. The returned value will be directly a
     * {@link Mat3f}.
     * 
     * @return Current value of edited property in the parent provider
     */
    @Override
    protected Mat3f getTypedValueFromProvider()
    {
	Object fromProvider = getValueDirectFromProvider();
	if( fromProvider instanceof Mat3f )
	    return (Mat3f) fromProvider;
	return null;
    }

    /**
     * Updates all GUI components, asking them to update themselves with following value.
     * <br>This method never has to update the value directly in the provider. If dependencies have to be
     * updated as well, then do it in {@link #updateComponent(PropertyEvent)}.
     * 
     * @param matFromProvider	Value provided by document
     */
    @Override
    public void informGUI(Mat3f matFromProvider)
    {
	for( int i = 0; i < 3; i++ )
	{
	    // Each column of the matrix is one axis: column 0 is X/U, column 1 is Y/V, column 2 is
	    // Z/W.
	    Vector3d v = RvMatrixTransformation.getColumn(i, matFromProvider);
	    m_vVectors[i].informGUI(m_vVectors[i].providerToGUI(v));
	}
    }

    /**
     * Extracts the current components values and copies them into a new 3x3 matrix.
     * 
     * @return	Current matrix value of component
     */
    @Override
    public Mat3f getValueFromGUI()
    {
	Mat3f mat = new Mat3f();
	for( int i = 0; i < 3; i++ )
	{
	    // The matrix is rebuilt column by column from the vector editors' real coordinates, so it
	    // is in GUI (real-major) space rather than provider space.
	    mat.setColumn(i, new Vector3f(m_vVectors[i].getComponent().getRealPointCoordinates()));
	}
	
	return mat;
    }

    /**
     * Creates the tool used for coordinates manipulation, should there be
     * a tuple property in this editor.
     */
    public void createTool()
    {
	// Guards against creating the tool a second time, which keeps the instance that the vector
	// editors already hold.
	if(m_axisManipulator != null)
	    return;

	RvCartesianSystem.AxisIndex index = RvCartesianSystem.AxisIndex.U;

	m_axisManipulator = new ToolAxes(index);
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        return Stream.concat(Stream.of(RvDEItem.ItemProperty.values()),
                             Stream.of(RvTrihedronItem.TrihedronProperty.values()));
    }

    @Override
    public Object getValue(IProperty prop)
    {
	Mat3f mat = getTypedValueFromProvider();
	Mat3f matReal = providerToGUI(mat);
	Vector3f vec  = new Vector3f();

	RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
	if (propItem != null)
	{
		    switch (propItem)
	    {
		    case AXISX:	
			matReal.getColumn(0,vec);
		return vec;
		    case AXISY:	
		matReal.getColumn(1,vec);
		return vec;
		    case AXISZ:	
		matReal.getColumn(2,vec);
		return vec;
		    case AXISX_PRECEDENCE:
		return getAxisPrecedence(RvCartesianSystem.AxisIndex.U);
		    case AXISY_PRECEDENCE:
		return getAxisPrecedence(RvCartesianSystem.AxisIndex.V);
		    case AXISZ_PRECEDENCE:
		return getAxisPrecedence(RvCartesianSystem.AxisIndex.W);
		    default:
		break;
	    }
	}

	RvTrihedronItem.TrihedronProperty propTri = prop.as(RvTrihedronItem.TrihedronProperty.class);
	if (propTri != null)
	{
		    switch (propTri)
	    {
		    case CS_AXISX:	
			matReal.getColumn(0,vec);
		return vec;
		    case CS_AXISY:	
		matReal.getColumn(1,vec);
		return vec;
		    case CS_AXISZ:	
		matReal.getColumn(2,vec);
		return vec;

		    default:
		break;
	    }
	}

	logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
	// For properties that are not handled, the zero vector is returned after the error is logged.
	return vec;
    }

    @Override
    public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld)
    {
        RvDEItem.ItemProperty propPoint = prop.as(RvDEItem.ItemProperty.class);
	if (propPoint != null)
	{
	    Mat3f matFromItem = (Mat3f) getValueDirectFromProvider();
	    switch (propPoint)
            {
	    case AXISX:
	    case AXISY:
	    case AXISZ:
	    {
		if (newValue instanceof Tuple3d)
		{
		    RvCartesianSystem.AxisIndex eAxis = (prop==RvDEItem.ItemProperty.AXISX) ? RvCartesianSystem.AxisIndex.U : ((prop == RvDEItem.ItemProperty.AXISY) ? RvCartesianSystem.AxisIndex.V : RvCartesianSystem.AxisIndex.W);
		    setAxis(eAxis, newValue, propPoint, matFromItem);
		}
		else
		    logger.warn(MessageFormat.format("axes wants a Tuple3d, was given {0}", prop.getClass().getSimpleName()));
	    } break;
	    case AXISX_PRECEDENCE:
	    {
		setAxisPrecedence(RvCartesianSystem.AxisIndex.U, (AxisPrecedence) newValue, bInformWorld);
	    } break;
	    case AXISY_PRECEDENCE:
	    {
		setAxisPrecedence(RvCartesianSystem.AxisIndex.V, (AxisPrecedence) newValue, bInformWorld);
	    } break;
	    case AXISZ_PRECEDENCE:
	    {
		setAxisPrecedence(RvCartesianSystem.AxisIndex.W, (AxisPrecedence) newValue, bInformWorld);
	    } break;
        // A ROTATION change only refreshes the three vector editors from the item's matrix and
        // writes nothing back.
        case ROTATION:
        {
            // The columns are taken from the converted matrix, as getValue and setAxis give them
            // to the vector editors.
            Mat3f matMajor = providerToGUI(matFromItem);
            for( int i=0; i<3; i++ )
            	m_vVectors[i].acceptFromProvider(RvMatrixTransformation.getColumn(i, matMajor));
        } break;
	    default:
	    {
	        logger.warn(MessageFormat.format("unknown axes property : {0}", prop));
		return false;
	    }
            }
	    return true;
	}
        RvTrihedronItem.TrihedronProperty propTri = prop.as(RvTrihedronItem.TrihedronProperty.class);
	if (propTri != null)
	{
	    Mat3f matFromItem = (Mat3f) getValueDirectFromProvider();
	    switch (propTri)
        {
	    case CS_AXISX:
	    case CS_AXISY:
	    case CS_AXISZ:
	    {
		if (newValue instanceof Tuple3d)
		{
		    RvCartesianSystem.AxisIndex eAxis = (prop==RvTrihedronItem.TrihedronProperty.CS_AXISX) ? RvCartesianSystem.AxisIndex.U : ((prop == RvTrihedronItem.TrihedronProperty.CS_AXISY) ? RvCartesianSystem.AxisIndex.V : RvCartesianSystem.AxisIndex.W);
		    setAxis(eAxis, newValue, propPoint, matFromItem);
		}
		else
		{
		    logger.warn(MessageFormat.format("axes wants a Tuple3d, was given {0}", prop.getClass().getSimpleName()));
		    return false;
		}
	    } break;

	    // Other trihedron properties are ignored, yet still report success.
	    default:
	    break;
	    }
	    return true;
	}
	logger.error("Unhandled "+this.getClass().getSimpleName()+".setValue("+prop+")");
	return false;
    }
    
    private void setAxis(RvCartesianSystem.AxisIndex iAxis, Object newValue, IProperty propPoint, Mat3f matFromItem)
    {
    	// The 3x3 matrix is carried through a 4x4 because RvCartesianSystem.setAxis works on a
    	// Mat4f. The rotation is copied back into matMajor afterwards.
    	Mat4f mat4 = new Mat4f();
    	// The matrix is converted to real-major form before editing, and informProvider then
    	// receives that real-major result.
    	Mat3f matMajor = providerToGUI(matFromItem);
    	RvMatrixTransformation.copyRotation(mat4, matMajor);
    	Vector3f vNew = new Vector3f((Tuple3d) newValue);
    	// The new vector is applied to a 4x4 rotation using the current precedences, so the other
    	// axes may change to keep the frame consistent. That is why all three columns are read
    	// back afterwards.
    	RvCartesianSystem.setAxis(vNew, iAxis, s_vAxesPrecedence.getPrecedences(), mat4);
    	RvMatrixTransformation.copyRotation(matMajor, mat4);
    	informProvider(matMajor);
    	// This comparison is always against the RvDEItem constants, so for trihedron properties
    	// the column being edited is also refreshed from the result.
    	if (propPoint!=RvDEItem.ItemProperty.AXISX)
    	    m_vVectors[0].acceptFromProvider(RvMatrixTransformation.getColumn(0, matMajor));
    	if (propPoint!=RvDEItem.ItemProperty.AXISY)
    	    m_vVectors[1].acceptFromProvider(RvMatrixTransformation.getColumn(1, matMajor));
    	if (propPoint!=RvDEItem.ItemProperty.AXISZ)
    	    m_vVectors[2].acceptFromProvider(RvMatrixTransformation.getColumn(2, matMajor));
    }
    

    @Override
    public EditableState isPropertyEditable(IProperty prop, Object context)
    {
	// When the property does not belong to an axis, this is null and only the provider's state
	// applies.
	RvCartesianSystem.AxisIndex eAxis = RvUtilGeom.whichAxis(prop);
	EditableState editProv = getProvider().isPropertyEditable(prop, context);
	if (editProv!=EditableState.ENABLED)
	    return editProv;
	if (eAxis!=null)
	{
	    // An axis whose precedence is TERTIARY cannot be edited, since it is derived from the two
	    // axes ranked above it. Any state other than ENABLED from the provider takes priority over
	    // this rule.
	    return ( getAxisPrecedence(eAxis) == RvCartesianSystem.AxisPrecedence.TERTIARY) ? EditableState.DISABLED : EditableState.ENABLED;
	}
	return EditableState.ENABLED;
    }
    
    public RvCartesianSystem.AxisPrecedence getAxisPrecedence(RvCartesianSystem.AxisIndex iAxis)
    {
        return s_vAxesPrecedence.getPrecedence(iAxis);
    }
    
    private void setAxisPrecedence(RvCartesianSystem.AxisIndex iAxis, RvCartesianSystem.AxisPrecedence newValue, boolean bInformWorld)
    {
        // The manager returns the index of the axis that held the new precedence before, which is
        // then used as an index into the per-axis combo and vector arrays.
        int iOld = s_vAxesPrecedence.setAxisPrecedence(iAxis, newValue);
        // With bInformWorld false, only the shared precedence state changes and the combos and
        // vectors are left as they are.
        if (!bInformWorld)
            return;
        // Both changed axes have their combo boxes resynchronised: the one that gave up its
        // precedence shows whatever it now holds, and the edited axis shows the new value. The
        // selection is set by ordinal, so the combo items must stay in AxisPrecedence.values()
        // order.
        m_vPrecedents[iOld].setSelectedIndex(s_vAxesPrecedence.getPrecedence(iOld).ordinal());
        m_vPrecedents[iAxis.ordinal()].setSelectedIndex(newValue.ordinal());
        // Passing null asks each vector editor to refresh itself, for example so that an axis
        // which has become TERTIARY picks up its new editable state.
        m_vVectors[iOld].updateComponent(null);
        m_vVectors[iAxis.ordinal()].updateComponent(null);        
    }
}
