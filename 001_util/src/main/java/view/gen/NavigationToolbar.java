/*
 * Builds a floating navigation toolbar for a view panel from a list of NavigationItem values.
 * create makes the container, sets its centering factor and passes the list to feedToolbar, which
 * calls one add helper per item, so children appear in list order. Two-state buttons get idle and
 * hover paints driven by a BooleanSupplier through initStatesButton, and their click actions read
 * and flip the same panel or application state. The movement items add a hidden sub-toolbar plus a
 * switch button that shows or hides it, and getLocalShape places each toolbar just right of its
 * parent.
 */
package view.gen;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.geom.RoundRectangle2D;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import pov.RvLocator;

import rv3D.NotNull;

import ui.immediate.ImmediateModeComponent;
import ui.immediate.PaintHelpers;
import ui.immediate.RvButton;
import ui.immediate.RvContainer;
import ui.immediate.RvSwitchButton;
import ui.immediate.Separator;

import util.RvSystemDef;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.ortho.RvPanelOrtho;
import view.threed.RvPanel3D;

import static java.awt.Color.BLACK;
import static java.awt.Color.DARK_GRAY;
import static ui.immediate.PaintHelpers.condition;
import static ui.immediate.PaintHelpers.image;
import static view.gen.NavigationToolbar.NavigationItem.MOVE_AROUND;
import static view.gen.NavigationToolbar.NavigationItem.MOVE_LEGACY;
import static view.gen.NavigationToolbar.NavigationItem.ZOOM;
import static view.gen.RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED;
import static view.gen.RvPanelEvent.EventType.EVT_TYPE_MOUSE_RELEASED;

/**
 * Toolbar graphique pour la navigation.
 *
 */
public class NavigationToolbar extends RvContainer
{
	/*
	 * Taille unitaire des boutons & autres icones de la toolbar
	 */
	private final static int BUTTON_FIT = 30;

	/**
	 * Every icon is resolved against this relative folder and scaled to BUTTON_FIT, e.g.
	 * "plus.png" becomes icons/navigation_toolbar/plus.png.
	 */
	private final static Path ICONS_NAVIGATION_TOOLBAR = Paths.get("icons","navigation_toolbar");

	/*
	 * Couleurs de base de la barre de navigation
	 */
	private final static Paint HOVER_COLOR = new Color(160, 160, 160, 250);
	/**
	 * Same grey as hover but alpha 150 instead of 250, so the idle bar is more transparent; the
	 * pressed colour is a lighter grey at the hover alpha.
	 */
	private final static Paint IDLE_COLOR = new Color(160, 160, 160, 150);
	private final static Paint PRESSED_COLOR = new Color(180, 180, 180, 250);

	//TODO enhance coef ease
	private float coef = 0.0f;

	private VerticalPosition m_verticalPos  = VerticalPosition.CENTER;

	/**
	 * Only constructor that records the vertical position; coef stays 0 here, and create sets it
	 * to 1 afterwards.
	 */
	NavigationToolbar(RvPanel panel,VerticalPosition vertPos)
	{
		super(panel);
		m_hover = HOVER_COLOR;
		m_pressed = PRESSED_COLOR;
		m_idle = IDLE_COLOR;
		m_verticalPos = vertPos;
	}

	/**
	 * Copies the three paints and the margin from an existing toolbar, for use as a sub-toolbar.
	 * The vertical position is not copied and stays CENTER, and coef stays 0, so getLocalShape
	 * computes a top offset of 0 for such a copy.
	 */
	NavigationToolbar(NavigationToolbar otherPanel)
	{
		super(otherPanel.m_panel);
		m_hover = otherPanel.m_hover;
		m_pressed = otherPanel.m_pressed;
		m_idle = otherPanel.m_idle;
		m_margin = otherPanel.m_margin;
	}
	
	@Override protected boolean layoutMe()
	{
		return false;
	}

	/**
	 * Claims mouse press and release events as one bit mask built with or.
	 */
	@Override
	protected int getBlanketEventMask()
	{
		return RvPanelEvent.EventType.EVT_TYPE_MOUSE_PRESSED
			.or(
				EVT_TYPE_MOUSE_RELEASED
			);
	}

