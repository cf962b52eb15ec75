/*
 * Builds a toolbar of radio-button toggles (distance laser, hook POV, station SCAN and UHD
 * visibility, magnetism, translation and rotation) and keeps their selected and enabled states in
 * step with the application state. The constructor calls create, which runs one add method per
 * button. Each add method may skip its button and leave its field null, for example on touch
 * screens, so later code checks for null first. Clicks only call toggle methods on m_core.
 * updateButtons then reads the state back into the buttons and calls handleManips, which enables
 * translation and rotation from the selected element's possible action types and shows the
 * matching floating spinner.
 */
package components.toolbars;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.project.RvProjectManager;

import components.FloatingCoordinateSpinner;

import java.util.List;

import javax.swing.JRadioButton;

import main.MySurvey_Core;

import rv3D.Nullable;

import ui.edition.RvEditMode;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.orga.Feature;

public class ManipToolBar extends MsToolBar
{
	private static final long					serialVersionUID			= 1L;

	/**
	 * Each button field is null when its add method skipped it, and updateButtons checks every one
	 * before use.
	 */
	private JRadioButton						m_btnDistanceLaser;
	private JRadioButton						m_btnHookPOV;
	private JRadioButton						m_hideStationButton;
	private JRadioButton						m_hideUHDButton;
	@Nullable
	private JRadioButton						m_magnetismeButton;
	@Nullable
	private JRadioButton						m_translationButton;
	@Nullable
	private JRadioButton						m_rotationButton;
	/**
	 * The spinners are created hidden, alongside their buttons, and are null whenever those
	 * buttons are; handleManips positions them and switches them on and off.
	 */
	@Nullable
	private FloatingCoordinateSpinner			m_floatingCoordinateSpinnerTranslation;
	@Nullable
	private FloatingCoordinateSpinner			m_floatingCoordinateSpinnerRotation;

	/**
	 * create runs after the superclass constructor, so inherited helpers such as getPathIcons,
	 * getCurrentIconSize and getAppState are ready when the buttons are built.
	 */
	ManipToolBar(MySurvey_Core core, int orientation)
	{
		super(core, orientation);

		create();
	}

	/**
	 * Returns null when addButtonTranslation skipped the button, that is in editor mode or on a
	 * touch screen.
	 */
	@Nullable
	public JRadioButton getCoordinateTranslationButton()
	{
		return m_translationButton;
	}

	/**
	 * Buttons are added in call order, which fixes their order on the toolbar; the result is
	 * always true.
	 */
	@Override
	public final boolean create()
	{
		addButtonLaser();
		addButtonHook();
		addButtonScan();
		addButtonUHD();
		addButtonMagnet();
		addButtonTranslation();
		addButtonRotation();
		return true;
	}

	public void addButtonLaser()
	{
		if(Feature.TOUCH_SCREEN.isAvailable())
		{
			m_btnDistanceLaser = null;
			return;
		}

		// Laser, hook, magnet, translation and rotation take three icon states, while the SCAN and
		// UHD buttons pass four.
		List<String> radioIconStates = ButtonFeatures.createIconStates("laser.png", "laser_O.png", "laser_B.png");
		m_btnDistanceLaser = ButtonFeatures.createRadioButton(
			RvTranslation.EMPTY,
			radioIconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_LASER"),
			getCurrentIconSize());

		// The listener only toggles core state; updateButtons later sets the checked look from
		// getDistanceEnabled.
		m_btnDistanceLaser.addActionListener(e -> m_core.toggleDistanceLaserEnabled());
		this.add(m_btnDistanceLaser);
	}

	public void addButtonHook()
	{
		if(Feature.TOUCH_SCREEN.isAvailable())
		{
			m_btnHookPOV = null;
			return;
		}

		List<String> radioIconStates = ButtonFeatures.createIconStates("lockView.png", "lockView_O.png", "lockView_B.png");
		m_btnHookPOV = ButtonFeatures.createRadioButton(
			RvTranslation.EMPTY,
			radioIconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_VERROUILLE_VUE"),
			getCurrentIconSize());

		m_btnHookPOV.addActionListener(e -> m_core.toggleHookPOVs());
		this.add(m_btnHookPOV);
	}

	public void addButtonScan()
	{
		// The SCAN button is skipped when the setting is off, on a touch screen, with no project,
		// or when the project has no locators outside editor mode; editor mode keeps it even with
		// an empty locator list.
		if(!(enableShowScan())
			|| Feature.TOUCH_SCREEN.isAvailable()
			|| RvAppState.ifCurrentTest(RvAppState::isNoProject)
			|| (RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()
					&& !RvAppState.getCurrent().getEditorMode()))
		{
			m_hideStationButton = null;
			return;
		}
		
		List<String> radioIconStates = ButtonFeatures.createIconStates("MasqueStation.png", "MasqueStation_ouvert_O.png", "MasqueStation_OB.png", "MasqueStation_B.png");
		m_hideStationButton = ButtonFeatures.createRadioButton(
				RvTranslation.EMPTY,
				radioIconStates,
				getPathIcons(),
				null,
				null,
				new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_STATION"),
				getCurrentIconSize());

		m_hideStationButton.addActionListener(e -> m_core.toggleShowStationSCAN());
		this.add(m_hideStationButton);
	}

