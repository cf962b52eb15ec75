package settings;

import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import object.misc.RvPovItemHelper;
import object.obj3d.volumes.RvMeshItem;

import pov.PovRepresentation;
import pov.RvLocator;
import pov.panoramic.PanoramicPovBranchGroup;

import preferences.CADPerfPresets;
import preferences.QualityDB;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.graphics.RvDisplayManagerTopView2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * All static variables related to the settings of the software.
 * <BR>One definition (value) per software setting.
 */
public class RvGraphicalSettings {
	/**
	 * Selects between the HIGHEND and LOWEND distance pairs in getMaxDistanceStations and
	 * getMaxDistanceObjects; nothing in this class changes it.
	 */
	public static boolean IS_HIGHPERF = false;
	
	/**
	 * Each constant is a Consumer that redraws one panel in its own way, so
	 * SETTING_REDRAW_METHOD.accept(panel) applies the configured strategy without the caller
	 * branching on it.
	 */
	public static enum RedrawMethod implements Consumer<RvPanel> {
		/**
		 * Asks the panel's canvas for a plain repaint.
		 */
		REPAINT {
			@Override
			public void accept(final RvPanel p) { p.canvas().repaint(); } },
		/**
		 * Schedules a redraw through the canvas look-at path instead of repainting directly.
		 */
		LOOKAT {
			@Override
			public void accept(final RvPanel p) { p.canvas().scheduleRedrawViaLookAt(); } },
		/**
		 * Runs the look-at scheduling first and then the repaint, in that order.
		 */
		BOTH {
			@Override
			public void accept(final RvPanel p) { LOOKAT.accept(p); REPAINT.accept(p); } },
		NOP { // does nothing
			@Override 
			public void accept(final RvPanel p) {} };
		
		/**
		 * Matches the upper-cased input against the constant names, so "both" gives BOTH, while an
		 * unknown text such as "paint" gives NOP rather than an exception. A null input throws on
		 * toUpperCase. It is an instance method, so it is reached through any constant.
		 */
		RedrawMethod fromString(final String s) {
			// Linear scan over the four constants; the first name equal to the upper-cased text
			// wins.
			for (final RedrawMethod m : values()) if (m.name().equals(s.toUpperCase())) return m;
			// Fallback for unmatched text: NOP redraws nothing.
			return NOP;
		}
	}
	//******************************************************************* temp variables
	/**
	 * True = Does not use texture to represent icons in point of view and in minimap;
	 */
	public static boolean SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = false;
	/**
	 * True = icons always in front of items in pov;
	 */
	public static boolean SETTING_MODE_SANS_ECHEC_ICON_POV = false;
	/**
	 * True = single view pov;
	 */
	public static boolean SETTING_MODE_SANS_ECHEC_SINGLE_VIEW = false;
	/**
	 * True = Creates duplicate texture objects to avoid a bug linked to Eye seperation;
	 */
	public static boolean SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG = true;
	/**
	 * True = show the stations.
	 */
	public static boolean SETTING_SHOW_STATIONS = RvAppState.SETTING_SHOW_STATIONS;
	/**
	 * True = Draw the brush stroke in point of view.
	 */
	public static boolean SETTING_DRAW_OVERLAY = RvAppState.SETTING_DRAW_OVERLAY;
	/**
	 * True = Use keyPlan.
	 */
	public static boolean SETTING_WITH_KEYPLAN = RvAppState.SETTING_WITH_KEYPLAN;
	/**
	 * True = apply gamma Correction before new texture setting
	 */
	public static boolean SETTING_WITH_GAMMA_CORRECTION = RvAppState.SETTING_WITH_GAMMA_CORRECTION;	
	/**
	 * True = use Clashmap
	 */
	public static boolean SETTING_WITH_CLASHMAP = RvAppState.SETTING_WITH_CLASHMAP;
	/**
	 * Smoothness temporal transitions simultanéousement entre deux photos :
	 */
	public static boolean SETTING_WITH_SMOOTH_TRANSITION = RvAppState.SETTING_WITH_SMOOTH_TRANSITION;
	/**
	 * True = allow curtain for fast image display if ram is low :
	 */
	public static boolean SETTING_WITH_CURTAIN = RvAppState.SETTING_WITH_CURTAIN;
	/**
	 * True = change Locator using multithread.
	 */
	public static boolean SETTING_CHANGE_LOCATOR_MULTITHREAD = RvAppState.SETTING_CHANGE_LOCATOR_MULTITHREAD;
	/**
	 * True = show site Tree panel 
	 */
	public static boolean SETTING_WITH_SITE_TREE_PANEL = RvAppState.SETTING_WITH_SITE_TREE_PANEL;
	/**
	 * True = show group Tree panel
	 */
	public static boolean SETTING_WITH_GROUP_TREE_PANEL = RvAppState.SETTING_WITH_GROUP_TREE_PANEL;
	/**
	 * True = show search panel
	 */
	public static boolean SETTING_WITH_SEARCH_PANEL = RvAppState.SETTING_WITH_SEARCH_PANEL;
	/**
	 * True = show property panel. IE Annotation property
	 */
	public static boolean SETTING_WITH_PROPERTY_PANEL = RvAppState.SETTING_WITH_PROPERTY_PANEL;
	/**
	 * True = shows group view panel
	 */
	public static boolean SETTING_WITH_GROUP_BROWSER = RvAppState.SETTING_WITH_GROUP_BROWSER;
	/**
	 * True = shows site view panel. Keyplan view.
	 */
	public static boolean SETTING_WITH_SITE_BROWSER = RvAppState.SETTING_WITH_SITE_BROWSER;
	/**
	 * True = shows model view panel. Object view panel
	 */
	public static boolean SETTING_WITH_MODEL_BROWSER = RvAppState.SETTING_WITH_MODEL_BROWSER;
	/**
	 * Display annotations using a single Texture
	 */
	public static boolean SETTING_ANNOTATIONS_SINGLETEXTURE = RvAppState.SETTING_ANNOTATIONS_SINGLETEXTURE;
	/**
	 * Compass panel in point of view :
	 */
	public static boolean SETTING_WITH_COMPASS = RvAppState.SETTING_WITH_COMPASS;
	/**
	 * true for downsizing fullresolution images in point of view and in 3D view.
	 */
	public static boolean SETTING_DOWNSIZE_FULLRESO = RvAppState.SETTING_DOWNSIZE_FULLRESO;
	/**
	 * true for downsizing annotation images in point of view and in 3D view.
	 */
	public static boolean SETTING_DOWNSIZE_ANNOTATION = RvAppState.SETTING_DOWNSIZE_ANNOTATION;
	/**
	 * True = shows 3D view panel in the navigation panel.
	 */
	public static boolean SETTING_WITH_3DVIEW = RvAppState.SETTING_WITH_3DVIEW;
	/**
	 * True = shows plan view panel in the navigation panel.
	 */
	public static boolean SETTING_WITH_TOPVIEW = RvAppState.SETTING_WITH_TOPVIEW;
	
	/**
	 * True = activate use of OpenGL mipmaps.
	 */
	public static boolean SETTING_MIPMAPPING = true;
	/**
	 * True = Mipmap use on UHD scans.
	 */
	public static boolean SETTING_MIPMAPPING_UHD = true;
	/**
	 * False = Do not load the fullResolution until IT of fullResolution PanoramicPOVBranchGroup is reached. Avoid memory overload
	 * True = Do the opposite :
	 */
	public static boolean SETTING_LOAD_FULLRESO = true;
	/**
	 * If we are in QuickMode, should the CAD be filtered (transparent and not selectable)
	 */
	public static boolean DISABLE_CAD_IN_QUICKMODE = true;
	
	/**
	 * Defines the quality of the DB used in the app. Use {@link #getQualityDB()}
	 * @see #setDownsizeDB(boolean)
	 */
	@NotNull
	private static QualityDB s_eQualityDB = QualityDB.HIGH;
	
	/**
	 * True = Optimise room in scene, to optimize CPU performance.
	 */
	public static boolean SETTING_OPTIMIZE_RENDERING = true;	
	/**
	 * True = optimize Room with multiThread Process.
	 * False = Only one thread.
	 */
	public static boolean SETTING_OPTIMIZE_RENDERING_MULTITHREAD = true;
	/**
	 * True = use Live or fast mode for visualization.
	 */
	public static boolean SETTING_DEFAULT_LIVE_EPC = PovRepresentation.DEFAULT_LIVE_EPC;
	/**
	 * True = Showing items in point of view (notes, selectbox, etc...)
	 */
	public static boolean SHOW_ITEMS = true;
	/**
	 * True = Allow showing of items in point of view if pictures are in uhd mode (may impact performance)
	 */
	public static boolean SHOW_ITEMS_IN_UHD = false;  


	
	/**
	 * Seeded into the manager by initialize_SystemVariables and read back with getString; the
	 * "false" fallback there only applies if the key is absent from the manager.
	 */
	public static boolean ALLOW_QUICK_MODE = true;
	/**
	 * Read back the same way as ALLOW_QUICK_MODE, with a "false" fallback when the key is missing.
	 */
	public static boolean START_IN_QUICK_MODE = true;
	/**
	 * True = start in quick mode if network allocator
	 */
	public static boolean START_IN_QUICK_MODE_IF_NETWORK = true;

