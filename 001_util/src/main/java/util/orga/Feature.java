package util.orga;

import util.RvTranslation;

/**
 * Fonctionnalités du logiciel, accordées par la version de licence ({@link RvFunctionManager#set_versiontype(LicenceVersion)}).
 * <p>
 * Une fonctionnalité est disponible si la version la permet ({@link #setAllowed(boolean)}),
 * sauf si un réglage externe (champ de la licence, argument de lancement) la force
 * ({@link #setAllowedExt(boolean)}). {@link #setAllowed(boolean)} efface ce réglage externe,
 * {@link #resetAvailability()} le garde.
 * </p>
 */
public enum Feature {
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

	/** Permis par la version de licence */
	private boolean m_allowed;

	/** Réglage externe, null sans réglage */
	private Boolean m_allowedExt;

	/** @return le nom de la fonctionnalité, tel que dans les champs de licence */
	public String getName() {
		return name();
	}

	/** @return la description traduite */
	public String getDescription() {
		return RvTranslation.getString("RvFunctionManager.ttc.feature" + name());
	}

	/** @return le message affiché quand la fonctionnalité n'est pas disponible */
	public String errorMessage() {
		return RvTranslation.getString("RvFunctionManager.ttc.featureNotAvailable", getDescription());
	}

	/** @return vrai si la version de licence permet la fonctionnalité */
	public boolean isAllowed() {
		return m_allowed;
	}

	/** Permet ou non la fonctionnalité pour la version de licence, et efface le réglage externe */
	public void setAllowed(boolean allowed) {
		m_allowed = allowed;
		m_allowedExt = null;
	}

	/** Force la disponibilité depuis la licence ou le lancement */
	public void setAllowedExt(boolean allowed) {
		m_allowedExt = Boolean.valueOf(allowed);
	}

	/** Rien à effacer : {@link #isAvailable()} se calcule à chaque appel, le réglage externe reste en vigueur */
	public void resetAvailability() {
	}

	/** @return vrai si la fonctionnalité peut être utilisée */
	public boolean isAvailable() {
		return m_allowedExt != null ? m_allowedExt.booleanValue() : m_allowed;
	}

	/** @see #isAvailable() */
	public boolean isEnabled() {
		return isAvailable();
	}

	/** @see #isAvailable() */
	public boolean toBoolean() {
		return isAvailable();
	}

	/** @return vrai si l'une des fonctionnalités est disponible */
	public static boolean anyAvailable(Feature... features) {
		for (Feature f : features) {
			if (f.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/** @return vrai si toutes les fonctionnalités sont disponibles */
	public static boolean allAvailable(Feature... features) {
		for (Feature f : features) {
			if (!f.isAvailable()) {
				return false;
			}
		}
		return true;
	}

	/** @return vrai si aucune des fonctionnalités n'est disponible */
	public static boolean noneAvailable(Feature... features) {
		return !anyAvailable(features);
	}
}
