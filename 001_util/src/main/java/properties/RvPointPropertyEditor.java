/*
 * Edits a two- or three-component tuple property through an RvPointPanel and converts between the
 * coordinates stored by the provider and those shown in the panel. Provider values reach the panel
 * through the base acceptFromProvider, which calls providerToGUI and then informGUI. Panel edits
 * arrive in onEditionHappened; direction types are normalized there, and the value then goes to
 * the provider through informProvider and GUIToProvider. The busy flag kept by the base class
 * stops an update in one direction from being sent back the other way. The context menu always
 * offers copy, and offers paste only when the editor is enabled and the clipboard holds a tuple or
 * text.
 */
package properties;

import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Observable;

import javax.swing.JComponent;

import rv3D.Nullable;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vector3;

import util.RvTranslation;
import util.components.RvPointPanel;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.popup.Separator;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

public class RvPointPropertyEditor extends RvPropertyEditor<Tuple3>
{
	/**
	 * Types this editor can be built for; the constructor rejects any type not listed here.
	 */
	protected static final List<TypeField>	ACCEPTED_TYPES = RvUtil.listOf
		(TypeField.ANGLE, TypeField.POSITION3, TypeField.ANGLE3, TypeField.DIRECTION3,
		 TypeField.POSITION3_INVARIANT, TypeField.DISPLACEMENT3_INVARIANT,
		 TypeField.ANGLE3_INVARIANT, TypeField.DIRECTION3_INVARIANT, 
		 TypeField.DISPLACEMENT3_LITERAL, TypeField.DISPLACEMENT3,
		 TypeField.DISPLACEMENT2_LITERAL, 
		 TypeField.TUPLE2_LITERAL, TypeField.TUPLE2_INT);
	/**
	 * Types for which allowsPicking reports true; each one is also in ACCEPTED_TYPES.
	 */
	protected static final List<TypeField>	ACCEPTED_TYPES_PICKING =
		RvUtil.listOf(TypeField.POSITION3, 
					  TypeField.TUPLE2_LITERAL, TypeField.TUPLE2_INT );
	
	/**
	 * Assigned in createComponent. updateComponent reads it directly, which works because the base
	 * getComponent creates the panel before its first updateComponent call.
	 */
	RvPointPanel	m_panelMain;

	protected RvPointPropertyEditor(AbstractFieldDescriptor desc)
	{
		super(desc);
		// This check runs after the base constructor, which has already rejected a null
		// descriptor.
		if (!acceptsType(desc.getType()))
			throw new IllegalArgumentException("Point editors can only edit "
						+ "couples (2) or tuples (3) of values.");
	}
	
	protected static boolean	acceptsType(@Nullable TypeField type)
	{
		return ACCEPTED_TYPES.contains(type);
	}
	
	public static boolean	allowsPicking(@Nullable TypeField type)
	{
		return ACCEPTED_TYPES_PICKING.contains(type);
	}
	

	@Override
	protected JComponent	createComponent()
	{
		m_panelMain = new RvPointPanel(getTitle(), true, m_descriptor.getType(), getEditable(), null);

		// When the center of a site structure is edited, the levitate mode of
		// the current edit context is switched on while a new point is being set.
		if (m_descriptor.m_provider instanceof RvSiteStructurePov
				&& m_descriptor.m_property == RvDEItem.ItemProperty.CENTER)
		{
			m_panelMain.runAtStart(()	// right before setting new point
						-> RvEditContextManager.getCurrent().setLevitateMode(true));
			m_panelMain.runAtEnd(() // right after setting new point
						-> RvEditContextManager.getCurrent().setLevitateMode(false));
		}
		m_panelMain.setRealPointCoordinates(get());
		m_panelMain.addListener(this::onEditionHappened);
		// Commit notifications from the panel are forwarded as a COMMIT value of true set on the
		// provider.
		m_panelMain.observeProperty(IRvPropertyProvider.COMMIT, this::onCommitPoint);
		return m_panelMain;
	}
	private void	onCommitPoint(Observable o, Object arg)
	{
		getProvider().setValue(IRvPropertyProvider.COMMIT, true, true);
	}

	@Override
	public RvPointPanel	getComponent() { return (RvPointPanel) super.getComponent(); }