	@Override
	public int getHeight()
	{
		return super.getHeight();
	}

	/**
	 * Width of the parent component, or 0 when there is no parent; used as the horizontal offset
	 * in getLocalShape.
	 */
	private Integer getParentWidth()
	{
		return RvUtil.defaultIfNull(m_parent,ImmediateModeComponent::getWidth,0);
	}

	/**
	 * Rounded rectangle with corner arcs of 10, sized to the bar's own width and height.
	 */
	@Override
	public RoundRectangle2D getLocalShape(Dimension bounds)
	{
		final int barHeight = getHeight();
		final int barWidth = getWidth();
		// Places the bar one pixel right of its parent: with a parent 30 wide the left edge is 31,
		// and without a parent it is 1.
		final int marginL = getParentWidth()+1;
		// TOP keeps a fixed 5-pixel top offset; CENTER replaces it with coef times half the free
		// height, truncated to int. Example: bounds height 600, bar height 200 and coef 1 give
		// (600-200)/2 = 200; with coef 0 the offset is 0. A bar taller than the bounds gives a
		// negative offset.
		int marginT = 5;
		if(m_verticalPos == VerticalPosition.CENTER)
			marginT = (int) (coef * (bounds.height-barHeight)/2.0f);

		final RoundRectangle2D rect2D = new RoundRectangle2D.Double(marginL, marginT, barWidth, barHeight, 10.0d, 10.0d);
		return rect2D;
	}

	/**
	 * The sub-toolbar starts hidden and holds the buttons built by getButtonList for the given
	 * item; the caller adds it to the main toolbar and wires a switch button to toggle its
	 * visibility.
	 */
	private static NavigationToolbar createSubToolbar(NavigationToolbar mainToolbar, NavigationItem item)
	{
		NavigationToolbar subToolbar = new NavigationToolbar(mainToolbar);
		subToolbar.setVisible(false);
		List<RvButton> btns = getButtonList(mainToolbar.getPanel(), item);
		for (RvButton btn : btns)
		{
			subToolbar.addChild(btn);
		}
		return subToolbar;
	}
	