	/**
	 * Display Preview panel if true
	 */
	public static boolean SETTING_NAVIGATION_PANEL_LAYOUT = false;
	/**
	 * True = put Pagination panel in the top right view panel
	 */
	public static boolean SETTING_NAVIGATION_PANEL_PANO = false;
	/**
	 * If true, the 3DView is placed on (internal) top and navigation panel is on (external) bottom 
	 */
	public static boolean SETTING_NAVIGATION_PANEL_3D = true;
	/**
	 * Maximum distance to the stations on a low-end computer.
	 * @see #getMaxDistanceStations()
	 */
	public static int SETTING_MAX_DISTANCE_STATIONS_LOWEND = 50;
	/**
	 * Maximum distance to the objects on a low-end computer.
	 * @see #getMaxDistanceObjects()
	 */
	public static int SETTING_MAX_DISTANCE_OBJECTS_LOWEND = 12;
	/**
	 * Maximum distance to the stations on a high-end computer.
	 * @see #getMaxDistanceStations()
	 */
	public static int SETTING_MAX_DISTANCE_STATIONS_HIGHEND = 100;
	/**
	 * Maximum distance to the objects on a high-end computer.
	 * @see #getMaxDistanceObjects()
	 */
	public static int SETTING_MAX_DISTANCE_OBJECTS_HIGHEND = 20;

	/**
	 * Persisted under the same key name and read back through a (String) cast and
	 * Boolean.parseBoolean.
	 */
	public static boolean SETTING_SHOW_3D_FOV_ON_PLAN = false;
	/**
	 * When picking from the 3D, should the scans be forced to the precise depthbuffer? This may make the system slower.
	 */
	public static boolean AUTOCOMPUTE_PRECISE_BEST_LOCATOR = false;
	/**
	 * TRUE = sioCs will be loaded for geographical and Coordinate system conversion 
	 */
	public static boolean INIT_SIOC_ONSTART = true;
	/**
	 * Display the "displayIcons" on stations in the POV panel at startup (can be toggled later)
	 */
	public static boolean DISPLAY_DISPLAYPARAM_ICON = true;
	/**
	 * At start, should the Orientation Helper be activated
	 */
	public static boolean DISPLAY_ORIENTATION_HELPER = false;
	
	/**
	 * Default item transparency
	 */
	public static float ITEM_DEFAULT_TRANSPARENCY = 0.0f;
	
	/**
	 * Selected item color, visible only when {@link #SETTING_COLORIZE_SELECTION} = true
	 */
	public static Color ITEM_SELECTED_COLOR = Color.GREEN;
	
	/**
	 * Should the selected item be displayed in color
	 */
	public static boolean SETTING_COLORIZE_SELECTION = false;


	
	/**
	 * With the defaults this gives 100 on a high-performance machine and 50 otherwise; both
	 * numbers can be replaced by the graphical configuration files.
	 */
	public static int getMaxDistanceStations() {
		// IS_HIGHPERF alone picks the branch; the two distance fields are not compared with each
		// other.
		if(IS_HIGHPERF) return SETTING_MAX_DISTANCE_STATIONS_HIGHEND;
		else return SETTING_MAX_DISTANCE_STATIONS_LOWEND;
	}
	/**
	 * Same choice as getMaxDistanceStations, giving 20 or 12 with the default values.
	 */
	public static int getMaxDistanceObjects() {
		// High-end value when IS_HIGHPERF is set, low-end value otherwise.
		if(IS_HIGHPERF) return SETTING_MAX_DISTANCE_OBJECTS_HIGHEND;
		else return SETTING_MAX_DISTANCE_OBJECTS_LOWEND;
	}

	/**
	 * SETTING_BWINTENSITY_MIN
	 */
	public static int SETTING_BWINTENSITY_MIN = 0;

	/**
	 * SETTING_BWINTENSITY_MAX
	 */
	public static int SETTING_BWINTENSITY_MAX = 255;

	/**
	 * SETTING_INTENSITY_MIN
	 */
	public static int SETTING_INTENSITY_MIN = 0;

	/**
	 * SETTING_INTENSITY_MAX
	 */
	public static int SETTING_INTENSITY_MAX = 255;
	
	/**
	 * SETTING_BRIGHTNESS [-1.0f,1.0f]
	 */
	public static float SETTING_BRIGHTNESS = 0.0f;
	
	/**
	 * SETTING_BWBRIGHTNESS [-1.0f,1.0f]
	 */
	public static float SETTING_BWBRIGHTNESS = 0.0f;

	/**
	 * SETTING_CONTRAST range is [0.0,2.0]
	 */
	public static float SETTING_CONTRAST = 1.0f;

	/**
	 * SETTING_BWCONTRAST range is [0.0,2.0]
	 */	
	public static float SETTING_BWCONTRAST = 1.0f;

	/**
	 * Equals intToContrast(100), the top of the contrast slider range.
	 */
	public final static float MAX_CONTRAST = 2f;
	
	/**
	 * SETTING_SATURATION range is [0.0,5.0]
	 */
	public static float SETTING_SATURATION = 1.0f;
	
	/**
	 * Equals intToSaturation(100), the value every slider position of 100 or more maps to.
	 */
	public final static float  MAX_SATURATION = 5f;
	
	/**
	 * One captured colour adjustment request; apply performs it on the static settings and then
	 * tells the current application state that graphical settings changed.
	 */
	public static class SettingsUpdate {
		/**
		 * Flag precedence in apply: reinit beats saturation, which beats brightness/contrast;
		 * m_isIncrease is ignored on reinit.
		 */
		private boolean m_isReinit, m_isIncrease, m_isForSaturation;

		/**
		 * Only stores the three flags; nothing is changed until apply runs.
		 */
		public SettingsUpdate(final boolean isReinit, final boolean isIncrease, final boolean isForSaturation) {
			m_isReinit = isReinit;
			m_isIncrease = isIncrease;
			m_isForSaturation = isForSaturation;
		}
		
		/**
		 * Chooses colour or black-and-white parameters from the latest active point-of-view panel,
		 * applies exactly one kind of change, then broadcasts ON_UPDATE_GRAPHICAl_SETTINGS with
		 * this object attached.
		 */
		public void apply() {
			// The latest active panel decides which parameter set a brightness/contrast step
			// touches.
			final RvPanelPointOfView lac =  RvPanelPointOfView.getLatestActive();
			// False when there is no active panel or its image mode is GRAY, so in those cases the
			// BW brightness and contrast are stepped.
			final boolean isColor = lac != null && lac.imageType().getMode() != RvLocator.ImageMode.GRAY;
			// Reinit restores the snapshot taken at the end of the last successful load, or the
			// class defaults if no load has completed.
			if (m_isReinit) RvGraphicalSettings.reinitColorValues();
			else if (m_isForSaturation) RvGraphicalSettings.enhanceSaturation(m_isIncrease);
			else RvGraphicalSettings.enhanceLumAndContrast(m_isIncrease, isColor);
			
			// The notification runs after the static values have changed, so listeners read the
			// new settings.
			RvAppState.ifCurrent(it -> it.processChangeInApplication(
					RvAppState.OperationType.ON_UPDATE_GRAPHICAl_SETTINGS, this));
		}
	}

	/** settings how the panels should be redrawn (used mostly for debugging) */
	public static RedrawMethod SETTING_REDRAW_METHOD = RedrawMethod.LOOKAT;

	/** default values, e.g. theses at start. Usefull for the button "default values"*/
	private static final int[]   STARTING_MINMAX_VALUES = {
		SETTING_BWINTENSITY_MIN, SETTING_BWINTENSITY_MAX, 
		SETTING_INTENSITY_MIN, SETTING_INTENSITY_MAX};
	/**
	 * Snapshot of brightness, contrast and saturation, {0, 1, 1} at class load;
	 * load_ConfigurationGraphical overwrites it with the loaded values and reinitColorValues
	 * copies it back.
	 */
	private static final float[] STARTING_COLOR_VALUES = {
		SETTING_BRIGHTNESS, SETTING_CONTRAST, SETTING_SATURATION};
	/**
	 * Snapshot of BW brightness and contrast, {0, 1} at class load, refreshed and restored the
	 * same way as the colour snapshot.
	 */
	private static final float[] STARTING_BW_VALUES = {
		SETTING_BWBRIGHTNESS, SETTING_BWCONTRAST};
	
	//******************************************************************* steps for ContrastBrightnessTool
	
	
	/**
	 * forward/backward step in the brightness processing.
	 */
	private static final int DEFAULT_ENHANCE_INCREMENT = 1;
	/** increment value for the saturation */
	private static final int DEFAULT_SATURATION_INCREMENT = 3;		
	
	public static final boolean FORCE_CHECK_QUADRO = false;
	
	//******************************************************************* scale methods for ContrastBrightnessTool
    public static float intToBrightness(final int value) {
        // Slider value to brightness: value*2/200 is value/100, so -100..100 becomes -1.0..1.0;
        // for example 25 gives 0.25.
        return (value * 2f) / 200f;
    }
    /**
     * Inverse of intToBrightness with rounding: 0.25 gives round(25.0) = 25.
     */
    public static int brightnessToInt(final float value) { return Math.round(value * 200f / 2f); }
    