	protected void onEditionHappened(Tuple3 ptRealFromGUI)
	{
		// The editor is busy while the base class pushes a provider value into the panel, so a
		// panel change caused by that push is not written back to the provider.
		if (isBusy())
			return;
		switch (getType())
		{
			case DIRECTION3:
			case DIRECTION3_INVARIANT:
				// Only Vector3 instances are normalized, in place, so the object from the panel
				// changes; for example, (3,4,0) becomes (0.6,0.8,0).
				if (ptRealFromGUI instanceof Vector3)
					((Vector3) ptRealFromGUI).normalize();
				break;
			default:
		}
		informProvider(ptRealFromGUI);
	}
	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		// The editable state is read again from the provider on each update. The value is then
		// refreshed through acceptFromProvider, which converts it with providerToGUI and does
		// nothing while busy.
		m_panelMain.setEditable(getProvider().isPropertyEditable(getProperty(), this));
		m_panelMain.refreshEditable();
		acceptFromProvider(getTypedValueFromProvider());
	}
	/**
	 * From {@link #getValueDirectFromProvider} to a {@link Tuple3},
	 * using {@link RvUtil#getTuple3d}.
	 */
	@Override protected Tuple3		getTypedValueFromProvider()
		{ return (Tuple3) RvUtil.getTuple3d(getValueDirectFromProvider()); }
	@Override public void	informGUI(Tuple3 ptRealFromProvider)
	{
		getComponent().setRealPointCoordinates(ptRealFromProvider);	
	}
	/** Just apply RvTransformations.providerToGUI() */
	@Override protected Tuple3	providerToGUI(Tuple3 ptDataMotor)
	{
		return RvTransformations.providerToGUI(
				getProperty(), ptDataMotor, RvProjectManager.getRelatedProject(getProvider()), null);
	}
	/** Hand-picked tuples are copied as they are, others go through RvTransformations.realToMotor() */
	@Override protected Tuple3	GUIToProvider(Tuple3 ptReal)
	{
		// Hand-picked tuples keep their Tuple3dHandpicked type and skip realToMotor; a new object
		// is built, so the provider does not receive the panel's own instance.
		if (ptReal instanceof RvPointPanel.Tuple3dHandpicked)
			return new RvPointPanel.Tuple3dHandpicked(ptReal.toPoint3d());
		Tuple3 motorCoords = RvTransformations.realToMotor(ptReal, 
					RvProjectManager.getRelatedProject(getProvider()), getType());
		return motorCoords;
	}

	@Override
	public Points.Point3d	getValueFromGUI()
	{
		return getComponent().getRealPointCoordinates();
	}
	
	@Override
	public List<IRvMenuItem>	getPopupItems()
	{
		List<IRvMenuItem>	ret = super.getPopupItems();
		RvTranslation tr = new RvTranslation("PM_Properties.ttc.copyVector", getDescriptor().getProperty().getTranslation());
		RvMenuItem	menuItem = new RvMenuItem(tr, true, ICON_CONTEXTMENU_COPY, 
									() -> fillClipBoard(0));
		ret.add(menuItem);
		// Paste is offered only when the editor is enabled and the clipboard has either the tuple
		// flavor or plain text, whereas copy was added unconditionally.
		if (getEditable() == IProperty.EditableState.ENABLED
			&& (RvUtilClipboard.isFlavorAvailable(RvUtilClipboard.FLAVOR_TUPLE3)
				|| RvUtilClipboard.isFlavorAvailable(DataFlavor.stringFlavor)))
		{
			ret.add(new Separator());
			tr = new RvTranslation("PM_Properties.ttc.pasteVector", getDescriptor().getProperty().getTranslation());
			menuItem = new RvMenuItem(tr, true, ICON_CONTEXTMENU_PASTE,
									 	this::pasteFromClipboard);
			ret.add(menuItem);
		}
		return ret;
	}
	
	@Override protected void fillClipBoard(int iVerbosity)
	{
		Object val = getValueFromGUI();
		Tuple3 pt;
		// A null result from the panel fails this test and falls back to a fresh Point3d.
		if (val instanceof Tuple3)
			pt = (Tuple3) val;
		else
			pt = new Points.Point3d(); // abnormal situation.
		RvUtilClipboard.setClipboardContents(pt);
	}
	
	@Override
	protected boolean	pasteFromClipboard()
	{
		// The tuple flavor is tried first; only if it yields null is the clipboard text parsed
		// with toTuple3.
		Tuple3 tuple = (Tuple3)RvUtilClipboard.getClipboardContents(RvUtilClipboard.FLAVOR_TUPLE3);
		if (tuple == null)
			tuple = RvUtilFrom.toTuple3( (String)
					RvUtilClipboard.getClipboardContents(DataFlavor.stringFlavor));
		if (tuple == null)
		{
			Rvlog.logger.error("Could not paste clipboard contents into PointPropertyEditor.");
			return false;
		}
		// Only the panel is set here; the provider is not called directly by this method.
		informGUI(tuple);
		return true;
	}
}
