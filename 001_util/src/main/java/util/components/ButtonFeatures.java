package util.components;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import properties.IProperty;

import rv3D.Nullable;

import util.RvTranslation;
import util.components.popup.RvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Basic (part of a) button configuration
 *
 */
public class ButtonFeatures extends TextFeatures {

	/**
	 * Default icon folder, used whenever no path is given, since setExtended skips a null path.
	 */
	public String								m_pathIcons				= "icons/properties/";

	/**
	 * 1-4 different icon states
	 */
	public List<String>							m_vIconNames;
	public Integer								m_iIcon;

	/**
	 * action command to be set on this button
	 */
	@Nullable
	public String								m_sActionCmd;

	/**
	 * initial toggle state, if this is a ToggleButton
	 */
	public Boolean								m_bToggle;

	
	
	// Additional properties not supplied in the parent class
	// ----------------------------------------------------------------
	public ButtonFeatures pathIcons(String sPathIcons) {
		this.m_pathIcons = sPathIcons;
		return this;
	}

	public ButtonFeatures iconNames(List<String> vIconNames) {
		this.m_vIconNames = vIconNames;
		return this;
	}
	public ButtonFeatures iconSize(Integer iIcon) {
		this.m_iIcon = iIcon;
		return this;
	}
	public ButtonFeatures icon(String sIcon) {
		this.m_vIconNames = new ArrayList<>();
		this.m_vIconNames.add(sIcon);
		return this;
	}
	public ButtonFeatures actionCommand(String sActionCmd) {
		this.m_sActionCmd = sActionCmd;
		return this;
	}
	public ButtonFeatures toggleState(Boolean bToggle) {
		this.m_bToggle = bToggle;
		return this;
	}
	
	
	// Constructors
	// -----------------------------------------------
	
	
	
	public ButtonFeatures() {
	}
		
	public ButtonFeatures(
			RvTranslation trCaption,
			RvTranslation trTooltip,
			String pathIcons,
			String sIconName,
			Integer iIcon,
			IProperty.EditableState editable,
			Boolean bBorder,
			Class<?> clsComponent,
			Cursor cursor,
			String sActionCmd,
			Action action) 
	{
		setBasic(trCaption, trTooltip, sIconName, iIcon, editable, bBorder, clsComponent);
		setExtended(pathIcons, cursor, sActionCmd,action);
	}
	
	public ButtonFeatures(
			RvTranslation trCaption,
			RvTranslation trTooltip,
			String sIconName,
			Integer iIcon,
			IProperty.EditableState editable,
			Boolean bBorder,
			Class<?> clsComponent) 
	{
		setBasic(trCaption, trTooltip, sIconName, iIcon, editable, bBorder, clsComponent);
	}

	/**
	 *	Basic Features with automatic setting of default values for all non-supplied options
	 */
	public ButtonFeatures(
			RvTranslation trCaption,
			RvTranslation trTooltip,
			String sIconName,
			Integer iIcon,
			IProperty.EditableState editable,
			Boolean bBorder,
			Class<?> clsComponent,
			Cursor cursor,
			@Nullable String sActionCmd, 
			@Nullable Action action)
	{
		setBasic(trCaption, trTooltip, sIconName, iIcon, editable, bBorder, clsComponent);
		setExtended(null, cursor, sActionCmd,action);
	}
	
	/**
	 * Basic Features with automatic setting of default values for all non-supplied options
	 */
	public ButtonFeatures(
			RvTranslation trCaption,
			RvTranslation trTooltip,
			List<String> vIconNames,
			Integer iIcon,
			IProperty.EditableState editable,
			Boolean bBorder,
			Class<?> clsComponent
			) 
	{
		// The cast to String picks the single-icon constructor; with a null icon name, setBasic
		// leaves m_vIconNames as it was.
		this(trCaption, trTooltip, (String) null, iIcon, editable, bBorder, clsComponent);
		// A null list keeps whatever icon list was already set instead of clearing it.
		if(vIconNames != null) {
			m_vIconNames = vIconNames;
		}
	}
	
	
	/**
	 * Full Features with automatic setting of default values
	 * for all non-supplied options
	 */
	public ButtonFeatures(
			RvTranslation trCaption,
			RvTranslation trTooltip,
			String pathIcons,
			List<String> vIconNames,
			Integer iIcon,
			IProperty.EditableState editable,
			Boolean bBorder,
			Class<?> clsComponent,
			Cursor cursor,
			String sActionCmd,
			Action action) 
	{
		this(trCaption, trTooltip, vIconNames, iIcon, editable, bBorder, clsComponent);
		setExtended(pathIcons, cursor, sActionCmd, action);
	}	
	