    /**
     * Slider value to contrast: value/100 + 1, so -100..100 becomes 0.0..2.0 and 50 gives 1.5.
     */
    public static float intToContrast(final int value) {
    	// Width of one unit on the contrast scale; with 1 the mapping is a plain shift of
    	// value/100 by one.
    	final float span=1f;
        // 0 on the slider is the neutral contrast 1.0.
        float val= span*(value / 100f) + 1.0f;
        // Only value -100 lands exactly on 0.0; that case is replaced by 0.001 so contrast is
        // never exactly zero.
        if(val==0f){
        	// Smallest contrast this conversion returns.
        	return 0.001f;
        }else{
        	// Every other slider value maps straight through the linear formula.
        	return val;        	
        }
    }
    /**
     * Inverse of intToContrast: (value - 1) * 100, rounded; 1.5 gives 50 and the clamped 0.001
     * gives round(-99.9) = -100, so the round trip is kept.
     */
    public static int contrastToInt(final float value) {
    	// Must match the span used in intToContrast or the two conversions stop being inverses.
    	final float span=1f;
    	// Removes the neutral 1.0 offset before scaling.
    	final float val=value-1f;
    	// Rounding absorbs float error, e.g. 1.01f - 1 becoming 0.00999... still gives 1.
    	return Math.round((val*100f) / span);
    }

    /**
     * Piecewise slider-to-saturation map: -100..0 becomes 0.0..1.0 (one unit per 100 steps) and
     * 0..100 becomes 1.0..5.0 (four units per 100 steps), so -50 gives 0.5 and 50 gives 3.0.
     */
    public static float intToSaturation(final int value) {
        // Anything at or above 100 is clamped to the maximum saturation.
        if (value >= 100) return 5.0f; 
        // Anything at or below -100 is clamped to zero saturation.
        if (value <= -100) return 0.0f;
        // Neutral position returns exactly 1.0.
        if (value == 0 ) return 1.0f;

        // Negative side: -25 gives 1 - 0.25 = 0.75.
        if (value < 0 ) return (1.0f + ( value / 100.0f ) );
        // Positive side is four times steeper: 25 gives 1 + 4*0.25 = 2.0.
        return 1.0f + ( 4.0f * (value / 100.0f ) );
    }
    /**
     * Inverse of intToSaturation, clamping to -100..100: 3.0 gives round(100*2/4) = 50 and 0.5
     * gives round(-50) = -50.
     */
    public static int saturationToInt(final float value) {
        // Saturation 5.0 or more is the top slider position.
        if (value >= 5.0f) return 100; 
        // Zero or negative saturation is the bottom slider position.
        if (value <= 0.0f) return -100;
        // Below neutral, one slider step is 0.01 of saturation.
        if (value < 1.0f) return Math.round(100.0f * (value - 1.0f));
        // At or above neutral, one slider step is 0.04 of saturation, matching the factor 4 in
        // intToSaturation.
        return Math.round(100.0f * (value - 1.0f) / 4.0f );
    }

	
    
    
    
	/**
	 * Not seeded by initialize_SystemVariables, so only a configuration file containing
	 * TOUCH_PANEL_LEFT_PANEL_WIDTH changes it; otherwise the current value is kept.
	 */
	public static int TOUCH_PANEL_LEFT_PANEL_WIDTH=500;
    
    
    
    
	

	/**
	 * True for every quality that QualityDB ranks above NONE.
	 */
	public static boolean isLoadDB() { return getQualityDB().isBetterThan(QualityDB.NONE); }
	/**
	 * Legacy boolean mapped onto the quality enum: true sets HIGH, false sets NONE, replacing
	 * whatever quality was set before.
	 */
	@Deprecated public static void setLoadDB(final boolean b) { setQualityDB(b ? QualityDB.HIGH : QualityDB.NONE); }
	/**
	 * Legacy boolean mapped onto the quality enum: true sets MEDIUM, false sets HIGH, also
	 * replacing the previous quality.
	 */
	@Deprecated public static void setDownsizeDB(final boolean b) { setQualityDB(b ? QualityDB.MEDIUM : QualityDB.HIGH); }
	
	/** What quality should the DB be used for */
	@NotNull public static QualityDB getQualityDB() { return s_eQualityDB; }
	/** sets the DB to the new quality; always returns true */
	public static boolean setQualityDB(@NotNull final QualityDB eQualityDB) {
		// A null argument throws NullPointerException with this message, and the stored quality
		// then stays unchanged.
		s_eQualityDB = Objects.requireNonNull(eQualityDB, "DB Quality cannot be null!");
		return true;
	}

	/**
	 * Picking counts as precise only when the quality's picking dimensions are ORIG.
	 */
	public static boolean isPrecisePicking() {if(getQualityDB().getDimPicking()==CanvasDimensions.ORIG) return true; else return false; }
	/**
	 * Rendering counts as precise only when the quality's render dimensions are Z.
	 */
	public static boolean isPreciseRender() {if(getQualityDB().getDimRender()==CanvasDimensions.Z) return true; else return false; }
	
	

	//**************************************************************************************************
	// Touch related parameters
	
	public static float TOUCH_PANEL_ROW_INCREASE = 1.6f;
	/**
	 * Loaded from the key "TOUCH_PANEL_FONT", not from a key named after this field.
	 */
	public static float TOUCH_PANEL_FONT_INCREASE = 25.0f;

	
	// display polygones in 2D by their OCS station class
	public static boolean DISPLAY_ICONS_FROM_STATION_SHAPE=false;

	
	//**************************************************************************************************

	/** Configuration manager for object settings "Config" file */
	private RvConfigurationManager m_cmGraphical = new RvConfigurationManager();

	/** File exist in application directory    for application and for user*/
	private boolean app_configFile_Exist = false;
	/** File exist in app Projet directory   for graphical parameters*/ 
	private boolean project_configFile_Exist = false;

	/**
	 * The same file name is looked up in the application data directory, the main project's data
	 * directory and the OS user application data directory; the user copy is also the one the save
	 * methods write.
	 */
	public static final String GRAPHIC_CONFIG_FILENAME = "graphical.conf";

	/**
	 * Only seeds the defaults; load_ConfigurationGraphical must be called afterwards for any file
	 * values to take effect.
	 */
	public RvGraphicalSettings(final RvAppState appState) {
		// Seeding uses the static values as they are at construction time, so changes made to the
		// statics before this call become the defaults.
		initialize_SystemVariables(appState);
	}

	/**
	 * Puts every known key into the manager with the current value, so keys that no configuration
	 * file mentions still resolve to the present defaults during load. Keys that load reads
	 * through a (String) cast are seeded as strings; the appParam, mesh and octree values are
	 * stored as they are and read back with getDouble, getInt, getFloat or getBoolean.
	 */
	public void initialize_SystemVariables(final RvAppState appState) {
		//******************************************************************
		m_cmGraphical.setConfigurationItem("VERSIONDATE","");
		// Written as String.valueOf so that load can cast it back to String and parse it with
		// Boolean.parseBoolean.
		m_cmGraphical.setConfigurationItem("SETTING_MODE_SANS_ECHEC_ICON_TEXTURE" ,String.valueOf(SETTING_MODE_SANS_ECHEC_ICON_TEXTURE));
		m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING"                   ,String.valueOf(SETTING_MIPMAPPING));
		m_cmGraphical.setConfigurationItem("SETTING_OPTIMIZE_RENDERING"            ,String.valueOf(SETTING_OPTIMIZE_RENDERING));
		m_cmGraphical.setConfigurationItem("SETTING_LOAD_FULLRESO"                ,String.valueOf(SETTING_LOAD_FULLRESO));
		m_cmGraphical.setConfigurationItem("SETTING_SHOW_STATIONS"                ,String.valueOf(SETTING_SHOW_STATIONS));
		m_cmGraphical.setConfigurationItem("SETTING_DRAW_OVERLAY"                 ,String.valueOf(SETTING_DRAW_OVERLAY));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_KEYPLAN"                 ,String.valueOf(SETTING_WITH_KEYPLAN));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_GAMMA_CORRECTION"        ,String.valueOf(SETTING_WITH_GAMMA_CORRECTION));

