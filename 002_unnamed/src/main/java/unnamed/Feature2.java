package unnamed;

import util.RvTranslation;

/**
 * Features of the application. The licence edition allows a feature; a setting from the
 * licence or the launch may force its availability.
 */
public enum Feature2 {
	ALL_FORMATS_IO, AllowModuleIntegration, AnnotationLibrary, AutoDetection, BrowseFor_MySurveyXMLFile, CADDEVIATION,
	COLLISION, CUSTOM_RULES, CloudSegmentation, DAC_VIEWER, DEMOL_EDIT, DEMOL_VIEW,
	DebugMode, ENHANCED_SCREENSHOT, EPCMode, EVAL, EXPORT_EDF_DIPDE, Export,
	ExportFormat_COLLADA, ExportFormat_CSV, ExportFormat_FBX, ExportFormat_OBJ, ExportFormat_PARASOLID, ExportFormat_PDMS_RF,
	ExportFormat_RVM, ExportFormat_STEP, ExportFormat_STL, ExportFormat_VRML, ExportFormat_XML, GroupOrganization,
	IMPORT_DATAL, Import, ImportAutoload, ImportBoxList, ImportFormat_COLLADA, ImportFormat_DXF,
	ImportFormat_E57, ImportFormat_FBX, ImportFormat_OBJ, ImportFormat_PARASOLID, ImportFormat_RVM, ImportFormat_SOLIDWORKS,
	ImportFormat_STEP, ImportFormat_STL, ImportFormat_VRML, ImportPanoramicImages, ImportPointList, LICENCE_AGREEMENT,
	MSCREATOR, MSCREATOR_SCAN, MY4D_EXTENDED, MY4D_SIMPLE, MY4D_STATIC, Model3DLibrary,
	OCL, OCR, ObjectConstruction, ObjectCreation, PLANNING, PLATINE_DETECTION,
	POCFeatures, POINT_CLOUD, PROP_MAN, Piping, ProjectCreation, ProjectCrypting,
	ProjectEditing, ProjectUnCrypting, ProtectedProjectReading, RFTAG, ReadFromDatabase, ReadUserFrontend,
	SMART_ONLY, SVGIconDisplay, SafeMode, SaveInDatabase, Sharing, Sharing2All,
	SitemapEditing, Subscribe2All, Subscription, TOUCH_SCREEN, TieToDomain, UHDMode,
	VIDEORECORDING, Viewport, VolumeObjectCreation, attribute_rules_assemblies, view3D;

	/** Allowed by the licence edition. */
	private boolean allowed;

	/** Setting forced from outside, null when none. */
	private Boolean allowedExt;

	public String getName() {
		return name();
	}

	/**
	 * The translated description of the feature.
	 */
	public String getId() {
		return RvTranslation.getString("RvFunctionManager.ttc.feature" + name());
	}

	/**
	 * Whether the licence edition allows the feature.
	 */
	public boolean isActive() {
		return allowed;
	}

	/**
	 * Allows the feature or not for the licence edition, and clears the forced setting.
	 */
	public void setEnabled(boolean enabled) {
		allowed = enabled;
		allowedExt = null;
	}

	/**
	 * Clears the forced setting: only the licence edition decides.
	 */
	public void reset() {
		allowedExt = null;
	}

	public boolean isAvailable() {
		return allowedExt != null ? allowedExt.booleanValue() : allowed;
	}

	public boolean isEnabled() {
		return isAvailable();
	}

	public boolean getState() {
		return isAvailable();
	}

	public static boolean anyEnabled(Feature2... features) {
		for (Feature2 f : features) {
			if (f.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAnyEnabled(Feature2... features) {
		return anyEnabled(features);
	}

	/**
	 * Whether every given feature is available.
	 */
	public static boolean isEnabled(Feature2[] features) {
		for (Feature2 f : features) {
			if (!f.isAvailable()) {
				return false;
			}
		}
		return true;
	}

	/** The message shown when the feature is not available. */
	public String errorMessage() {
		return RvTranslation.getString("RvFunctionManager.ttc.featureNotAvailable", getId());
	}
}
