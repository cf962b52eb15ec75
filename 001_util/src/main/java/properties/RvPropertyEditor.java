package properties;

import app.appstate.RvSelectionManager;

import event.RvContextMenuEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import rv3D.NotNull;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;

/**
 * Abstract class that can help feed any JComponent with a given parameter
 * from an {@link IRvPropertyProvider}.<br>
 * How this {@link JComponent} is created is left for implementing classes;
 * listeners to the provider are added once the component gets an ancestor.
 */
public abstract class RvPropertyEditor<T> implements Consumer<T>, Supplier<T>
{
	/**
	 * Guards re-entry between the provider-to-GUI and GUI-to-provider paths, so a change in one
	 * direction is not sent back the other way.
	 */
	private AtomicBoolean	m_bBusy = new AtomicBoolean(false);
	private JComponent		m_component;
	protected JComponent	m_cmpReadOnly;
	
	public static final String ICON_CONTEXTMENU_COPY = "icons/dialogues/copy.png";
	public static final String ICON_CONTEXTMENU_PASTE = "icons/dialogues/paste.png";
	
	protected boolean	isBusy() { return m_bBusy.get(); }
	protected void		setBusy(boolean b) { m_bBusy.set(b); }

	
	@NotNull protected final AbstractFieldDescriptor	m_descriptor;
	public final IRvPropertyProvider		getProvider() { return m_descriptor.getProvider(); }
	protected AbstractFieldDescriptor		getDescriptor() { return m_descriptor; }
	
	/**
	 * This is the parent class for all PropertyEditors, those classes
	 * that can automatically create JComponents to setup various types of
	 * properties.
	 * @param desc the descriptor of the edited property, must not be null.
	 */
	protected RvPropertyEditor(@NotNull AbstractFieldDescriptor desc)
	{
		// Checked explicitly because m_descriptor is final and every accessor uses it without a
		// null check.
		if (desc == null)
			throw new IllegalArgumentException("Cannot create a editor with null descriptor.");
		m_descriptor = desc;
	}
	/**
	 * Updates the tooltip text and the enabled state of the component,
	 * according to the descriptor.
	 * @Deprecated this method is a big hack, and shouldn't exist
	 */
	@Deprecated
	protected void	updateComponent(PropertyEvent arg)
	{
		String	tt = getTranslatedTooltip();
		getComponent().setToolTipText(RvUtil.isNullOrEmpty(tt) ? null : tt);
		boolean	editable = getEditable() == IProperty.EditableState.ENABLED;
		getComponent().setEnabled(editable);
	}
	public JComponent	getComponent()
	{
		// The component is created lazily and only once; provider observers are added later by the
		// ancestor listener, not here.
		if (m_component == null)
		{
			m_component = createComponent();	// no listeners added here
			Listener l = new Listener();
			m_component.addAncestorListener(l);
			m_component.addComponentListener(l);
			// Runs once at creation so the tooltip and enabled state are set before the component
			// is shown.
			updateComponent(null);
		}
		return m_component;
	}
	/**
	 * Implementation should return a JComponent that will be added to a
	 * property panel.
	 */
	protected abstract JComponent	createComponent();
	/** Defines the constraints for MigLayout: "span nnn" by default */
	String	computeMigConstraints(int numColumns)
	{
		return "span "+numColumns;
	}
	protected RvConstraints			defaultConstraints()
	{
		return new RvConstraints.Mig();
	}

	protected final TypeField	getType() { return m_descriptor.getType(); }
	protected final IProperty	getProperty() { return m_descriptor.getProperty(); }
	@NotNull protected RvTranslation	getTitle()
	{
		RvTranslation caption = getDescriptor().getCaption();
		// Falls back to the raw property name when there is no caption.
		if (RvUtil.isNullOrEmpty(caption, true))
		{
			return new RvNonTranslation(getProperty().name());
		}
		return caption;
	}

	protected String	getTranslatedTooltip()
	{
		RvTranslation tt = getDescriptor().getTooltipKey();
		
		// Order of fallbacks: tooltip key, then custom property tooltip key, then the property's
		// current value as text, then the custom key, and finally the property name.
		if (RvUtil.isNullOrEmpty(tt, true))
		{
			
			String tooltip = "";
			
			IProperty p = getProperty();
			if (!(p instanceof RvCustomProperty))
			{
				tooltip = "";
			}
			else
			{
				RvCustomProperty cp = (RvCustomProperty)p;
				tooltip = cp.getTooltip().getKey();
				if (RvUtil.isNullOrEmpty(tooltip))
				{
					Object value = m_descriptor.getProvider().getValue(cp);
					
					if(value != null && !value.toString().isEmpty()){
						tooltip = m_descriptor.getProvider().getValue(cp).toString();
					}else{
						// When the custom property's value is null or empty, its key is returned
						// as is, skipping the property-name fallback below.
						return cp.getKey().toString();
					}
					 
				}
			}
			
			return (RvUtil.isNullOrEmpty(tooltip) ? getProperty().name() : tooltip);

		}
		return tt.toString();
	}


	