		m_cmGraphical.setConfigurationItem("SETTING_WITH_CLASHMAP"                ,String.valueOf(SETTING_WITH_CLASHMAP));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_SMOOTH_TRANSITION"       ,String.valueOf(SETTING_WITH_SMOOTH_TRANSITION));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_CURTAIN"                 ,String.valueOf(SETTING_WITH_CURTAIN));
		m_cmGraphical.setConfigurationItem("SETTING_CHANGE_LOCATOR_MULTITHREAD"   ,String.valueOf(SETTING_CHANGE_LOCATOR_MULTITHREAD));
		m_cmGraphical.setConfigurationItem("SETTING_OPTIMIZE_RENDERING_MULTITHREAD",String.valueOf(SETTING_OPTIMIZE_RENDERING_MULTITHREAD));

		m_cmGraphical.setConfigurationItem("SETTING_WITH_SITE_TREE_PANEL"         ,String.valueOf(SETTING_WITH_SITE_TREE_PANEL));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_GROUP_TREE_PANEL"        ,String.valueOf(SETTING_WITH_GROUP_TREE_PANEL));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_SEARCH_PANEL"            ,String.valueOf(SETTING_WITH_SEARCH_PANEL));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_PROPERTY_PANEL"          ,String.valueOf(SETTING_WITH_PROPERTY_PANEL));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_GROUP_BROWSER"           ,String.valueOf(SETTING_WITH_GROUP_BROWSER));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_SITE_BROWSER"            ,String.valueOf(SETTING_WITH_SITE_BROWSER));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_MODEL_BROWSER"           ,String.valueOf(SETTING_WITH_MODEL_BROWSER));


		m_cmGraphical.setConfigurationItem("SETTING_ANNOTATIONS_SINGLETEXTURE"    ,String.valueOf(SETTING_ANNOTATIONS_SINGLETEXTURE));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_COMPASS"                 ,String.valueOf(SETTING_WITH_COMPASS));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_3DVIEW"                  ,String.valueOf(SETTING_WITH_3DVIEW));
		m_cmGraphical.setConfigurationItem("SETTING_WITH_TOPVIEW"                 ,String.valueOf(SETTING_WITH_TOPVIEW));
		m_cmGraphical.setConfigurationItem("SETTING_DOWNSIZE_FULLRESO"            ,String.valueOf(SETTING_DOWNSIZE_FULLRESO));
		m_cmGraphical.setConfigurationItem("SETTING_DOWNSIZE_ANNOTATION"          ,String.valueOf(SETTING_DOWNSIZE_ANNOTATION));
		m_cmGraphical.setConfigurationItem("SETTING_DEFAULT_LIVE_EPC"             ,String.valueOf(SETTING_DEFAULT_LIVE_EPC));
		m_cmGraphical.setConfigurationItem("SHOW_ITEMS_IN_UHD"                    ,String.valueOf(SHOW_ITEMS_IN_UHD));


		m_cmGraphical.setConfigurationItem("SETTING_NAVIGATION_PANEL_LAYOUT"      ,String.valueOf(SETTING_NAVIGATION_PANEL_LAYOUT));
		m_cmGraphical.setConfigurationItem("SETTING_NAVIGATION_PANEL_PANO"        ,String.valueOf(SETTING_NAVIGATION_PANEL_PANO));
		m_cmGraphical.setConfigurationItem("SETTING_NAVIGATION_PANEL_3D"          ,String.valueOf(SETTING_NAVIGATION_PANEL_3D));
		m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING_UHD"              ,String.valueOf(SETTING_MIPMAPPING_UHD));

		// The enum name is stored, so load can turn it back into a QualityDB by name; when no file
		// sets this key, load sees the current quality.
		m_cmGraphical.setConfigurationItem("SETTING_DEPTHBUFFER_QUALITY"          ,String.valueOf(getQualityDB().name()));
		m_cmGraphical.setConfigurationItem("ALLOW_QUICK_MODE"                     ,String.valueOf(ALLOW_QUICK_MODE));
		m_cmGraphical.setConfigurationItem("START_IN_QUICK_MODE"                  ,String.valueOf(START_IN_QUICK_MODE));
		m_cmGraphical.setConfigurationItem("START_IN_QUICK_MODE_IF_NETWORK"       ,String.valueOf(START_IN_QUICK_MODE_IF_NETWORK));
		m_cmGraphical.setConfigurationItem("DISABLE_CAD_IN_QUICKMODE"             ,String.valueOf(DISABLE_CAD_IN_QUICKMODE));


		// Mipmap limits are owned by PovRepresentation and PanoramicPovBranchGroup; seeding them
		// here lets load push file values back into those classes.
		m_cmGraphical.setConfigurationItem("SETTING_MAX_MIPMAPPING"               ,String.valueOf(PovRepresentation.MAX_MIPMAPVALUE));
		// false selects the regular limit and true the UHD limit, matching the keys used for each.
		m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING_LIMIT"             ,String.valueOf(PanoramicPovBranchGroup.getMipmapLimit(false)));
		m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING_UHD_LIMIT"         ,String.valueOf(PanoramicPovBranchGroup.getMipmapLimit(true)));
		m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_STATIONS_LOWEND"     ,String.valueOf(SETTING_MAX_DISTANCE_STATIONS_LOWEND));
		m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_OBJECTS_LOWEND"      ,String.valueOf(SETTING_MAX_DISTANCE_OBJECTS_LOWEND));
		m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_STATIONS_HIGHEND"    ,String.valueOf(SETTING_MAX_DISTANCE_STATIONS_HIGHEND));
		m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_OBJECTS_HIGHEND"     ,String.valueOf(SETTING_MAX_DISTANCE_OBJECTS_HIGHEND));
		//CONTRAST AND RADIOMETRY PARAMETERS
		m_cmGraphical.setConfigurationItem("SETTING_BWINTENSITY_MIN", String.valueOf(SETTING_BWINTENSITY_MIN));
		m_cmGraphical.setConfigurationItem("SETTING_BWINTENSITY_MAX", String.valueOf(SETTING_BWINTENSITY_MAX));
		// Brightness is stored on the slider scale: 0.0 becomes "0", 0.5 would become "50".
		m_cmGraphical.setConfigurationItem("SETTING_BWBRIGHTNESS", String.valueOf(brightnessToInt(SETTING_BWBRIGHTNESS)));
		// Contrast 1.0 is stored as "0"; load reverses it with intToContrast.
		m_cmGraphical.setConfigurationItem("SETTING_BWCONTRAST", String.valueOf(contrastToInt(SETTING_BWCONTRAST)));
		m_cmGraphical.setConfigurationItem("SETTING_INTENSITY_MIN", String.valueOf(SETTING_INTENSITY_MIN));
		m_cmGraphical.setConfigurationItem("SETTING_INTENSITY_MAX", String.valueOf(SETTING_INTENSITY_MAX));
		m_cmGraphical.setConfigurationItem("SETTING_BRIGHTNESS", String.valueOf(brightnessToInt(SETTING_BRIGHTNESS)));
		m_cmGraphical.setConfigurationItem("SETTING_CONTRAST", String.valueOf(contrastToInt(SETTING_CONTRAST)));
		// Saturation 1.0 is stored as "0"; load reverses it with intToSaturation.
		m_cmGraphical.setConfigurationItem("SETTING_SATURATION", String.valueOf(saturationToInt(SETTING_SATURATION)));
		m_cmGraphical.setConfigurationItem("SETTING_SHOW_3D_FOV_ON_PLAN", String.valueOf(SETTING_SHOW_3D_FOV_ON_PLAN));
		m_cmGraphical.setConfigurationItem("AUTOCOMPUTE_PRECISE_BEST_LOCATOR", String.valueOf(AUTOCOMPUTE_PRECISE_BEST_LOCATOR));
		// Stored as the raw prefix string, without conversion.
		m_cmGraphical.setConfigurationItem("DISPLAYICON_SCANUHD_AS", RvPovItemHelper.displayScanUhdPrefix);
		m_cmGraphical.setConfigurationItem("DISPLAY_DISPLAYPARAM_ICON", String.valueOf(DISPLAY_DISPLAYPARAM_ICON));
		
		//appParam
		m_cmGraphical.setConfigurationItem("ANNOTATION3D_ITEM_DEFAULT_SIZE", appState.configurationManager().getDouble("ANNOTATION3D ITEM DEFAULT SIZE", 0.1));
		m_cmGraphical.setConfigurationItem("STATION_ITEM_DEFAULT_SIZE", appState.configurationManager().getDouble("STATION ITEM DEFAULT SIZE", 0.1));
		m_cmGraphical.setConfigurationItem("STATION_DISPLAY_DISTANCE_THRESHOLD", appState.configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", 10.0));
		m_cmGraphical.setConfigurationItem("ITEM_DISPLAY_DISTANCE_THRESHOLD", appState.configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", 10.0));
		// Stored as the current static value; load reads it back with getInt and this same value
		// as fallback.
		m_cmGraphical.setConfigurationItem("NBPOINTS_HUGE_MESH_THRESHOLD", RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD);

		// Octree tuning values are taken from their owning classes and written back into them by
		// load.
		m_cmGraphical.setConfigurationItem("MODEL3DOCTREETINYSIZE", RvGroupStructure.model3DOctreeTinySize);
		m_cmGraphical.setConfigurationItem("DISTANCETHRESHOLDTINYSIZE", RvGroupStructure.distanceThresholdTinySize_DEPRECATED);
		m_cmGraphical.setConfigurationItem("OCTREEROOTHALFSIZE", RvGroupStructure.octreeRootHalfSize);

		m_cmGraphical.setConfigurationItem("TRIANGLESBUDGET_DEFAULT", RvModel3DOctree.nbTrianglesMaxForceDisplay);
		m_cmGraphical.setConfigurationItem("MINPIXELSIZEDISPLAY_DEFAULT", RvModel3DOctree.nbPixelsMinForAnElement);
		m_cmGraphical.setConfigurationItem("DISTANCEFORCEDISPLAY_DEFAULT", RvModel3DOctree.distanceThreshold);
		
		// Stored as is and read back with getBoolean.
		m_cmGraphical.setConfigurationItem("DISPLAY_MODEL_PIVOTS", RvDEItem.displayPivots);
		m_cmGraphical.setConfigurationItem("INIT_SIOC_ONSTART", String.valueOf(INIT_SIOC_ONSTART));
		m_cmGraphical.setConfigurationItem("DISPLAY_ORIENTATION_HELPER", String.valueOf(DISPLAY_ORIENTATION_HELPER));
		m_cmGraphical.setConfigurationItem("ITEM_DEFAULT_TRANSPARENCY", String.valueOf(ITEM_DEFAULT_TRANSPARENCY));
		// Written as "R G B" with single spaces, e.g. "0 255 0" for the default green; load splits
		// on one space and needs exactly three parts.
		m_cmGraphical.setConfigurationItem("ITEM_SELECTED_COLOR", String.valueOf(ITEM_SELECTED_COLOR.getRed()+ " "+ ITEM_SELECTED_COLOR.getGreen()+ " "+ ITEM_SELECTED_COLOR.getBlue()));
		// Current POI-in-panorama state; load passes the file value to
		// RvPanelPointOfView.setAllowPOIInPano.
		m_cmGraphical.setConfigurationItem("DISPLAY_POINT_CLOUD_FOR_POI", String.valueOf(RvPanelPointOfView.isAllowPOIInPano()));
		
		m_cmGraphical.setConfigurationItem("SETTING_COLORIZE_SELECTION", String.valueOf(SETTING_COLORIZE_SELECTION));
	}

	/**
	 * Loads the app, project and user graphical configurations, then applies them.
	 * @param altUserGraphicalConfig : A (nullable) stream in which user specific graphical configuration is downloaded */
	public void load_ConfigurationGraphical(final RvAppState appState, @Nullable final InputStream altUserGraphicalConfig)
	{
		// The path variable is reassigned before each read, so the error dialog in the catch block
		// names the last file attempted.
		Path pathGraphicConfig = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve(GRAPHIC_CONFIG_FILENAME);
		try {
			// Later reads overwrite keys set by earlier ones: app-data values, then project
			// values, then user values, with seeded defaults underneath all three.
			String msg = readConfigFile(pathGraphicConfig,
					"Loading app graphical configuration file : ", 
					"Graphical configuration for app file not found : ");

			// The project layer always comes from the current main project.
			final IRvProject main = RvProjectManager.getCurrent().getMainProject();
			pathGraphicConfig = main.getPathData().resolve(GRAPHIC_CONFIG_FILENAME);

			Rvlog.log("Trying to load project graphical configuration file : " + pathGraphicConfig);

			// A missing project file is only logged; the defaults and app values stay in force.
			msg = readConfigFile(pathGraphicConfig, 
					"Loading project graphical configuration file : ",
					"Project Graphical configuration file not found : ");

			// When a stream is supplied it replaces the user file entirely; the user file on disk
			// is not read in that case.
			if (altUserGraphicalConfig == null) {
				pathGraphicConfig = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(GRAPHIC_CONFIG_FILENAME);

				Rvlog.logger.info("Trying to load user graphical configuration file : " + pathGraphicConfig);
				msg = readConfigFile(pathGraphicConfig, "Loading user graphical configuration file : ",
						"user Graphical configuration file not found : ");
			} else {
				Rvlog.log("Trying to load user graphical configuration file from a stream.");
				// The label "stream" is what the parser receives in place of a file name.
				msg = RvUtilParsing.readConfigFile(altUserGraphicalConfig,m_cmGraphical,"stream");
			}
			
			// the legacy booleans are only used when no DB quality is configured
			final String sQuality = RvUtil.safeCastOrNull(m_cmGraphical.getConfigurationItem("SETTING_DEPTHBUFFER_QUALITY"), String.class, false);
			if (sQuality != null) {
				setQualityDB(RvUtil.valueOf(QualityDB.class, sQuality, QualityDB.MEDIUM));
			} else {
				// Legacy path: the quality is rebuilt from the old boolean keys instead of
				// SETTING_DEPTHBUFFER_QUALITY.
				Rvlog.warnf("Using the legacy DB quality booleans!");
				//If someone have changed the DB quality in its user conf, this will make sure it is correctly set 
				setDownsizeDB(Boolean.parseBoolean((String)m_cmGraphical.getConfigurationItem("SETTING_DOWNSIZE_DEPTHBUFFER")));
				setLoadDB(Boolean.parseBoolean((String)m_cmGraphical.getConfigurationItem("SETTING_LOAD_DEPTHBUFFER")));
				
				final Object configurationItem;
				// The deprecated key is only reported, never applied.
				if ((configurationItem = m_cmGraphical.getConfigurationItem("SETTING_USE_DB_Z2")) instanceof String) 
				{ final String s = (String) configurationItem; Rvlog.errorf("Graphical conf: Ignoring deprecated SETTING_USE_DB_Z2 " + s); }
			}

			// From here on, a (String) cast on a non-String item or parseInt on a missing or
			// non-numeric value throws, which jumps to the catch block and skips every assignment
			// after it; values assigned before that point are kept.
			SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MODE_SANS_ECHEC_ICON_TEXTURE"));
			SETTING_MIPMAPPING = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MIPMAPPING"));
			SETTING_OPTIMIZE_RENDERING = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_OPTIMIZE_RENDERING"));
			SETTING_LOAD_FULLRESO = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_LOAD_FULLRESO"));
			SETTING_OPTIMIZE_RENDERING_MULTITHREAD = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_OPTIMIZE_RENDERING_MULTITHREAD"));
			SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_MODE_SANS_ECHEC_ICON_TEXTURE"));
			// Chained assignment keeps this class's copy and RvAppState's copy equal.
			SETTING_SHOW_STATIONS = RvAppState.SETTING_SHOW_STATIONS = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_SHOW_STATIONS"));
			SETTING_DRAW_OVERLAY = RvAppState.SETTING_DRAW_OVERLAY = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_DRAW_OVERLAY"));
			SETTING_WITH_KEYPLAN = RvAppState.SETTING_WITH_KEYPLAN = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_KEYPLAN"));
			SETTING_WITH_GAMMA_CORRECTION = RvAppState.SETTING_WITH_GAMMA_CORRECTION = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_GAMMA_CORRECTION"));
			SETTING_WITH_CLASHMAP = RvAppState.SETTING_WITH_CLASHMAP = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_CLASHMAP"));


			SETTING_WITH_SMOOTH_TRANSITION = RvAppState.SETTING_WITH_SMOOTH_TRANSITION = Boolean.parseBoolean((String)
					m_cmGraphical.getConfigurationItem( "SETTING_WITH_SMOOTH_TRANSITION"));
			SETTING_WITH_CURTAIN = RvAppState.SETTING_WITH_CURTAIN = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_CURTAIN"));
			// Forced on regardless of the configuration; the logging loop at the end notes this
			// when the stored value is "false".
			RvAppState.SETTING_CHANGE_LOCATOR_MULTITHREAD=true;
			SETTING_CHANGE_LOCATOR_MULTITHREAD = true;

			SETTING_WITH_SITE_TREE_PANEL = RvAppState.SETTING_WITH_SITE_TREE_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_WITH_SITE_TREE_PANEL"));
			SETTING_WITH_GROUP_TREE_PANEL = RvAppState.SETTING_WITH_GROUP_TREE_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_WITH_GROUP_TREE_PANEL"));
			SETTING_WITH_SEARCH_PANEL = RvAppState.SETTING_WITH_SEARCH_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_SEARCH_PANEL"));
			SETTING_WITH_PROPERTY_PANEL = RvAppState.SETTING_WITH_PROPERTY_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_PROPERTY_PANEL"));
			SETTING_WITH_GROUP_BROWSER = RvAppState.SETTING_WITH_GROUP_BROWSER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_GROUP_BROWSER"));
			SETTING_WITH_SITE_BROWSER = RvAppState.SETTING_WITH_SITE_BROWSER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_SITE_BROWSER"));
			SETTING_WITH_MODEL_BROWSER = RvAppState.SETTING_WITH_MODEL_BROWSER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_MODEL_BROWSER"));
			SETTING_ANNOTATIONS_SINGLETEXTURE = RvAppState.SETTING_ANNOTATIONS_SINGLETEXTURE = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_ANNOTATIONS_SINGLETEXTURE"));
			SETTING_WITH_COMPASS = RvAppState.SETTING_WITH_COMPASS = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_COMPASS"));
			SETTING_WITH_3DVIEW = RvAppState.SETTING_WITH_3DVIEW = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_3DVIEW"));
			SETTING_WITH_TOPVIEW = RvAppState.SETTING_WITH_TOPVIEW = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_TOPVIEW"));
			SETTING_DOWNSIZE_FULLRESO = RvAppState.SETTING_DOWNSIZE_FULLRESO = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_DOWNSIZE_FULLRESO"));
			SETTING_DOWNSIZE_ANNOTATION = RvAppState.SETTING_DOWNSIZE_ANNOTATION = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_DOWNSIZE_ANNOTATION"));
			// The loaded value is written into PovRepresentation as well as into this class.
			SETTING_DEFAULT_LIVE_EPC = PovRepresentation.DEFAULT_LIVE_EPC = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem(
					"SETTING_DEFAULT_LIVE_EPC"));
			SHOW_ITEMS_IN_UHD = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SHOW_ITEMS_IN_UHD"));


			SETTING_NAVIGATION_PANEL_LAYOUT= Boolean.parseBoolean((String)
					m_cmGraphical.getConfigurationItem("SETTING_NAVIGATION_PANEL_LAYOUT"));
			SETTING_NAVIGATION_PANEL_PANO = 	Boolean.parseBoolean((String)
					m_cmGraphical.getConfigurationItem(	"SETTING_NAVIGATION_PANEL_PANO"));
			SETTING_NAVIGATION_PANEL_3D =   Boolean.parseBoolean((String)
					m_cmGraphical.getConfigurationItem(	"SETTING_NAVIGATION_PANEL_3D"));	

			SETTING_SHOW_3D_FOV_ON_PLAN = Boolean.parseBoolean((String)m_cmGraphical.getConfigurationItem(
					"SETTING_SHOW_3D_FOV_ON_PLAN"));
			// Only replaced when the key is present; otherwise the current value is kept.
			if(m_cmGraphical.containsConfigurationItem("AUTOCOMPUTE_PRECISE_BEST_LOCATOR")) 
				AUTOCOMPUTE_PRECISE_BEST_LOCATOR = Boolean.parseBoolean((String)m_cmGraphical.getConfigurationItem(
						"AUTOCOMPUTE_PRECISE_BEST_LOCATOR"));

			SETTING_MIPMAPPING_UHD = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MIPMAPPING_UHD"));
			// Quick-mode flags use getString with explicit fallbacks; DISABLE_CAD_IN_QUICKMODE
			// falls back to "true", the others to "false".
			RvGraphicalSettings.ALLOW_QUICK_MODE                   = Boolean.parseBoolean(m_cmGraphical.getString("ALLOW_QUICK_MODE",                  "false"));
			RvGraphicalSettings.START_IN_QUICK_MODE                = Boolean.parseBoolean(m_cmGraphical.getString("START_IN_QUICK_MODE",               "false"));
			RvGraphicalSettings.START_IN_QUICK_MODE_IF_NETWORK     = Boolean.parseBoolean(m_cmGraphical.getString("START_IN_QUICK_MODE_IF_NETWORK",    "false"));
			RvGraphicalSettings.DISABLE_CAD_IN_QUICKMODE             = Boolean.parseBoolean(m_cmGraphical.getString("DISABLE_CAD_IN_QUICKMODE",   "true"));


			// The fallback is the current value as text, so an absent key keeps it, while a
			// non-numeric value throws NumberFormatException.
			RvGraphicalSettings.SETTING_MAX_DISTANCE_STATIONS_LOWEND   = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_STATIONS_LOWEND",  String.valueOf(RvGraphicalSettings.SETTING_MAX_DISTANCE_STATIONS_LOWEND 	)));
			RvGraphicalSettings.SETTING_MAX_DISTANCE_OBJECTS_LOWEND    = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_OBJECTS_LOWEND",   String.valueOf(RvGraphicalSettings.SETTING_MAX_DISTANCE_OBJECTS_LOWEND	)));
			RvGraphicalSettings.SETTING_MAX_DISTANCE_STATIONS_HIGHEND  = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_STATIONS_HIGHEND", String.valueOf(RvGraphicalSettings.SETTING_MAX_DISTANCE_STATIONS_HIGHEND	)));
			RvGraphicalSettings.SETTING_MAX_DISTANCE_OBJECTS_HIGHEND   = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_OBJECTS_HIGHEND",  String.valueOf(RvGraphicalSettings.SETTING_MAX_DISTANCE_OBJECTS_HIGHEND	)));

			// Pushed straight into PovRepresentation; there is no local copy of the maximum mipmap
			// value.
			PovRepresentation.MAX_MIPMAPVALUE=Integer.parseInt((String)m_cmGraphical.getConfigurationItem(
					"SETTING_MAX_MIPMAPPING"));
			// Regular (non-UHD) mipmap limit.
			PanoramicPovBranchGroup.setMipmapLimit(false, 
					Integer.parseInt((String) m_cmGraphical.getConfigurationItem(
							"SETTING_MIPMAPPING_LIMIT")));
			// UHD mipmap limit.
			PanoramicPovBranchGroup.setMipmapLimit(true, 
					Integer.parseInt((String) m_cmGraphical.getConfigurationItem(
							"SETTING_MIPMAPPING_UHD_LIMIT")));


			// Not seeded, so this is null unless a configuration file sets the key.
			final String method = m_cmGraphical.getString("SETTING_REDRAW_METHOD", null);
			if (method != null) {
				// valueOf is case-sensitive, unlike fromString, and throws
				// IllegalArgumentException for an unknown name, which ends loading in the catch
				// block.
				final RedrawMethod redrawMethod = RvGraphicalSettings.RedrawMethod.valueOf(method);
				Rvlog.warnf("setting SETTING_REDRAW_METHOD is deprecated. We just read it with value %s in the config", method);
				// A file value is accepted only in the development environment and only if it is
				// not NOP; e.g. "BOTH" is accepted there, while "NOP" or any value outside
				// development falls back to LOOKAT.
				if (RvDebug.isDevelopmentEnvironment() && redrawMethod != RedrawMethod.NOP) {
					Rvlog.log("SETTING_REDRAW_METHOD value accepted");
					RvGraphicalSettings.SETTING_REDRAW_METHOD = redrawMethod;
				} else {
					Rvlog.log("SETTING_REDRAW_METHOD value refused, using LOOKAT");
					RvGraphicalSettings.SETTING_REDRAW_METHOD = RvGraphicalSettings.RedrawMethod.LOOKAT;
				}
			}
			// The current prefix is the fallback, so an absent key leaves it unchanged.
			RvPovItemHelper.displayScanUhdPrefix = m_cmGraphical.getString("DISPLAYICON_SCANUHD_AS", RvPovItemHelper.displayScanUhdPrefix);
			RvGraphicalSettings.DISPLAY_DISPLAYPARAM_ICON = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("DISPLAY_DISPLAYPARAM_ICON"));
			RvGraphicalSettings.SETTING_BWINTENSITY_MIN = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWINTENSITY_MIN"));
			RvGraphicalSettings.SETTING_BWINTENSITY_MAX = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWINTENSITY_MAX"));
			// b and c are reused: first for the BW pair, then for the colour pair.
			int b = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWBRIGHTNESS"));
			int c = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWCONTRAST"));
			// Slider integers become working values: a stored 25 gives brightness 0.25 and a
			// stored 50 gives contrast 1.5.
			RvGraphicalSettings.SETTING_BWBRIGHTNESS = intToBrightness(b);
			RvGraphicalSettings.SETTING_BWCONTRAST = intToContrast(c);
			RvGraphicalSettings.SETTING_INTENSITY_MIN = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_INTENSITY_MIN"));
			RvGraphicalSettings.SETTING_INTENSITY_MAX = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_INTENSITY_MAX"));
			b = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BRIGHTNESS"));
			c = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_CONTRAST"));
			// Saturation is converted the same way, e.g. a stored -50 gives 0.5.
			final int s = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_SATURATION"));
			RvGraphicalSettings.SETTING_BRIGHTNESS = intToBrightness(b);
			RvGraphicalSettings.SETTING_CONTRAST = intToContrast(c);
			RvGraphicalSettings.SETTING_SATURATION = intToSaturation(s);
			// The snapshot is taken only after all colour values have loaded, so reinitColorValues
			// restores these loaded values; if an exception occurred earlier, the previous
			// snapshot remains.
			STARTING_MINMAX_VALUES[0] = SETTING_BWINTENSITY_MIN;
			STARTING_MINMAX_VALUES[1] = SETTING_BWINTENSITY_MAX;
			STARTING_MINMAX_VALUES[2] = SETTING_INTENSITY_MIN;
			STARTING_MINMAX_VALUES[3] = SETTING_INTENSITY_MAX;
			STARTING_COLOR_VALUES[0] = SETTING_BRIGHTNESS;
			STARTING_COLOR_VALUES[1] = SETTING_CONTRAST;
			STARTING_COLOR_VALUES[2] = SETTING_SATURATION;
			STARTING_BW_VALUES[0] = SETTING_BWBRIGHTNESS;
			STARTING_BW_VALUES[1] = SETTING_BWCONTRAST;

			// Values seeded from the application configuration, possibly overridden by the files,
			// are handed back to the application state.
			appState.setStationDisplayDistanceThreshold(m_cmGraphical.getDouble("STATION_DISPLAY_DISTANCE_THRESHOLD", 10.0), false);
			appState.setItemDisplayDistanceThreshold(m_cmGraphical.getDouble("ITEM_DISPLAY_DISTANCE_THRESHOLD", 10.0), false); 
			appState.setStationSizeIn3D(m_cmGraphical.getDouble("STATION_ITEM_DEFAULT_SIZE", 0.1), false); 
			appState.setAnnotationSizeIn3D(m_cmGraphical.getDouble("ANNOTATION3D_ITEM_DEFAULT_SIZE", 0.1), false);


			// Each fallback is the owning class's current value, so absent keys change nothing.
			RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD           = m_cmGraphical.getInt("NBPOINTS_HUGE_MESH_THRESHOLD",RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD);
			RvGroupStructure.model3DOctreeTinySize            = m_cmGraphical.getFloat("MODEL3DOCTREETINYSIZE",RvGroupStructure.model3DOctreeTinySize);
			RvGroupStructure.distanceThresholdTinySize_DEPRECATED= m_cmGraphical.getInt("DISTANCETHRESHOLDTINYSIZE",RvGroupStructure.distanceThresholdTinySize_DEPRECATED);
			RvGroupStructure.octreeRootHalfSize               = m_cmGraphical.getInt("OCTREEROOTHALFSIZE",RvGroupStructure.octreeRootHalfSize);
			RvModel3DOctree.nbTrianglesMaxForceDisplay         = m_cmGraphical.getInt("TRIANGLESBUDGET_DEFAULT",RvModel3DOctree.nbTrianglesMaxForceDisplay);
			RvModel3DOctree.nbPixelsMinForAnElement            = m_cmGraphical.getInt("MINPIXELSIZEDISPLAY_DEFAULT",RvModel3DOctree.nbPixelsMinForAnElement);
			RvModel3DOctree.distanceThreshold                  = m_cmGraphical.getDouble("DISTANCEFORCEDISPLAY_DEFAULT",RvModel3DOctree.distanceThreshold);
			// The preset keys are not seeded, so presets change only when a file names them.
			CADPerfPresets.POWERFUL.setTriangleBudget   (m_cmGraphical.getInt("TRIANGLESBUDGET_POWERFUL",CADPerfPresets.POWERFUL.getTriangleBudget()));
			CADPerfPresets.POWERFUL.setMinSizeDisplay   (m_cmGraphical.getInt("MINPIXELSIZEDISPLAY_POWERFUL",CADPerfPresets.POWERFUL.getMinSizeDisplay()));
			CADPerfPresets.POWERFUL.setDistanceForceDisplay(m_cmGraphical.getInt("DISTANCEFORCEDISPLAY_POWERFUL",CADPerfPresets.POWERFUL.getDistanceForceDisplay()));
			CADPerfPresets.MEDIUM.setTriangleBudget   (m_cmGraphical.getInt("TRIANGLESBUDGET_MEDIUM",CADPerfPresets.MEDIUM.getTriangleBudget()));
			CADPerfPresets.MEDIUM.setMinSizeDisplay   (m_cmGraphical.getInt("MINPIXELSIZEDISPLAY_MEDIUM",CADPerfPresets.MEDIUM.getMinSizeDisplay()));
			CADPerfPresets.MEDIUM.setDistanceForceDisplay(m_cmGraphical.getInt("DISTANCEFORCEDISPLAY_MEDIUM",CADPerfPresets.MEDIUM.getDistanceForceDisplay()));
			CADPerfPresets.SMALL.setTriangleBudget   (m_cmGraphical.getInt("TRIANGLESBUDGET_SMALL",CADPerfPresets.SMALL.getTriangleBudget()));
			CADPerfPresets.SMALL.setMinSizeDisplay   (m_cmGraphical.getInt("MINPIXELSIZEDISPLAY_SMALL",CADPerfPresets.SMALL.getMinSizeDisplay()));
			CADPerfPresets.SMALL.setDistanceForceDisplay(m_cmGraphical.getInt("DISTANCEFORCEDISPLAY_SMALL",CADPerfPresets.SMALL.getDistanceForceDisplay()));
			// Reads with the current value as fallback.
			RvDEItem.displayPivots = m_cmGraphical.getBoolean("DISPLAY_MODEL_PIVOTS", RvDEItem.displayPivots);
			RvGraphicalSettings.INIT_SIOC_ONSTART = m_cmGraphical.getBoolean("INIT_SIOC_ONSTART", INIT_SIOC_ONSTART);

			RvGraphicalSettings.DISPLAY_ORIENTATION_HELPER=Boolean.parseBoolean((String)m_cmGraphical.getConfigurationItem("DISPLAY_ORIENTATION_HELPER" ) );
			// The text is parsed as a number with "0" as fallback and narrowed to float.
			RvGraphicalSettings.ITEM_DEFAULT_TRANSPARENCY = RvUtilParsing.string2Number(m_cmGraphical.getString("ITEM_DEFAULT_TRANSPARENCY","0")).floatValue();

			// The colour text has no explicit fallback here; a null or empty result keeps the
			// current colour.
			final String colStr = m_cmGraphical.getString("ITEM_SELECTED_COLOR");
			if (!RvUtil.isNullOrEmpty(colStr)) {
				// Splits on single spaces: "0 255 0" gives three parts, while "0  255 0" gives
				// four and is ignored.
				final String[] tmpSplit = colStr.trim().split(" ");
				if (tmpSplit.length == 3) {
					// A part that does not parse becomes 0; a number outside 0..255 makes the
					// Color constructor throw IllegalArgumentException, which ends loading in the
					// catch block.
					final int red = RvUtilParsing.string2Number(tmpSplit[0].trim(), 0).intValue();
					final int green = RvUtilParsing.string2Number(tmpSplit[1].trim(), 0).intValue();
					final int blue = RvUtilParsing.string2Number(tmpSplit[2].trim(), 0).intValue();
					ITEM_SELECTED_COLOR = new Color(red, green, blue);
				}
			}
			
			RvGraphicalSettings.TOUCH_PANEL_LEFT_PANEL_WIDTH = m_cmGraphical.getInt("TOUCH_PANEL_LEFT_PANEL_WIDTH",RvGraphicalSettings.TOUCH_PANEL_LEFT_PANEL_WIDTH);
			RvGraphicalSettings.TOUCH_PANEL_ROW_INCREASE = m_cmGraphical.getFloat("TOUCH_PANEL_ROW_INCREASE",RvGraphicalSettings.TOUCH_PANEL_ROW_INCREASE);
			// Note the key name "TOUCH_PANEL_FONT" differs from the field name.
			RvGraphicalSettings.TOUCH_PANEL_FONT_INCREASE = m_cmGraphical.getFloat("TOUCH_PANEL_FONT",RvGraphicalSettings.TOUCH_PANEL_FONT_INCREASE);
			// Unlike most reads, the fallback is false rather than the current value, so an absent
			// key resets this flag.
			RvGraphicalSettings.DISPLAY_ICONS_FROM_STATION_SHAPE=m_cmGraphical.getBoolean("DISPLAY_ICONS_FROM_STATION_SHAPE",false);
			
			// The fallback here is false, not the seeded value from initialize_SystemVariables.
			final boolean allowPOI = m_cmGraphical.getBoolean("DISPLAY_POINT_CLOUD_FOR_POI", false); 
			RvPanelPointOfView.setAllowPOIInPano(allowPOI);

			RvGraphicalSettings.SETTING_COLORIZE_SELECTION = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_COLORIZE_SELECTION" ) );
			
			// 250 is used when no file sets MAX_STATION_SIZE_2D.
			RvDisplayManagerTopView2D.setMaxStationSize(m_cmGraphical.getInt("MAX_STATION_SIZE_2D", 250));
		}
		catch (final Exception ex) {
			// Any exception from the reads or conversions lands here; the message names the last
			// path assigned before the failure.
			final String msg = RvTranslation.getString("Errors.ttc.configFile1") +
					pathGraphicConfig + "\n" + ex.getMessage();
			final String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");

			// The dialog gets the application frame as parent when a current application state
			// exists, and a null parent otherwise.
			JFrame appframe = null;
			if (RvAppState.getCurrent() != null) { appframe = RvAppState.getCurrent().getApplicationFrame(); }
			// The dialog is modal, so this call blocks until the user closes it.
			JOptionPane.showMessageDialog(appframe, msg, title, JOptionPane.ERROR_MESSAGE);

			Rvlog.errorf("Error while reading the file : " + pathGraphicConfig
					+ " : " + ex.getMessage());
			Rvlog.errorf(Rvlog.toString(ex)); 
		}


		//VALIDATION CONFIGURATION
		Rvlog.log("********************************");
		Rvlog.log("Graphical settings were loaded :");

		// Runs whether or not loading succeeded, listing every key and its final value in the
		// manager.
		for (final Object s : m_cmGraphical.getKeys()) {
			Rvlog.log(String.format(" > %s :: %s", s, m_cmGraphical.getConfigurationItem(s)));
			// Flags that the stored "false" was overridden, since the multithread setting is
			// forced on above.
			if (s.equals("SETTING_CHANGE_LOCATOR_MULTITHREAD") &&  m_cmGraphical.getConfigurationItem(s).equals("false"))
				Rvlog.log("( but this setting is disabled temporarily )");
		}
	}



	/**
	 * Reads a configuration file into the graphical configuration manager, if it exists.
	 * @param pathGraphicConfig : path of the configuration file
	 * @param msg1    : message logged when the file is found
	 * @param msg2    : message logged when the file is not found
	 * @return the result of the parsing, or null if the file does not exist
	 */
	private String readConfigFile(final Path pathGraphicConfig,String msg1, String msg2) {

		// Returns null when the file is absent, otherwise whatever the parser returns.
		String msg= null;
		// Reset on every call, so after load this flag reflects only the last file checked.
		app_configFile_Exist = false;
		File f = pathGraphicConfig.toFile();

		// A missing file is logged as an error but is not treated as a failure.
		if (f.exists() ) {
			app_configFile_Exist = true;
			Rvlog.log(msg1 + pathGraphicConfig);
			// The parser merges the file's keys into m_cmGraphical, overwriting keys set by
			// earlier layers.
			msg = RvUtilParsing.readConfigFile(f,m_cmGraphical);
		} else {
			Rvlog.errorf(msg2 + pathGraphicConfig);
		}
		return msg;
	}


	/**
	 * Save in the user project
	 * @param outputStream output stream to write to
	 */
	public static void save_userProjectConfigurationGraphical(final RvAppState appState,final OutputStream outputStream) {
		// Try-with-resources closes the PrintWriter and with it the caller's stream, so the stream
		// cannot be reused afterwards.
		try(final PrintWriter outFileprinter = new PrintWriter(outputStream)) {
			// The PrintWriter overload also closes the writer; PrintWriter.close tolerates being
			// called twice.
			RvGraphicalSettings.save_userProjectConfigurationGraphical(appState,outFileprinter);
		}
	}

	/**
	 * Save in the user project
	 */
	public static void save_userProjectConfigurationGraphical(final RvAppState appState) {

		// Targets the same user file that load reads when no stream is given.
		final Path path = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(GRAPHIC_CONFIG_FILENAME);
		// FileWriter truncates the file, so afterwards the user file holds only the five keys
		// written by the PrintWriter overload.
		try(final FileWriter outWriter = new FileWriter(path.toFile());
				final PrintWriter outFileprinter= new PrintWriter(outWriter);) {
			RvGraphicalSettings.save_userProjectConfigurationGraphical(appState,outFileprinter);
		} catch (final IOException e) {
			// Write failures are logged and not rethrown, so callers cannot detect them.
			Rvlog.errorf("Error while save user configuration file : \n" + Rvlog.toString(e));
		}
	}



	/**
	 * Writes the user settings to the printer, then closes it.
	 */
	public static void save_userProjectConfigurationGraphical(final RvAppState appState,final PrintWriter outFileprinter) {   
		// Each line is key::value, using the underscore key names that load_ConfigurationGraphical
		// reads.
		final String sep = "::";
		// Values come from the application configuration manager (keys with spaces), not from this
		// class's statics, with the same defaults used when seeding.
		outFileprinter.println("STATION_DISPLAY_DISTANCE_THRESHOLD" + sep  + appState.configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", 10.0));
		outFileprinter.println("ITEM_DISPLAY_DISTANCE_THRESHOLD" + sep  + appState.configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", 10.0)); 
		outFileprinter.println("STATION_ITEM_DEFAULT_SIZE" + sep  + appState.configurationManager().getDouble("STATION ITEM DEFAULT SIZE", 0.1)); 
		outFileprinter.println("ANNOTATION3D_ITEM_DEFAULT_SIZE" + sep  + appState.configurationManager().getDouble("ANNOTATION3D ITEM DEFAULT SIZE", 0.1)); 
		// Written with true as the fallback.
		outFileprinter.println("INIT_SIOC_ONSTART" + sep  + appState.configurationManager().getBoolean("INIT_SIOC_ONSTART", true));
		// Closing here means the writer passed in is consumed by this call.
		outFileprinter.close();
	}


	//******************************************************************************
	//	Add for radiometric modification 
	//******************************************************************************
	/**
	 * Reinit setting values.
	 */
	public static void reinitColorValues() {
		// Copies the snapshot back into the live statics; it neither redraws nor notifies, which
		// is why SettingsUpdate.apply broadcasts afterwards.
		RvGraphicalSettings.SETTING_BWINTENSITY_MIN = RvGraphicalSettings.STARTING_MINMAX_VALUES[0];
		RvGraphicalSettings.SETTING_BWINTENSITY_MAX = RvGraphicalSettings.STARTING_MINMAX_VALUES[1];
		RvGraphicalSettings.SETTING_INTENSITY_MIN = RvGraphicalSettings.STARTING_MINMAX_VALUES[2];
		RvGraphicalSettings.SETTING_INTENSITY_MAX = RvGraphicalSettings.STARTING_MINMAX_VALUES[3];

		// Colour brightness, contrast and saturation restored from the snapshot.
		RvGraphicalSettings.SETTING_BRIGHTNESS = RvGraphicalSettings.STARTING_COLOR_VALUES[0];
		RvGraphicalSettings.SETTING_CONTRAST = RvGraphicalSettings.STARTING_COLOR_VALUES[1];
		RvGraphicalSettings.SETTING_SATURATION = RvGraphicalSettings.STARTING_COLOR_VALUES[2];

		// BW brightness and contrast restored from the snapshot.
		RvGraphicalSettings.SETTING_BWBRIGHTNESS = RvGraphicalSettings.STARTING_BW_VALUES[0];
		RvGraphicalSettings.SETTING_BWCONTRAST = RvGraphicalSettings.STARTING_BW_VALUES[1];
	}

	
	/**
	 * Enhance Lum and contrast values.
	 * In this process, lum is incremented by one step
	 * and the contrast is enhance to maintain the overall exposure. (simply + the same step)
	 * @param isPlus : true == increase, false == decrease
	 * @param isColor : use normal parameter or bw parameter
	 */
	public static void enhanceLumAndContrast(final boolean isPlus, final boolean isColor) {
		// Works on the slider scale: one step of brightness, clamped to -100..100, and the same
		// actual step added to contrast. Example: brightness 0.0 and contrast 1.0 stepping up give
		// brightness 0.01 and contrast 1.01.
		int oldVal;
		if (isColor) {
			// Colour images step the colour pair, others the BW pair.
			oldVal = RvGraphicalSettings.brightnessToInt(RvGraphicalSettings.SETTING_BRIGHTNESS);
		} else {
			oldVal = RvGraphicalSettings.brightnessToInt(RvGraphicalSettings.SETTING_BWBRIGHTNESS);
		}
		// Steps by exactly one slider unit in either direction.
		int newVal = oldVal;
		if (isPlus) {
			newVal++;
		} else {
			newVal--;
		}
		// Clamp to the slider range; at brightness 1.0 a further step up stays at 100.
		if (newVal < -100) {
			newVal = -100;
		}
		if (newVal > 100) {
			newVal = 100;
		}	
		if (isColor) {
			RvGraphicalSettings.SETTING_BRIGHTNESS = RvGraphicalSettings.intToBrightness(newVal);
		} else {
			RvGraphicalSettings.SETTING_BWBRIGHTNESS = RvGraphicalSettings.intToBrightness(newVal);
		}
		// The step actually applied after clamping; at the clamp it is 0 and contrast is left
		// alone.
		final int increment = newVal - oldVal;
		//if the increment is not equal to 0, then the contrast is also updated.
		//we try to keep the same exposure by adding the same increment to the contrast.
		if (increment != 0) {
			if (isColor) {
				// Reads the matching contrast on the same integer scale.
				newVal = RvGraphicalSettings.contrastToInt(RvGraphicalSettings.SETTING_CONTRAST);
			} else {
				newVal = RvGraphicalSettings.contrastToInt(RvGraphicalSettings.SETTING_BWCONTRAST);
			}
			newVal += increment;
			// Contrast is clamped to the same -100..100 range.
			if (newVal < -100) {
				newVal = -100;
			}
			if (newVal > 100) {
				newVal = 100;
			}
			// The neutral contrast position is skipped: from -1 stepping up gives 0, replaced by
			// 1, so contrast moves from 0.99 to 1.01.
			if (newVal == 0.0f) {
				newVal = increment;
			}
			// Written back to whichever contrast was read, the colour one or the BW one.
			if (isColor) {
				RvGraphicalSettings.SETTING_CONTRAST = RvGraphicalSettings.intToContrast(newVal);
			} else {
				RvGraphicalSettings.SETTING_BWCONTRAST = RvGraphicalSettings.intToContrast(newVal);
			}
		}
	}

	/**
	 * Enhance saturation values.
	 * @param isPlus : saturation toggle + or -
	 */
	public static void enhanceSaturation(final boolean isPlus) {
		// Steps by 3 slider units: from saturation 1.0, up gives slider 3 = 1.12 and down gives
		// slider -3 = 0.97.
		int newVal = RvGraphicalSettings.saturationToInt(RvGraphicalSettings.SETTING_SATURATION);
		// DEFAULT_SATURATION_INCREMENT sets the step size in both directions.
		if (isPlus) {
			newVal += RvGraphicalSettings.DEFAULT_SATURATION_INCREMENT;
		} else {
			newVal -= RvGraphicalSettings.DEFAULT_SATURATION_INCREMENT;
		}
		// Clamped to -100..100, so at saturation 5.0 a step up stays at 5.0.
		if (newVal > 100) {
			newVal = 100;
		}
		if (newVal < -100) {
			newVal = -100;
		}	
		// Converted back through the piecewise map, so one step above neutral changes saturation
		// four times as much as one step below.
		RvGraphicalSettings.SETTING_SATURATION = RvGraphicalSettings.intToSaturation(newVal);
	}
	




}