	public ButtonFeatures(ButtonFeatures value) {
		// Copies every field into a new instance. The icon list is passed by reference, so both
		// objects share it, and m_bToggle is not carried over.
		this(value.m_trCaption, value.m_trTooltip, value.m_pathIcons, value.m_vIconNames, value.m_iIcon, value.m_editable, value.m_bBorder, value.m_clsComponent, value.m_cursor, value.m_sActionCmd, value.m_action);
	}
		

	
	// ----------------------------------------------

	public void setBasic(
			RvTranslation trCaption,
			RvTranslation trTooltip,
			String sIconName,
			Integer iIcon,
			IProperty.EditableState editable,
			Boolean bBorder,
			Class<?> clsComponent
			) 
	{		
		// Every argument below is applied only when it is non-null, so a null keeps the current
		// value or default.
		setBasic(trCaption, trTooltip, editable, clsComponent);
		
		if(sIconName != null) {
			m_vIconNames = new ArrayList<>();
			m_vIconNames.add(sIconName);
		}
		if(iIcon != null) {
			m_iIcon = iIcon;
		}
		if(bBorder != null) {
			m_bBorder = bBorder;
		}
	}
	
	/**
	 * Null arguments leave the current values untouched, so this call can only add or override
	 * settings.
	 */
	public void setExtended(String pathIcons, Cursor cursor, String sActionCmd, Action action) {
		if(pathIcons != null) {
			m_pathIcons = pathIcons;
		}
		if(cursor != null) {
			m_cursor = cursor;
		}
		if(sActionCmd != null) {
			m_sActionCmd = sActionCmd;
		}
		if(action != null) {
			m_action = action;
		}
	}
	// ----------------------------------------------
	
	
	
	// ------------------------------------------------------------
	// Creation of button
	// ------------------------------------------------------------
	
	public static AbstractButton createButtonPlain(Class<?> clsComponent) {
		try {
			// Needs a public no-argument constructor on an AbstractButton subclass; any other
			// class fails here or at the cast.
			return (AbstractButton) clsComponent.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
				| NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
			// On a reflection failure this returns a placeholder button rather than null, so
			// callers still get something to show.
			return new JButton("Invalid Class");
		}
	}
	
	/**
	 * Creates a button with the features set in this object
	 */
	public AbstractButton createButton() {
		AbstractButton button = createButtonPlain(m_clsComponent);
		// createButtonPlain never returns null, so this always applies the features.
		return button == null ? null : applyFeaturesTo(button);
	}

	
	public static ButtonFeatures getFeaturesFrom(AbstractButton button) {
		// Only text, tooltip, enabled state, class, cursor, command and action are read back;
		// icons and border come out as null and keep their defaults.
		RvTranslation trCaption = new RvTranslation(null, button.getText());
		RvTranslation trTooltip = new RvTranslation(null, button.getToolTipText());;
		IProperty.EditableState editable =  button.isEnabled() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;

		ButtonFeatures ftButton = new ButtonFeatures(
				trCaption, trTooltip, 
				(String) null, (Integer) null, editable, (Boolean) null, button.getClass(), 
				button.getCursor(), button.getActionCommand(), button.getAction()
		);
		return ftButton;
	}