	public void addButtonUHD()
	{
		// Same conditions as the SCAN button, but it reads SETTING_SHOW_UHD directly and asks the
		// current state for isNoProject instead of going through ifCurrentTest.
		if(!RvAppState.SETTING_SHOW_UHD
			|| Feature.TOUCH_SCREEN.isAvailable()
			|| RvAppState.getCurrent().isNoProject()
			|| (RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()
					&& !RvAppState.getCurrent().getEditorMode()))
		{
			m_hideUHDButton = null;
			return;
		}

		List<String> radioIconStates = ButtonFeatures.createIconStates("MasqueUHD.png", "MasqueUHD_ouvert_O.png", "MasqueUHD_OB.png", "MasqueUHD_B.png");
		m_hideUHDButton = ButtonFeatures.createRadioButton(
				RvTranslation.EMPTY,
				radioIconStates,
				getPathIcons(),
				null,
				null,
				new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_UHD"),
				getCurrentIconSize());

		m_hideUHDButton.addActionListener(e -> m_core.toggleShowStationsUHD());
		// The button is built and added even when the project has no UHD locators, only hidden, so
		// the field is non-null while invisible.
		m_hideUHDButton.setVisible(RvProjectManager.getCurrent().containsLocatorsUHD());
		this.add(m_hideUHDButton);
	}

	public void addButtonMagnet()
	{
		// Magnet, translation and rotation exist only outside editor mode, the reverse of SCAN and
		// UHD, which editor mode keeps.
		if(getAppState().getEditorMode() || Feature.TOUCH_SCREEN.isAvailable())
		{
			m_magnetismeButton = null;
			return;
		}

		List<String> radioIconStates = ButtonFeatures.createIconStates("magnetismeV1.png", "magnetismeV1_O.png", "magnetismeV1_B.png");
		m_magnetismeButton = ButtonFeatures.createRadioButton(
			RvTranslation.EMPTY,
			radioIconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("System.Edit_Button.ttc.MODE_MAGNET"),
			getCurrentIconSize());

		m_magnetismeButton.addActionListener(e -> m_core.toggleMagnetEnabled());
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// The initial check state comes from the edit context, matching what updateButtons later
		// reapplies.
		m_magnetismeButton.setSelected(editContextManager.isMagnetismUsed());
		this.add(m_magnetismeButton);
	}

	public void addButtonTranslation()
	{
		if(getAppState().getEditorMode() || Feature.TOUCH_SCREEN.isAvailable())
		{
			// Button and spinner are cleared together, so hasManips can test the buttons alone and
			// still know the spinners exist.
			m_translationButton = null;
			m_floatingCoordinateSpinnerTranslation = null;
			return;
		}

		List<String> radioIconStates = ButtonFeatures.createIconStates("translation.png", "translation_O.png", "translation_B.png");
		m_translationButton = ButtonFeatures.createRadioButton(
			RvTranslation.EMPTY,
			radioIconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("toolbar.button.translation"),
			getCurrentIconSize());

		m_translationButton.addActionListener(e -> m_core.toggleTranslationEnabled());
		// Each spinner is bound to one action type, TRANSLATE here and ROTATE for rotation.
		m_floatingCoordinateSpinnerTranslation = new FloatingCoordinateSpinner(getAppState(), RvEditMode.ActionType.TRANSLATE);
		m_floatingCoordinateSpinnerTranslation.setVisible(false);
		this.add(m_translationButton);
	}

	public void addButtonRotation()
	{
		if(getAppState().getEditorMode() || Feature.TOUCH_SCREEN.isAvailable())
		{
			m_rotationButton = null;
			m_floatingCoordinateSpinnerRotation = null;
			return;
		}

		List<String> radioIconStates = ButtonFeatures.createIconStates("rotation.png", "rotation_O.png", "rotation_B.png");
		m_rotationButton = ButtonFeatures.createRadioButton(
			RvTranslation.EMPTY,
			radioIconStates,
			getPathIcons(),
			null,
			null,
			new RvTranslation("toolbar.button.rotation"),
			getCurrentIconSize());

		m_rotationButton.addActionListener(e -> m_core.toggleRotationEnabled());
		m_floatingCoordinateSpinnerRotation = new FloatingCoordinateSpinner(getAppState(), RvEditMode.ActionType.ROTATE);
		m_floatingCoordinateSpinnerRotation.setVisible(false);
		this.add(m_rotationButton);
	}

	/**
	 * True only when SETTING_SHOW_SCAN is set and the touch-screen feature is absent.
	 */
	private boolean enableShowScan()
	{
		if(RvAppState.SETTING_SHOW_SCAN
				&& !Feature.TOUCH_SCREEN.isAvailable())
			return true;

		return false;
	}