	// communication from provider to GUI
	/**
	 * Generic method that should be implemented to apply a value to the
	 * GUI from a real value.
	 * @param valueRealFromProvider
	 */
	protected abstract void		informGUI(T valueRealFromProvider);
	/** Delegates to {@link #acceptFromProvider}. */
	@Override
	public final void	accept(T valueRealFromProvider)
	{
		acceptFromProvider(valueRealFromProvider);
	}
	/**
	 * Converts the value with {@link #providerToGUI} and passes it to
	 * {@link #informGUI}, unless the editor is busy.
	 * @param valueFromProvider
	 */
	final public synchronized void	acceptFromProvider(T valueFromProvider)
	{
		// Drops the call while the editor is busy, so a value sent to the provider is not written
		// back into the GUI that sent it.
		if (isBusy())
			return;
		try
		{
			setBusy(true);
			// The busy flag is set around informGUI, so GUI listeners fired by this update are
			// ignored by informProvider.
			informGUI(providerToGUI(valueFromProvider));
		} finally{
			setBusy(false);
		}
	}
	
	
	// communication from GUI to provider
	@Override public final T	get() { return getTypedValueFromProvider(); }
	/**
	 * Should get the {@link #getType()} value from the provider
	 * of the property this editor handles.
	 * Normally, the provider would contain the property with the expected
	 * type value.<br>
	 * However, some conversion might be mandatory, and an exception occure:
	 * a CategoryProperty for instance, might reference an int, while in fact
	 * the expected value here is the category string or Enum value.<br>
	 * In this case, implementing methods should make the necessary conversion.
	 */
	abstract protected T	getTypedValueFromProvider();
	public abstract T		getValueFromGUI();
	
	protected final Object	getValueDirectFromProvider() { return getProvider().getValue(getProperty()); }
	
	/** Converts the signal value to the GUI value. Does nothing. */
	T		providerToGUI(T fromProvider) { return fromProvider; }
	/** Converts the GUI value to the signal value. Does nothing. */
	Object	GUIToProvider(T fromGUI) { return fromGUI; }
	
	/** asks the GUI for its parameters and feeds the parent with them. */
	protected final void	informProvider() { informProvider(getValueFromGUI()); }
	/** pass the value to the parent */
	protected final synchronized void		informProvider(T valueFromGUI)
	{
		// Same guard as acceptFromProvider; together they break the GUI-provider feedback loop.
		if (isBusy())
			return;
		try
		{
			setBusy(true);
			if (getType().accepts(valueFromGUI))
			{
				IProperty property = getProperty();
				IRvPropertyProvider provider = getProvider();
				// The provider is written only when the value actually changed. The check compares
				// the raw GUI value with the stored value, before GUIToProvider converts it.
				if (!RvUtil.equalityCheck(provider.getValue(property), valueFromGUI))
				{
					Object valForProvider = GUIToProvider(valueFromGUI);
					provider.setValue(getProperty(), valForProvider, true);
				}
			}
			else if (getType() != TypeField.HYPERPATH)
				Rvlog.logger.error("Provider property "+m_descriptor.getProperty()
					+" cannot be set to type "+ getType()+" with value: "+valueFromGUI);
		} catch(Exception | Error e) {
			// for safety purpose, let's catch all errors and exceptions.
			Rvlog.logger.error(Rvlog.exceptionToString(e,
					"Unexpected error setting provider property "+m_descriptor.getProperty()+" : "));
		} finally
		{
			setBusy(false);
		}
	}
	
	protected IProperty.EditableState getEditable()
	{
		return m_descriptor.getEditable(); // just pass it to the property descriptor
	}
	
	/**
	 * Kept in a field so the same observer instance can be removed in ancestorRemoved.
	 */
	private final Observer	m_obsCS = (o,arg) -> updateComponent(null);
	
	final static class PM_MouseEvent extends MouseEvent
	{
		private final Stack<RvPropertyEditor<?>>	m_stack = new Stack<>();
		public PM_MouseEvent(MouseEvent from)
		{
			super((Component) from.getSource(), 
				from.getID(), from.getWhen(), from.getModifiers(), 
				from.getX(), from.getY(),
				from.getClickCount(), from.isPopupTrigger());
		}
		public List<RvPropertyEditor<?>> getStack() { return new ArrayList<>(m_stack); }
	}
	