	/**
	 * Icon and action errors are logged and skipped so that enabled state, captions and border are
	 * still applied.
	 */
	public AbstractButton applyFeaturesTo(AbstractButton button) {
		try {
			
			// action (note: either setActionCommand OR setAction can be set at most)
			// ---------------------------------------------------------------
			if(this.m_sActionCmd != null) {
				button.setActionCommand(this.m_sActionCmd);
			} else if (this.m_action != null) {
				button.setAction(this.m_action);
			}

			// icon setting
			// ---------------------------------------------------------------
			if (this.m_vIconNames != null) {
				// Icons map by position: 0 normal, 1 selected, 2 rollover, 3 rollover selected;
				// extra entries are ignored and an empty list sets none.
				if (this.m_vIconNames.size() >= 1) {
					button.setIcon(RvIconHelper.setImageIcon(this.m_pathIcons, this.m_vIconNames.get(0), m_iIcon));
				}
				if (this.m_vIconNames.size() >= 2) {
					button.setSelectedIcon(RvIconHelper.setImageIcon(this.m_pathIcons, this.m_vIconNames.get(1), m_iIcon));
				}
				if (this.m_vIconNames.size() >= 3) {
					button.setRolloverIcon(RvIconHelper.setImageIcon(this.m_pathIcons, this.m_vIconNames.get(2), m_iIcon));
				}
				if (this.m_vIconNames.size() >= 4) {
					button.setRolloverSelectedIcon(RvIconHelper.setImageIcon(this.m_pathIcons, this.m_vIconNames.get(3), m_iIcon));
				}
			}
		} catch (Exception e) {
			Rvlog.logger.error("Error in createButton : " + Rvlog.toString(e));
		}

		// enable/visible
		// ---------------------------------------------------------------
		button.setEnabled(m_editable == IProperty.EditableState.ENABLED);
		button.setVisible(m_editable != IProperty.EditableState.HIDDEN);

		// set captions
		// ---------------------------------------------------------------
		if (!RvUtil.isNullOrEmpty(this.m_trCaption)) {
			button.setText(this.m_trCaption.toString());
		}
		if (!RvUtil.isNullOrEmpty(m_trTooltip)) {
			button.setToolTipText(m_trTooltip.toString());
		}

		// no border
		// ---------------------------------------------------------------
		if(!m_bBorder) {
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setBorderPainted(false);
			button.setFocusPainted(false);
			// Opaque but with no content fill, so the button paints no face of its own behind the
			// icon.
			button.setOpaque(true);
			button.setContentAreaFilled(false);
		}
		return button;
	}
	// ----------------------------------------------
	
	/** complete the icon names (4 possible states) from the 1-4 given ones */ 
	public static List<String> createIconStates(String ... vIconNames) {
		// fill up with last known entry, if not given
		String 
			iconStd 			= vIconNames[0],
			iconSelected		= vIconNames.length >= 2 ? vIconNames[1] : iconStd,
			iconHovered			= vIconNames.length >= 3 ? vIconNames[2] : iconSelected,
			iconSelectedHovered = vIconNames.length >= 4 ? vIconNames[3] : iconHovered;
		// Arrays.asList returns a fixed-size list, so later callers must not add to or remove from
		// it.
		return Arrays.asList(iconStd, iconSelected, iconHovered, iconSelectedHovered);
	}
	
	
	/**
	 * creates a button with simple inputs, from which an ButtonFeatures construct is created automatically
	 */
	public static JButton createButton(
		RvTranslation trCaption, RvTranslation trTooltip,
		Action action
	){

		ButtonFeatures features = new ButtonFeatures(
				trCaption, trTooltip, (String) null, (List<String>) null, (Integer) null, IProperty.EditableState.ENABLED, (Boolean) null, javax.swing.JButton.class,
				(Cursor) null,(String) null, action
		);
		// The cast holds because the class is JButton and the reflection fallback is also a
		// JButton.
		return (JButton) features.createButton();
	}
	
	/**
	 * Creates a JButton from the given attributes
	 * 
	 * @param trCaption is set to the jbutton using setText
	 * @return created JButton
	 */
	public static JButton createButton(
		RvTranslation trCaption,
		String nameIconDepressed,
		String nameIconPressed,
		String nameIconDepressedHover,
		String nameIconPressedHover,
		String pathIcons,
		String sActionCmd,
		Action action,
		RvTranslation trTooltip,
		int iIconSize
	){
		ButtonFeatures features = new ButtonFeatures(
				trCaption, trTooltip, pathIcons, createIconStates(nameIconPressed, nameIconDepressed, nameIconPressedHover, nameIconDepressedHover), iIconSize, IProperty.EditableState.ENABLED, (Boolean) null, javax.swing.JButton.class,
				(Cursor) null,sActionCmd, action
		);
		return (JButton) features.createButton();
	}