	/**
	 * Ignored while the button is disabled, which updateButtons does in quick mode; otherwise it
	 * stores the value and refreshes every button.
	 */
	public void enableHookPOVs(boolean value)
	{
		if(!m_btnHookPOV.isEnabled())
			return;

		getAppState().enableHookPOVs(value);
		updateButtons(null);
	}

	/**
	 * Both buttons are created under the same condition, so in practice both exist or neither
	 * does.
	 */
	private boolean hasManips()
	{
		if(m_translationButton != null && m_rotationButton != null)
			return true;

		return false;
	}

	/**
	 * Nothing is refreshed when the app state does not allow a GUI; actionName is only compared
	 * with null at the end.
	 */
	public void updateButtons(String actionName)
	{
		if(!getAppState().allowsGUI())
			return;

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		if(m_btnDistanceLaser != null)
			m_btnDistanceLaser.setSelected(getAppState().getDistanceEnabled());

		if(m_btnHookPOV != null)
		{
			m_btnHookPOV.setEnabled(!getAppState().isQuickMode());
			// In quick mode the button is disabled and shown unselected, whatever isHookPOVs
			// returns.
			m_btnHookPOV.setSelected(m_btnHookPOV.isEnabled() && getAppState().isHookPOVs());
		}

		if(m_hideStationButton != null)
			m_hideStationButton.setSelected(getAppState().getShowStationsSCAN());

		if(m_hideUHDButton != null)
			m_hideUHDButton.setSelected(getAppState().getShowStationsUHD());

		if(m_magnetismeButton != null)
			m_magnetismeButton.setSelected(editContextManager.isMagnetismUsed());

		handleManips();

		if(actionName == null)
			return;
	}

	public void handleManips()
	{
		if(!hasManips())
			return;

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

		RvDEElement selectedNode = RvSelectionManager.getSelectedElement();
		// Only a single selected element that is space-movable can enable the manipulation
		// buttons.
		boolean isSomeEditableItemSelected = selectedNode != null && selectedNode.isSpaceMovable();
		// With nothing selected the array is empty, so the isNullOrEmpty test below also covers
		// that case.
		RvEditMode.ActionType[] possibleActionTypes = (selectedNode != null) ? selectedNode.getPossibleActionTypes() : new RvEditMode.ActionType[0];

		if(selectedNode != null)
		{
			RvDebug.doNothing();
		}

		// With no movable element, no action types, or several elements selected, both buttons are
		// unchecked, disabled and their spinners hidden.
		if(!isSomeEditableItemSelected
			|| RvUtil.isNullOrEmpty(possibleActionTypes)
			|| RvSelectionManager.getCurrent().hasMultipleElementsSelected())
		{
			m_translationButton.setSelected(false);
			m_translationButton.setEnabled(false);
			m_floatingCoordinateSpinnerTranslation.setVisible(false);

			m_rotationButton.setSelected(false);
			m_rotationButton.setEnabled(false);
			m_floatingCoordinateSpinnerRotation.setVisible(false);
			return;
		}

		// Both buttons start disabled here; only types present in the list enable their button.
		m_translationButton.setEnabled(false);
		m_rotationButton.setEnabled(false);
		// Example: types {TRANSLATE} enable only translation, and types {TRANSLATE, ROTATE} enable
		// both; other types change nothing.
		for(int i = 0; i < possibleActionTypes.length; i++)
		{
			switch(possibleActionTypes[i])
			{
				case TRANSLATE:
					m_translationButton.setEnabled(true);
					break;
				case ROTATE:
					m_rotationButton.setEnabled(true);
					break;
				default:
					break;
			}
		}

		boolean bCurrentActionIsTranslation = false;
		boolean bCurrentActionIsRotation = false;

		if(editContextManager != null)
		{
			// The checked button follows the edit context's current action type. With ROTATE and a
			// movable element, rotation is checked and its spinner placed and shown, while
			// translation is unchecked and hidden.
			switch(editContextManager.actionType)
			{
				case TRANSLATE:
					bCurrentActionIsTranslation = isSomeEditableItemSelected;
					break;
				case ROTATE:
					bCurrentActionIsRotation = isSomeEditableItemSelected;
					break;
				default:
					break;
			}
		}

		m_translationButton.setSelected(bCurrentActionIsTranslation);
		// The spinner is positioned next to its button before it is made visible, so it appears in
		// place.
		if(bCurrentActionIsTranslation)
			m_floatingCoordinateSpinnerTranslation.computeandSetRelativePositiontoButton(m_translationButton);

		m_floatingCoordinateSpinnerTranslation.setVisible(bCurrentActionIsTranslation);

		m_rotationButton.setSelected(bCurrentActionIsRotation);
		if(bCurrentActionIsRotation)
			m_floatingCoordinateSpinnerRotation.computeandSetRelativePositiontoButton(m_rotationButton);

		m_floatingCoordinateSpinnerRotation.setVisible(bCurrentActionIsRotation);
	}
}