	protected void	listenToMouseEventsFrom(Component child)
	{
		// Removed first so that calling this twice on the same child does not register the
		// listener twice.
		child.removeMouseListener(ml);
		child.addMouseListener(ml);
	}

	protected final MouseListener	ml = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent e)
		{
			// some platforms report the popup trigger on press rather than release
			mouseReleased(e);
		}
		/**
		 * For PopupMenus, the event chain is the following one:
		 * - the source event listener {@link #listenToMouseEventsFrom} catches the event
		 * - this method adds the current editor in the {@link PM_MouseEvent} stack object and
		 * dispatches the event again to its parent {@link Component}.
		 * - the editor that received the original event shows the popup
		 * built from all editors of the stack.
		 */
		@Override
		public void mouseReleased(MouseEvent e)
		{
			if (!e.isPopupTrigger())
				return; // normal handling of click events
			boolean bSource;
			if (!(e instanceof PM_MouseEvent))
			{	// first editor: be the source
				// Only the first editor consumes the event; parents then receive the wrapping
				// PM_MouseEvent carrying the editor stack.
				e.consume(); // this disables event propagation
				e = new PM_MouseEvent(e);
				bSource = true;
			} else
				bSource = false;
			PM_MouseEvent pme = (PM_MouseEvent) e;
			pme.m_stack.add(RvPropertyEditor.this);
			Container	parent = getComponent().getParent();
			// Dispatched synchronously, so every enclosing editor has pushed itself onto the stack
			// before the source shows the popup.
			parent.dispatchEvent(pme);	// dispatch, and let the parent handle it
			
			if (bSource)	// at this level, the m_stack job is done
				showPopup(pme);
		}	
	};
	
	private final class Listener extends ComponentAdapter implements
			AncestorListener, Observer
	{
		// =========== AncestorListener
		@Override public void ancestorAdded(AncestorEvent e)
		{
			updateComponent(null);
			// Observers are added each time the component gets an ancestor and removed in
			// ancestorRemoved, so they stay registered only while the component is in a window
			// hierarchy.
			getProvider().observeProperty(getProperty(), this);
			getProvider().observeProperty(IRvPropertyProvider.IS_EDITABLE, this);
			// we need to listen to the CoordinateSystem
			RvSelectionManager.getCurrent().addCoordinatSystemObserver(m_obsCS);
			// and any mouse event to pop up the context menu
			getComponent().addMouseListener(ml);
		}
		@Override public void	ancestorMoved(AncestorEvent e)
		{
		}
		@Override public void	ancestorRemoved(AncestorEvent e)
		{
			getProvider().stopObservingParameter(getProperty(), this);
			getProvider().stopObservingParameter(IRvPropertyProvider.IS_EDITABLE, this);
			RvSelectionManager.getCurrent().deleteCoordinatSystemObserver(m_obsCS);
			getComponent().removeMouseListener(ml);
		}

		// =========== Observer
		/** The observer pattern enables listening to the provider changed parameters
		 * and feed the GUI accordingly. */
		@Override public void	update(Observable o, Object arg) {
			updateComponent((PropertyEvent) arg);			}
	}

	protected final boolean showPopup(PM_MouseEvent pme)
	{
Rvlog.logger.debug("showPopup");
		List<RvPropertyEditor<?>> 	listEditors = pme.getStack();
		List<IRvMenuItem>			listMenu = new ArrayList<>();
		
		for (RvPropertyEditor<?> ed : listEditors)
		{
			List<IRvMenuItem> listEd = ed.getPopupItems();
			// Editors returning null add no items; if no editor adds anything, no popup is shown.
			if (listEd != null)
				listMenu.addAll(listEd);
		}
		if (listMenu.isEmpty())
			return false;
		RvContextMenuEvent	menuEvent = new RvContextMenuEvent(
						IRvMenuProvider.fromList(listMenu),
						pme );
		menuEvent.showPopupMenu();
		return true;
	}
	
	public List<IRvMenuItem>	getPopupItems()
	{
		return new ArrayList<>(0);
	}
	protected void	fillClipBoard(int iVerbosity)
	{
		Object val = getProvider().getValue(getProperty());
		// %s turns a null value into the text "null" rather than throwing.
		StringSelection sOutput = new StringSelection(String.format("%s", val));
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		clipboard.setContents(sOutput, null);
	}
	protected boolean pasteFromClipboard()
	{
		String s = (String)RvUtilClipboard.getClipboardContents(DataFlavor.stringFlavor);
		
		// The clipboard text is passed to the provider unparsed, and the provider's result decides
		// success.
		boolean bSuccess = getProvider().setValue(getProperty(), s, true);
		if (!bSuccess)
			Rvlog.logger.error("Could not paste clipboard contents into PropertyEditor.");
		return bSuccess;
	}
}