	/**
	 * Creates a JButton from the given attributes
	 * 
	 * @param trCaption is set to the jbutton using setText
	 * @param vIconNames 1-4 icon states
	 * @return created JButton
	 */
	public static JButton createButton(
			RvTranslation trCaption,
			List<String> vIconNames,
			String pathIcons,
			String sActionCmd,
			Action action,
			RvTranslation trTooltip,
			int iIconSize
	) {
		ButtonFeatures features = new ButtonFeatures(
				trCaption, trTooltip, pathIcons, vIconNames,  iIconSize, IProperty.EditableState.ENABLED, null, javax.swing.JButton.class,
				null,sActionCmd, action
		);
		return (JButton) features.createButton();
	}

	
		
	/**
	 * Creates a JButton without caption, showing only icons, a tooltip and a click action
	 * 
	 * @param vIconNames    | 1-4 icons to be switched
	 * @param clickAction executed upon clicking this button
	 * @return created button
	 */
	public static AbstractButton createButtonIconsOnly(
		List<String> 						vIconNames,
		String 							pathIcons,
		RvTranslation trTooltip,
		int iIconSize,
		Action clickAction
	) {
		ButtonFeatures features = new ButtonFeatures(
				RvTranslation.EMPTY, trTooltip, pathIcons, vIconNames,  iIconSize, IProperty.EditableState.ENABLED, (Boolean) null, 
				JButton.class, (Cursor) null, (String) null, clickAction
		);
		JButton button = (JButton) features.createButton();
		// Drops the button face so only the icon shows, whatever the border setting.
		button.setContentAreaFilled(false);
		return button;
	}

	public static AbstractButton createToggleButton(
		RvTranslation trCaption,
		List<String>                   vIconNames,
		String                      pathIcons,
		RvTranslation tooltip,
		int iIconSize
	){
		ButtonFeatures features = new ButtonFeatures(
				trCaption, tooltip, pathIcons, vIconNames, iIconSize, IProperty.EditableState.ENABLED, (Boolean) null,
				JToggleButton.class,  (Cursor) null, (String) null, (Action) null
		);
		
		return features.createButton();
	}

	public static JToggleButton createToggleButton(
			RvTranslation						trCaption,
			List<String> 						vIconNames,
			String 							pathIcons,
			RvTranslation	trTooltip,
			int iIconSize,
			boolean bLowerTooltip
	) {
		// no border, with hand cursor
		Boolean bBorder = false;
		ButtonFeatures features = new ButtonFeatures(
				trCaption, trTooltip, pathIcons, vIconNames, iIconSize, IProperty.EditableState.ENABLED, bBorder,
				JToggleButton.class,  
				new Cursor(Cursor.HAND_CURSOR), (String) null, (Action) null
		);		
		return  (JToggleButton) features.createButton();
	}


	/**
	 * Creates a JToggleButton without border
	 * 
	 * @param vIconNames 1 to 4 icon states: on, off, on + selected, off + selected
	 * @param tooltipText descriptive tooltip text
	 * @param iconSize size of the icons
	 * @return created JToggleButton
	 */
	public static JToggleButton createToggleButton(
			RvTranslation trCaption,
			List<String>       vIconNames,
			String          pathIcons,
			String          sActionCmd,
			Action action,
			RvTranslation tooltipText,
			int iconSize
	) {
		ButtonFeatures features = new ButtonFeatures(
				trCaption, tooltipText, pathIcons, vIconNames, iconSize, IProperty.EditableState.ENABLED, false,
				JToggleButton.class,  (Cursor) null, sActionCmd, action
		);
		return  (JToggleButton) features.createButton();
	}