	/**
	 * Maps a movement item to its button list; any item without a case yields an empty list.
	 */
	private static List<RvButton> getButtonList(RvPanel panel, NavigationItem item)
	{
		List<RvButton> buttons = new ArrayList<>();
		switch (item)
		{
			// Eight buttons that reset the view to a fixed direction: six faces plus two 45-degree
			// turns.
			case MOVE_AROUND:
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.FRONT, "face.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.RIGHT, "right.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.BACK, "back.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.LEFT, "left.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.UP, "top.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.DOWN, "down.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.LEFT_45, "arrowLeft.png"));
				buttons.add(makeViewAdjustingButton(panel, CanvasMovements.RIGHT_45, "arrowRight.png"));
				break;
			case MOVE_LEGACY:
				buttons.add(makeTranslationViewButton(panel, CameraManipulator.MoveActionType.MOVE_RIGHT, "arrowRight.png"));
				buttons.add(makeTranslationViewButton(panel, CameraManipulator.MoveActionType.MOVE_LEFT, "arrowLeft.png"));
				buttons.add(makeTranslationViewButton(panel, CameraManipulator.MoveActionType.MOVE_UP, "arrowUp.png"));
				buttons.add(makeTranslationViewButton(panel, CameraManipulator.MoveActionType.MOVE_DOWN, "arrowDown.png"));
			case ZOOM:
				buttons.add(makeTranslationViewButton(panel, CameraManipulator.MoveActionType.MOVE_FORWARD, "plus.png"));
				buttons.add(makeTranslationViewButton(panel, CameraManipulator.MoveActionType.MOVE_BACKWARD, "moins.png"));
				break;
		}
		return buttons;
	}

	/**
	 * The same image serves as idle and hover paint, so only the DARK_GRAY.brighter() colour marks
	 * the hover. The tooltip key is the prefix plus the enum name, e.g.
	 * NavigationToolbar.movement.FRONT.
	 */
	private static RvButton makeViewAdjustingButton(RvPanel panel, CanvasMovements move, String iconName)
	{
		PaintHelpers.ImgPaint image = PaintHelpers.image(ICONS_NAVIGATION_TOOLBAR.resolve(iconName), BUTTON_FIT, panel);
		RvButton button = new RvButton(
				image,
				image,
				DARK_GRAY.brighter(),
				new RvTranslation("NavigationToolbar.movement."+ move.name()),
				EVT_TYPE_MOUSE_PRESSED,
				EVT_TYPE_MOUSE_RELEASED);
		// The lambda parameter is the mouse event and is ignored; the click resets the panel view
		// to the chosen direction.
		button.setClickAction(RvPanelMouseEvent->panel.resetView(move));
		return button;
	}
	
	/**
	 * Built the same way as makeViewAdjustingButton, but the key prefix is
	 * NavigationToolbar.translation. and the click applies the move action to the panel, e.g.
	 * MOVE_FORWARD for the plus icon.
	 */
	private static RvButton makeTranslationViewButton(RvPanel panel, CameraManipulator.MoveActionType move, String iconName)
	{
		PaintHelpers.ImgPaint image = PaintHelpers.image(ICONS_NAVIGATION_TOOLBAR.resolve(iconName), BUTTON_FIT, panel);
		RvButton button = new RvButton(
				image,
				image,
				DARK_GRAY.brighter(),
				new RvTranslation("NavigationToolbar.translation."+ move.name()),
				EVT_TYPE_MOUSE_PRESSED,
				EVT_TYPE_MOUSE_RELEASED);
		button.setClickAction(RvPanelMouseEvent->move.apply(panel));
		return button;
	}
	
	/**
	 * Position verticale de la barre d'outils.
	 */
	public enum VerticalPosition
	{
		/**
		 * TOP uses the fixed 5-pixel top margin in getLocalShape; CENTER centers the bar
		 * vertically, scaled by coef.
		 */
		TOP,
		CENTER
	}

	/**
	 * Les différents objets de la barre d'outils navigation.
	 */
	public enum NavigationItem
	{
		/**
		 * feedToolbar dispatches each of these to an add helper; SEPARATOR adds a black separator
		 * instead of a button.
		 */
		MOVE_AROUND,
		MOVE_LEGACY,
		FLY_WALK,
		HUMAN_HEIGHT,
		PROJECTION_CAMERA,
		RESET_VIEW,
		DISPLAY_POINT_CLOUD,
		DISPLAY_STATIONS,
		DISPLAY_AUTOLOAD,
		SEPARATOR,
		LOCALIZE_ON_2D,
		SCREENSHOT,
		SWITCH_STATIONS,
		ZOOM,
		FOREIGN_STATIONS
	}


	/**
	 * Créer une toolbar de navigation.
	 */
	@SuppressWarnings("SameParameterValue")
	public static NavigationToolbar create(@NotNull RvPanel panel,List<NavigationItem> navItems, VerticalPosition vertPos)
	{
		// Built with the given vertical position. A null item list yields an empty toolbar, which
		// addNavigationItem relies on.
		final NavigationToolbar mainToolbar = new NavigationToolbar(panel,vertPos);

		// Full centering: with coef 1, the CENTER position puts the bar exactly in the middle of
		// the bounds.
		mainToolbar.coef = 1;

		feedToolbar(mainToolbar,navItems);

		return mainToolbar;
	}

	/**
	 * Items are added in list order, and a duplicated item adds its button twice. Helpers whose
	 * preconditions fail return without adding anything.
	 */
	private static void feedToolbar(NavigationToolbar toolbar,List<NavigationItem> navItems)
	{
		if(toolbar == null || navItems == null)
			return;

		for (NavigationItem navItem : navItems)
		{
			switch (navItem)
			{
				case MOVE_AROUND:
					addMoveAroundSubToolbar(toolbar);
					break;
				case MOVE_LEGACY:
					addMoveLegacySubToolbar(toolbar);
					break;
				case FLY_WALK:
					addFlyWalkButton(toolbar);
					break;
				case HUMAN_HEIGHT:
					addHumanHeightButton(toolbar);
					break;
				case PROJECTION_CAMERA:
					addProjectionCameraButton(toolbar);
					break;
				case RESET_VIEW:
					addResetViewButton(toolbar);
					break;
				case DISPLAY_POINT_CLOUD:
					addDisplayPointCloudButton(toolbar);
					break;
				case DISPLAY_STATIONS:
					addDisplayStationsButton(toolbar);
					break;
				case DISPLAY_AUTOLOAD:
					addDisplayAutoLoadButton(toolbar);
					break;
				case SEPARATOR:
					addSeparator(toolbar);
					break;
				case LOCALIZE_ON_2D:
					addLocalizeOn2DButton(toolbar);
					break;
				case SCREENSHOT:
					addScreenshotButton(toolbar);
					break;
				case SWITCH_STATIONS:
					addSwitchStationButtons(toolbar);
					break;
				case ZOOM:
					addZoomButtons(toolbar);
					break;
				case FOREIGN_STATIONS:
					// In any other mode the item is skipped.
					if(RvProjectManager.isSiteMode()) {//le bouton n'est utile uniquement si un site est ouvert
						addForeignStationButton(toolbar);
					}
					break;
			}
		}
	}

	/**
	 * The forward and backward zoom buttons go directly on this toolbar rather than into a hidden
	 * sub-toolbar.
	 */
	private static void addZoomButtons(NavigationToolbar toolbar)
	{
		final List<RvButton> btns = getButtonList(toolbar.getPanel(), ZOOM);
		for (RvButton btn : btns)
		{
			toolbar.addChild(btn);
		}

	}

	/**
	 * Back and forward buttons move through the panel's view history; each click re-reads the
	 * panel and does nothing if it is null.
	 */
	private static void addSwitchStationButtons(@NotNull NavigationToolbar toolbar)
	{
		addActionButton(toolbar, "DF_PovView.ttc.btnback", "backward.png","backward_hover.png", e -> {
			RvPanel panel = toolbar.getPanel();
			if (panel != null) {
				panel.backInHistory();
			}
		});

		addActionButton(toolbar, "DF_PovView.ttc.btnforward", "forward.png","forward_hover.png", e -> {
			RvPanel panel = toolbar.getPanel();
			if (panel != null){
				panel.forwardInHistory();
			}
		});
	}

	/**
	 * Takes a screenshot of the toolbar's panel through the current application state.
	 */
	private static void addScreenshotButton(NavigationToolbar toolbar){
		addActionButton(toolbar,"DF_PovView.ttc.Screenshot","screenshot.png","screenshot_hover.png",
				e -> RvAppState.getCurrent().makeScreenshotPanel(toolbar.getPanel()));
	}

	private static void addLocalizeOn2DButton(NavigationToolbar toolbar){
		addActionButton(toolbar, "DF_PovView.ttc.locatePOV", "localize_map.png","localize_map_hover.png", e -> {

			final RvPanel panel = toolbar.getPanel();
			// Needs both a panel and its locator; if either is missing, the click does nothing.
			final RvLocator locator = panel != null?panel.locator():null;
			if(locator != null)
				RvAppState.getCurrent().locatePovLocatorOnKeyPlan(locator,true,true);
		});
	}
	
	/**
	 * Factoriser la création des differents boutons de la toolBar
	 * @param name nom du Bouton
	 * @param iconStd icône du Bouton dans l'état standard
	 * @param iconHover icône du Bouton dans l'état hover
	 * @param onClick Action du Bouton quand on clique dessus
	 * @return la toolBar(construite ou non) avec le bouton ajouté
	 */
	public static NavigationToolbar addNavigationItem(NavigationToolbar toolbar, RvPanel panel, String name, String iconStd, String iconHover, Consumer<RvPanelMouseEvent> onClick){
		// With no toolbar yet, this creates an empty centered one for the panel. The caller must
		// keep the returned toolbar and pass it back on the next call to grow the same bar.
		if(toolbar == null){
			toolbar = NavigationToolbar.create(panel, null, VerticalPosition.CENTER);
		}
		addActionButton(toolbar, name, iconStd, iconHover, onClick);

		return toolbar;
	}

	/**
	 * Uses distinct default and hover icons, with the extendedZoom tooltip key; the click resets
	 * the panel's camera position.
	 */
	private static void addResetViewButton(NavigationToolbar toolbar)
	{
		final PaintHelpers.ImgPaint defaultPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("reframe_default.png"), BUTTON_FIT, toolbar);
		final PaintHelpers.ImgPaint hoverPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("reframe_hover.png"), BUTTON_FIT, toolbar);
		var v = new RvButton(defaultPaint, hoverPaint, DARK_GRAY, new RvTranslation("NavigationToolbar.extendedZoom"),EVT_TYPE_MOUSE_PRESSED,EVT_TYPE_MOUSE_RELEASED);
		v.setClickAction( (e) -> { toolbar.getPanel().resetCameraPosition(); });
		toolbar.addChild(v);
	}

	/**
	 * Shared builder: both icons are resolved under the icon folder at BUTTON_FIT size, the name
	 * serves as the translation key for the tooltip, and the button is appended after the existing
	 * children.
	 */
	public static void addActionButton(NavigationToolbar toolbar, String name, String iconStd,String iconHover, Consumer<RvPanelMouseEvent> onClick){
			final PaintHelpers.ImgPaint defaultPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve(iconStd), BUTTON_FIT, toolbar);
			final PaintHelpers.ImgPaint hoverPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve(iconHover), BUTTON_FIT, toolbar);
			var v = new RvButton(defaultPaint,
				hoverPaint,
				DARK_GRAY,
				new RvTranslation(name),
				EVT_TYPE_MOUSE_PRESSED,
				EVT_TYPE_MOUSE_RELEASED);
			v.setClickAction(onClick);
			toolbar.addChild(v);
	}

	/**
	 * The separator gets black for every paint state.
	 */
	private static void addSeparator(RvContainer parent)
	{
		ImmediateModeComponent sep = new Separator();
		PaintHelpers.setAllPaints(sep, BLACK);
		parent.addChild(sep);
	}

	private static void addProjectionCameraButton(NavigationToolbar toolbar)
	{
		// Two-state toggle: the perspective icon shows while the panel is in perspective, and the
		// ortho icon otherwise. The hover shows the other icon, i.e. the mode a click would switch
		// to.
		RvButton projectionButton = new RvButton(BUTTON_FIT, new RvTranslation("NavigationToolbar.projectionMode"));
		Paint perspectivePaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("perspective_2.png"), BUTTON_FIT, toolbar);
		Paint orthoPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("ortho.png"), BUTTON_FIT, toolbar);
		BooleanSupplier condition = () -> {
			RvPanel panel = toolbar.getPanel();
			if (panel.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
				return true;
			return false;
		};
		initStatesButton(projectionButton,perspectivePaint,orthoPaint,condition);
		projectionButton.setClickAction(RvPanelMouseEvent-> {
			RvPanel panel = toolbar.getPanel();
			// Any mode other than PERSPECTIVE switches to PERSPECTIVE, so the button alternates
			// between the two modes.
			if (panel.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE)
				panel.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
			else
				panel.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
		});
		toolbar.addChild(projectionButton);
	}

	private static void addDisplayAutoLoadButton(NavigationToolbar toolbar)
	{
		if(!Feature.ImportAutoload.isAvailable()) //TODO code mort ?
			return;

		final PaintHelpers.ImgPaint defaultPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("hide_autoloads.png"), BUTTON_FIT, toolbar);

		// The button is added even without a main project or autoload items. In that case it keeps
		// the hide icon for both states and the no-files tooltip, and no click action is set.
		RvButton displayAutoLoad = new RvButton(defaultPaint,defaultPaint,DARK_GRAY,new RvTranslation("NavigationToolbar.autoLoads.noFiles"),EVT_TYPE_MOUSE_PRESSED,EVT_TYPE_MOUSE_RELEASED);

		final IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if(mainProject != null) {
			RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
			final RvPanel panel = toolbar.getPanel();

			// Only a group holding items somewhere below it turns the button into a toggle, with
			// the show icon while the group is drawn and the display tooltip.
			if (group != null && group.hasItemsRecursive()) {
				displayAutoLoad.setTooltipText(new RvTranslation("NavigationToolbar.autoLoads.display"));
				Paint paintIfTrue = image(ICONS_NAVIGATION_TOOLBAR.resolve("show_autoloads.png"), BUTTON_FIT, toolbar);

				// The panel type picks which property is read and flipped: 3D drawing for a 3D
				// panel, map drawing for an ortho panel. Any other panel keeps the non-toggle
				// look. The new value is the negation of whether the group is drawn in this panel.
				if (panel instanceof RvPanel3D) {
					initStatesButton(displayAutoLoad, paintIfTrue, defaultPaint, group::isDrawnOn3DView);
					displayAutoLoad.setClickAction(RvPanelMouseEvent-> group.setValueDirect(RvDEElement.ElementProperty.DRAWN_IN_3D, !group.isDrawnInPanel(panel), true));
				} else if (panel instanceof RvPanelOrtho) {
					initStatesButton(displayAutoLoad, paintIfTrue, defaultPaint, group::isDrawnOnTopView);
					displayAutoLoad.setClickAction(RvPanelMouseEvent-> group.setValueDirect(RvDEElement.ElementProperty.DRAWN_IN_MAP, !group.isDrawnInPanel(panel), true));

				}
			}
		}
		toolbar.addChild(displayAutoLoad);
	}

	private static void addForeignStationButton(NavigationToolbar toolbar){
		PaintHelpers.ImgPaint showForeignStations = image(ICONS_NAVIGATION_TOOLBAR.resolve("foreign_pov_on.png"), BUTTON_FIT, toolbar);
		PaintHelpers.ImgPaint hideForeignStations = image(ICONS_NAVIGATION_TOOLBAR.resolve("foreign_pov_off.png"), BUTTON_FIT, toolbar);
		var button = new RvButton(showForeignStations,hideForeignStations,DARK_GRAY,new RvTranslation("DF.ttc.btnForeign"),EVT_TYPE_MOUSE_PRESSED,EVT_TYPE_MOUSE_RELEASED);
		// The click flips the application-wide foreign-station flag, and the condition reads the
		// same flag. So the idle icon shows "on" while display is allowed, and the hover shows
		// "off".
		button.setClickAction(e->RvAppState.getCurrent().setAllowForeignStationsDisplay(!RvAppState.getCurrent().allowForeignStationsDisplay(), true));
		final BooleanSupplier condition = () -> RvAppState.getCurrent().allowForeignStationsDisplay();
		initStatesButton(button,showForeignStations,hideForeignStations,condition);
		toolbar.addChild(button);
	}

	private static void addDisplayStationsButton(NavigationToolbar toolbar)
	{
		/*
		 * Pas de bouton sans projet, ni sans station hors mode éditeur
		 */
		if ((RvAppState.getCurrent().isNoProject()) || (RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty() && !RvAppState.getCurrent().getEditorMode())) {
			return;
		}

		// Reached only with a project and either at least one locator or editor mode on. The click
		// toggles the panel's points-of-view display; open eyes show while it is enabled, closed
		// eyes on hover.
		final PaintHelpers.ImgPaint showEyesPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("show_eyes.png"), BUTTON_FIT, toolbar);

		RvButton displayStations = new RvButton(showEyesPaint,showEyesPaint,DARK_GRAY.brighter(),new RvTranslation("NavigationToolbar.stations"),EVT_TYPE_MOUSE_PRESSED,EVT_TYPE_MOUSE_RELEASED);
		displayStations.setClickAction(e->{
			final RvPanel panel = toolbar.getPanel();
			panel.setShowPointsOfViewEnabled(!panel.isEnabledShowPointsOfView(), true);
		});

		final Paint hideEyesPaint = image(ICONS_NAVIGATION_TOOLBAR.resolve("hide_eyes.png"), BUTTON_FIT, toolbar);
		// The method reference binds the panel present at this moment, while the click lambda
		// re-reads toolbar.getPanel() on each click.
		BooleanSupplier condition = toolbar.getPanel()::isEnabledShowPointsOfView;
		initStatesButton(displayStations,showEyesPaint,hideEyesPaint,condition);

		toolbar.addChild(displayStations);
	}

	private static void addDisplayPointCloudButton(NavigationToolbar toolbar)
	{
		// Stops with an error log if no application state exists; nothing is added.
		RvAppState appState = RvAppState.getCurrent();
		if(appState == null){
			Rvlog.logger.error("RvAppState not initialized !");
			return;
		}
		// True if at least one project from the manager has a main campaign octree.
		final boolean hasPointCloud = RvProjectManager.getCurrent().getProjects(true).stream().anyMatch(p -> p.getMainCampaignOctree() != null);
		RvTranslation tooltipTxt = hasPointCloud? new RvTranslation("NavigationToolbar.displayCloud") : new RvTranslation("NavigationToolbar.displayCloud.noCloud");
		RvButton hideCloud = new RvButton(BUTTON_FIT,tooltipTxt);
		final Paint paintIfFalse =  image(ICONS_NAVIGATION_TOOLBAR.resolve("cloud_empty.png"), BUTTON_FIT, toolbar);
		// The click shows all projects' main campaign clouds when none is displayed in this panel,
		// and hides them otherwise, targeting the 3D view frame type.
		hideCloud.setClickAction(e->appState.doDisplayAllProjectsMainCampaignPointClouds(!toolbar.getPanel().isSomeMainCampaignPointCloudsDisplayed(), RvAppState.FrameType.VIEW3D));
		if(hasPointCloud) {
			final Paint paintIfTrue = image(ICONS_NAVIGATION_TOOLBAR.resolve("cloud_display.png"), BUTTON_FIT, toolbar);
			initStatesButton(hideCloud, paintIfTrue, paintIfFalse, toolbar.getPanel()::isSomeMainCampaignPointCloudsDisplayed);
		}
		else
		{
			// Without a cloud, both states use the empty-cloud icon, so the button looks the same
			// whatever the condition returns.
			initStatesButton(hideCloud, paintIfFalse, paintIfFalse, toolbar.getPanel()::isSomeMainCampaignPointCloudsDisplayed);
		}
		toolbar.addChild(hideCloud);
	}

	private static void addFlyWalkButton(NavigationToolbar toolbar)
	{
		// The walk/fly toggle exists only for a 3D panel; other panels log an error and get no
		// button.
		if(!(toolbar.getPanel() instanceof RvPanel3D))
		{
			Rvlog.logger.error("addFlyWalkButton - Panel object must be an instance of RvPanel3D !");
			return;
		}
		final RvPanel3D panel3D = (RvPanel3D)toolbar.getPanel();
		var btn = new RvButton(BUTTON_FIT,new RvTranslation("NavigationToolbar.toggleNavigationMode"));
		final Paint paintIfFalse =  image(ICONS_NAVIGATION_TOOLBAR.resolve("plane.png"), BUTTON_FIT, toolbar);
		final Paint paintIfTrue = image(ICONS_NAVIGATION_TOOLBAR.resolve("steps.png"), BUTTON_FIT, toolbar);
		// The steps icon shows while walk mode is on, the plane icon otherwise; the hover shows
		// the other icon.
		BooleanSupplier condition = panel3D::isWalkMode;
		initStatesButton(btn,paintIfTrue,paintIfFalse,condition);
		btn.setClickAction(e->panel3D.toggleWalkMode());
		toolbar.addChild(btn);
	}

	/**
	 * Also 3D-only: a single icon for both states, and a click that adjusts the camera to human
	 * height.
	 */
	private static void addHumanHeightButton(NavigationToolbar toolbar)
	{
		if(!(toolbar.getPanel() instanceof RvPanel3D))
		{
			Rvlog.logger.error("addHumanHeightButton - Panel object must be an instance of RvPanel3D !");
			return;
		}
		final RvPanel3D panel3D = (RvPanel3D)toolbar.getPanel();
		final PaintHelpers.ImgPaint image = image(ICONS_NAVIGATION_TOOLBAR.resolve("HumanHeight.png"), BUTTON_FIT, toolbar);
		var btn = new RvButton(image, image,DARK_GRAY.brighter(),new RvTranslation("NavigationToolbar.humanHeight"),EVT_TYPE_MOUSE_PRESSED,EVT_TYPE_MOUSE_RELEASED);
		btn.setClickAction(e->panel3D.adjustToHumanHeight());
		toolbar.addChild(btn);
	}

	/**
	 * The idle paint follows the condition and the hover paint its inverse, so hovering previews
	 * the state a click would give. Example: with walk mode on, idle shows steps and hover shows
	 * plane. The supplier itself is handed to condition, not one evaluated value.
	 */
	private static void initStatesButton(@NotNull RvButton button,@NotNull Paint paintIfTrue,@NotNull Paint paintIfFalse,@NotNull BooleanSupplier conditionSupplier)
	{
		// idle state
		var paint = condition(paintIfTrue, paintIfFalse,conditionSupplier);
		PaintHelpers.setIdlePaint(button,paint);

		// hovered state (inverted condition)
		paint = condition(paintIfFalse, paintIfTrue,conditionSupplier);
		PaintHelpers.setHoverPaint(button,paint);
	}

	/**
	 * The sub-toolbar is added before its switch button, so it precedes the button among the
	 * toolbar's children; the click flips its visibility.
	 */
	private static void addMoveAroundSubToolbar(NavigationToolbar mainToolbar)
	{
		final NavigationToolbar moveSubToolbar = createSubToolbar(mainToolbar, MOVE_AROUND);
		mainToolbar.addChild(moveSubToolbar);
		
		PaintHelpers.ImgPaint defaultImg = PaintHelpers.image(ICONS_NAVIGATION_TOOLBAR.resolve("rotations.png"), BUTTON_FIT, mainToolbar);
		PaintHelpers.ImgPaint selectedImage = PaintHelpers.image(ICONS_NAVIGATION_TOOLBAR.resolve("rotations_selected.png"), BUTTON_FIT, mainToolbar);
		RvSwitchButton moveToolbarButton = new RvSwitchButton(defaultImg,defaultImg,selectedImage,DARK_GRAY.brighter(), new RvTranslation("NavigationToolbar.movement"),EVT_TYPE_MOUSE_PRESSED,EVT_TYPE_MOUSE_RELEASED);

		moveToolbarButton.setClickAction(e -> moveSubToolbar.setVisible(!moveSubToolbar.isVisible()));
		mainToolbar.addChild(moveToolbarButton);
	}

	/**
	 * Same pattern as addMoveAroundSubToolbar, with the translation icons and the MOVE_LEGACY
	 * buttons.
	 */
	private static void addMoveLegacySubToolbar(NavigationToolbar mainToolbar)
	{
		final NavigationToolbar moveLegacySubToolbar = createSubToolbar(mainToolbar, MOVE_LEGACY);
		mainToolbar.addChild(moveLegacySubToolbar);

		final PaintHelpers.ImgPaint img = PaintHelpers.image(ICONS_NAVIGATION_TOOLBAR.resolve("translation.png"), BUTTON_FIT, mainToolbar);
		final PaintHelpers.ImgPaint imgSelected = PaintHelpers.image(ICONS_NAVIGATION_TOOLBAR.resolve("translation_selected.png"), BUTTON_FIT, mainToolbar);

		final RvSwitchButton switchButton = new RvSwitchButton(img, img, imgSelected, DARK_GRAY.brighter(), new RvTranslation("NavigationToolbar.translation"), EVT_TYPE_MOUSE_PRESSED, EVT_TYPE_MOUSE_RELEASED);
		switchButton.setClickAction(e -> moveLegacySubToolbar.setVisible(!moveLegacySubToolbar.isVisible()));
		mainToolbar.addChild(switchButton);
	}
}