	/**
	 * Creates a JRadioButton without border
	 * 
	 * @param vIconNames 1 to 4 icon states: on, off, on + selected, off + selected
	 * @param tooltipText descriptive tooltip text
	 * @param iconSize size of the icons
	 * @return created JRadioButton
	 */
	public static JRadioButton createRadioButton(
			RvTranslation tcaption,
			List<String>       vIconNames,
			String          pathIcons,
			String          sActionCmd,
			Action action,
			RvTranslation tooltipText,
			int iconSize
	) {
		ButtonFeatures ftButton = new ButtonFeatures(tcaption, tooltipText, pathIcons, vIconNames, iconSize, IProperty.EditableState.ENABLED, false,
				JRadioButton.class,  (Cursor) null,sActionCmd, action
		);
		return  (JRadioButton) ftButton.createButton();
	}


	
	/**
	 * Creates a JRadioButton without border from up to 4 icon states
	 * 
	 * @param tooltipText descriptive tooltip text
	 * @param iconSize size of the icons
	 * @return created JRadioButton
	 */
	public static JRadioButton createRadioButton(
			RvTranslation tcaption,
			String          iconStd,
			String          iconSel,
			String          iconHov,
			String          iconSelHov,
			String          pathIcons,
			String          sActionCmd,
			Action action,
			RvTranslation tooltipText,
			int iconSize
	) {
		ButtonFeatures ftButton = new ButtonFeatures(
				tcaption, tooltipText, pathIcons, 
				createIconStates(iconStd, iconSel, iconHov, iconSelHov), 
				iconSize, IProperty.EditableState.ENABLED, false,
				JRadioButton.class,  (Cursor) null,sActionCmd, action
		);
		return (JRadioButton) ftButton.createButton();
	}


	public RvMenuItem createMenuEntry() {
		return createMenuEntry(null);		
	}

	public RvMenuItem createMenuEntry(Action actionOverride) {
		// A non-null override wins over the stored action; with neither, the entry runs a no-op.
		Runnable run = getRunnable(actionOverride != null ? actionOverride : m_action);
		// Needs at least one icon name; with a null or empty list this line throws.
		return new RvMenuItem(m_trCaption, false, m_vIconNames.get(0), run, m_iIcon);
	}



	/**
	 * Convert a simple method (anyMethod(ActionEvent e) ) to an {@link Action}, to obtain F.i. an {@link JButton}, which contains its own caption, tooltTip and icon...
	 *  
	 * @param methodRef
	 * @return
	 */
	public static Action simpleAction(ActionListener methodRef) {
		// Turns any ActionListener into a full Action; the default methods return no values and
		// report the action as enabled.
		MAction action = methodRef::actionPerformed;
		return action;
	}	
	
	
	
	/**
	 * Convert a simple method without arguments to an {@link Action}
	 */
	public static Action simpleAction(Runnable r) {
		RAction action = r::run;
		return action;
	}

	public static Runnable getRunnable(Action action) {
		if(action == null) {
			// A null action becomes a no-op, so callers never have to check before running it.
			return () -> {};
		}
		return new Runnable() {
			public void run() {
				// The event carries the anonymous Runnable as its source and no command string.
				action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null) {});
			}
		};
	}

	

	
	
	
	/**
	 * A class, which fills the gap between {@link Action} and {@link ActionListener} (lacking the {@link Action#getValue(String)} member. 
	 * It allws to convert an {@link ActionListener}method into an {@link Action} object, as F.i. prerequesite for {@link JButton}-objects.
	 *  
	 */
	@FunctionalInterface
	private static interface MAction extends Action {
		public default Object getValue(String key) {return null;}
		public default void putValue(String key, Object value) {}
		public default void setEnabled(boolean b) {}
		/**
		 * Always true; setEnabled is ignored, so a button bound to this Action through setAction
		 * stays enabled.
		 */
		public default boolean isEnabled() {return true;}
		public default void addPropertyChangeListener(PropertyChangeListener listener) {}
		public default void removePropertyChangeListener(PropertyChangeListener listener) {}
	}

	
	/**
	 * Variant of MAction for new actionPerformed(void)-method without ActionEvent
	 *
	 */	
	@FunctionalInterface
	private static interface RAction extends MAction {
		/**
		 * Only this no-argument method is abstract, so a Runnable method reference fits it; the
		 * event form delegates here and drops the event.
		 */
		public void actionPerformed();
		public default void actionPerformed(ActionEvent e) {actionPerformed();}
	}

}
