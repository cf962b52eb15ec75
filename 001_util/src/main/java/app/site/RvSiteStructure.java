package app.site;

import app.ProgressRange;
import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEEvent;
import app.de.RvDEListener;
import app.de.RvDENode;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.group.RvGroupStructure;
import app.localarea.RvSiteLocalArea;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import database.RvDatabaseManager;

import io.LocSourceType;
import io.files.RvCrypt;
import io.files.RvCryptoException;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.util.TableCSV;
import io.xml.RvXmlHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;
import notifications.RvNotificationsManager;

import object.misc.RvPovItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.vecmath.Quat4d;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import pov.RvLocator;
import pov.StationType;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.IFileChooser;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.logging.RvLogger;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import util.orga.RvStringMap;
import util.site.RvSiteStructureHelper;
import util.text.RvUtilText;
import util.units.UnitOfLength;

import view.gen.IRvMaskEnum;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * Cette classe contient toutes les données contenues dans le fichier xml site
 * structure plus des éléments de compilation et d'initialisation.
 */
public class RvSiteStructure implements RvDEListener, IRvTreeTableComponent
{

	private static final String KEY_FAILED_LEVELS = "Failed Level(s)";
	public static final String KEY_FAILED_POVS = "Failed POV(s)";

	/**
	 * Scans are standard versions and uhds are high-resolution versions, counted over the path-map
	 * entries.
	 */
	public record LocatorsCount(int scans, int uhds)
	{
	}

	/**
	 * Flags for the compression methods used for portions of the locator
	 * cache. They can be combined with {@code set()} to produce the mask of
	 * the flags in use.
	 */
	enum CACHE_FLAGS implements IRvMaskEnum
	{
		/** Compresses the SDAT chunk (keys and values). */
		ZIP_STRINGS,
		/** Compresses the LINF chunk (locator entries). */
		ZIP_LOCS,
		;
	}

	/** CSV file where all locators are saved. */
	public static final String LOCATORS_CSV = RvUtilFormat.EXT_CSV.ensureAppend("locators", false);
	private static final String ROOT_NAME_DEFAULT = "STRUCTURE";
	public static final String XML_SS_ID = "id";
	public static final String XML_SS_NAME = "name";
	public static final String XML_SITE_STRUCTURE = "SiteStructure";
	public static final String XML_SS_ORIGIN = "origin";
	public static final String XML_SS_ROOTNAME = "rootname";
	public static final String XML_SS_FILENAME = "filename";
	public static final String XML_SS_PATH = "path";
	public static final String XML_SS_TYPE = "type";

	/**
	 * Setting this to false makes readLocCache return null, so every locator is read from its own
	 * file.
	 */
	private static boolean LOCATOR_CACHE_ENABLED = true;

	public static void setLocatorCacheEnabled(boolean val)
	{
		RvSiteStructure.LOCATOR_CACHE_ENABLED = val;
	}

	/**
	 * Converts a roll/pitch/yaw rotation from real space to motor space.
	 *
	 * @param rpyReal the vector with degrees rotation in Real space
	 * @return the vector with degrees rotation in Motor space
	 */
	public static Vectors.Vector3d getRollPitchYawFromRealToMotor(Vectors.Vector3d rpyReal)
	{
		Matrices.Mat4d matReal = RvMatrixTransformation.getIdentity4d();
		matReal.setRotation(RvMatrixTransformation.getRotationMatrix(rpyReal));
		Matrices.Mat4d matMotor = RvTransformations.realInOutToMotorInOut(matReal);
		Vectors.Vector3d rpyMotor = RvMatrixTransformation.getRollPitchYaw(matMotor);
		return rpyMotor;
	}

	/**
	 * Converts a roll/pitch/yaw rotation from motor space to real space.
	 *
	 * @param rpyMotor the vector with degrees rotation in Motor space
	 * @return the vector with degrees rotation in Real space
	 */
	public static Vectors.Vector3d getRollPitchYawFromMotorToReal(Vectors.Vector3d rpyMotor)
	{
		Matrices.Mat4d matMotor = RvMatrixTransformation.getIdentity4d();
		matMotor.setRotation(RvMatrixTransformation.getRotationMatrix(rpyMotor));
		Matrices.Mat4d matReal = RvTransformations.motorInOutToRealInOut(matMotor);
		Vectors.Vector3d rpyReal = RvMatrixTransformation.getRollPitchYaw(matReal);
		return rpyReal;
	}

	// *************************************************************************
	// Definition of SiteStructure file type
	// *************************************************************************

	/** Official clear XML name. */
	public static final String SITE_STRUCTURE_XML = "Site_Structure" + RvUtilFormat.EXT_XML.getDotExt();
	private static final String LOCATORS_CACHE_FILENAME = "locators" + RvUtilFormat.EXT_BIN.getDotExt();
	private static final int CACHE_VER_MAJ = 0;
	private static final int CACHE_VER_MIN = 2;
	/** Loads the locators of a level in parallel when set. */
	private static final boolean LOAD_LOCATORS_PARALLEL = false;
	/**
	 * Size of the locator cache header: signature, version, number of
	 * locators, flags, chunk sizes and padding.
	 */
	private static final int CACHE_HEADER_SIZE = 20;

	/**
	 * IDs that are already in use are renumbered in createAndCorrect.
	 */
	public static final boolean REJECT_ID_CONFLICTS = true;
	public static final IRvFileExt.RvFileExt CRYPTED_FILE_EXT = new IRvFileExt.RvFileExt("xmlx");
	public static final IRvFileExt.RvFileExt PLAIN_FILE_EXT = RvUtilFormat.EXT_XML;

	/** Nom du noeud structure qui identifie le niveau d'opération */
	private String m_operationalRootName = null;

	/**
	 * Noeud racine qui contient le noeud opérationnel.
	 */
	@Nullable
	private RvSiteStructureNode m_root;

	/**
	 * Identifie l'endroit d'insertion de noeuds; son nom est lu de la balise
	 * {@code rootname} du sitestructure.
	 */
	private RvSiteStructureNode m_operationalRoot;
	/**
	 * Projet auquel appartient la structure.
	 */
	protected RvProject m_project;

	public RvProject getProject()
	{
		return m_project;
	}

	private Points.Point3d m_originMotor = new Points.Point3d();
	private RvConfigurationManager structureVectorNameManager = new RvConfigurationManager();

	/** Map toutes les stations par leur fichier associé. */
	private Map<Path, RvLocator> m_mapLocatorByPath = Collections.synchronizedMap(new HashMap<>());
	/** Map toutes les méthode d'accès aux stations par ID. */
	private Map<Integer, RvLocator> m_mapLocatorByID = new HashMap<>();
	/** Map tous les nodes de stations par identifiant numérique. */
	private Map<Integer, RvSiteStructurePov> m_mapPovNodesByID = new HashMap<>();
	/** Map tous les nodes de stations par nom. */
	private Map<String, RvSiteStructurePov> m_mapPovNodesByName = new HashMap<>();
	/** Map tous les nodes en fonction de leur nom (POV et Levels). */
	private Map<String, RvSiteStructureNode> m_mapNodesByName = new HashMap<>();

	public int getLocatorsInError()
	{
		return m_locatorsInError;
	}

	/** Métadonnées globales de la structure. */
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	protected RvSiteLocalAreaStructure m_localAreaStructure;
	private int m_locatorsInError;

	public void setSiteLocalAreaStructure(final RvSiteLocalAreaStructure structure)
	{
		m_localAreaStructure = structure;
		// Post processing - re-link area for each pov
		ArrayList<RvSiteLocalArea> allAreas = m_localAreaStructure.getAllLocalAreasFlatList();
		if (allAreas != null)
		{
			if (allAreas.size() == 0)
			{
				Rvlog.logger.error("The area structure file does not contain any area");
			}
			else
			{
				Rvlog.logger.info("The area structure file contains : " + allAreas.size() + " areas");
			}
			// The flat list includes UHD locators, and their partners are handled again below, so
			// a locator can be attached to the same area more than once.
			Set<RvLocator> allLocators = allLocatorsFlatList();
			if (allLocators != null)
			{
				for (RvLocator locator : allLocators)
				{
					for (RvSiteLocalArea area : allAreas)
					{
						// A locator is attached to every area that contains its centre, not just
						// the first one.
						if (area.contains_raw(locator.getCenter()))
							locator.attachToSiteLocalArea(area);
					}
					// Les versions standard et UHD sont aussi rattachées
					RvLocator versionSTD = locator.getStandardVersion();
					if (versionSTD != null)
					{
						for (RvSiteLocalArea area : allAreas)
						{
							if (area.contains_raw(versionSTD.getCenter()))
								versionSTD.attachToSiteLocalArea(area);
						}
					}
					RvLocator versionUHD = locator.getHighResoVersion();
					if (versionUHD != null)
					{
						for (RvSiteLocalArea area : allAreas)
						{
							if (area.contains_raw(versionUHD.getCenter()))
								versionUHD.attachToSiteLocalArea(area);
						}
					}
				}
			}
		}
		else
		{
			Rvlog.logger.error("The area structure file is null.");
		}
		Rvlog.logger.debug("Applying area structure file done.");
	}

	public RvSiteLocalAreaStructure getSiteLocalAreaStructure()
	{
		return m_localAreaStructure;
	}

	/**
	 * @return les métadonnées globales de la structure
	 */
	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	@NotNull
	public Path sitePath()
	{
		return m_project.siteDataDirectory();
	}

	// *************************************************************************
	// Accesseurs et mutateurs
	// *************************************************************************

	public String structureVectorFilename(String structureVectorName)
	{
		if (structureVectorNameManager.containsConfigurationItem(structureVectorName))
			return (String) structureVectorNameManager.getConfigurationItem(structureVectorName);
		return null;
	}

	public void setStructureVector(String name, String filename)
	{
		structureVectorNameManager.setConfigurationItem(name, filename);
	}

	public void setStructureVectorManager(RvConfigurationManager mgr)
	{
		structureVectorNameManager = mgr;
	}

	public RvLocator locator(Path key)
	{
		return m_mapLocatorByPath.containsKey(key) ? m_mapLocatorByPath.get(key) : null;
	}

	public RvPovItem pointOfViewItem(Path key)
	{
		RvLocator loc = m_mapLocatorByPath.get(key);
		if (loc == null)
			return null;
		RvSiteStructurePov pov = getPovNodeByLocator(loc);
		return pov == null ? null : pov.getPovItem();
	}

	/**
	 * Retourne le nombre de stations dont un fichier .loc existe dans la
	 * structure du projet.
	 *
	 * @return Nombre de stations créées
	 */
	public int nbLocators()
	{
		return m_mapLocatorByPath.size();
	}

	/**
	 * Retourne le nom du noeud structure qui identifie le niveau racine.
	 */
	public String operationalRootName()
	{
		return m_operationalRootName;
	}

	/**
	 * Retourne le noeud qui contient tous les noeuds enfants du SS.
	 *
	 * @return Noeud racine du SS.
	 */
	public RvSiteStructureNode operationalRoot()
	{
		return m_operationalRoot;
	}

	/**
	 * Permet de calculer le nom du fichier XML de la structure.<br>
	 * <i>This only applies to an actual, valid project!</i><br>
	 *
	 * @param proj
	 * @return le nom du fichier structure pour le projet
	 */
	public static String get_sitestructure_CryptedFileName(IRvProject proj)
	{
		RvProjectAccessConfiguration _accessConfig = proj.getAccessConfig();
		String fName = SITE_STRUCTURE_XML;
		if (_accessConfig != null)
			fName = _accessConfig.getSiteStructureFileName();
		return cryptedFileName(fName);
	}

	public static String cryptedFileName(String fName)
	{
		// A plain ".xml" name is changed to the crypted extension. Any other name that lacks the
		// crypted extension has it appended.
		if (PLAIN_FILE_EXT.isFileExtension(fName))
			fName = CRYPTED_FILE_EXT.ensureAppend(fName, true);
		if (!CRYPTED_FILE_EXT.isFileExtension(fName))
			fName = CRYPTED_FILE_EXT.ensureAppend(fName, false);
		return fName;
	}

	/**
	 * Permet de calculer le nom CLAIR du fichier XML de la structure.<br>
	 * <i>This only applies to an actual, valid project!</i><br>
	 * <b>Do NOT attach crypto stream / process crypto code to plain file!</b>
	 *
	 * @param proj
	 * @return le nom du fichier structure pour le projet
	 */
	public static String get_sitestructure_FileName(IRvProject proj)
	{
		RvProjectAccessConfiguration _accessConfig = proj.getAccessConfig();
		String fName = SITE_STRUCTURE_XML;
		if (_accessConfig != null)
			fName = _accessConfig.getSiteStructureFileName();
		if (!PLAIN_FILE_EXT.isFileExtension(fName))
			fName = PLAIN_FILE_EXT.ensureAppend(fName, false);
		return fName;
	}

	/**
	 * Permet de calculer le nom CLAIR du fichier XML des repères.<br>
	 * <i>This only applies to an actual, valid project!</i><br>
	 * <b>Do NOT attach crypto stream / process crypto code to plain file!</b>
	 *
	 * @param proj
	 * @return le nom du fichier des repères pour le projet
	 */
	public static String get_coordinateSystems_FileName(IRvProject proj)
	{
		RvProjectAccessConfiguration _accessConfig = proj.getAccessConfig();
		String fName = "Reperes.xml";
		if (_accessConfig != null)
			fName = _accessConfig.getCoordinateSystemsFileName();
		if (!PLAIN_FILE_EXT.isFileExtension(fName))
			fName = PLAIN_FILE_EXT.ensureAppend(fName, false);
		return fName;
	}

	/** The crypted site structure file in the project data folder (not the
	 * workspace). */
	public static File getSiteStructureCryptedFile(IRvProject project)
	{
		return getSiteStructureCryptedFile(project, false);
	}

	/**
	 * The crypted site structure file in the project data folder or in the
	 * workspace.
	 *
	 * @param bWorkspace
	 * @return {@link RvUtilFile#FILE_EMPTY} if the folder does not exist;
	 *         never returns {@code null}
	 */
	@NotNull
	public static File getSiteStructureCryptedFile(IRvProject project, boolean bWorkspace)
	{
		Path parent = project.getProjectDataDir(bWorkspace);
		return RvUtil.isNullOrEmpty(parent) ? RvUtilFile.FILE_EMPTY
				: parent.resolve(RvSiteStructure.get_sitestructure_CryptedFileName(project)).toFile();
	}

	/**
	 * The plain site structure file in the project data folder or in the
	 * workspace.
	 *
	 * @param bWorkspace
	 * @return {@link RvUtilFile#FILE_EMPTY} if the folder does not exist;
	 *         never returns {@code null}
	 */
	@NotNull
	public static File getSiteStructurePlainFile(IRvProject project, boolean bWorkspace)
	{
		Path parent = project.getProjectDataDir(bWorkspace);
		return RvUtil.isNullOrEmpty(parent) ? RvUtilFile.FILE_EMPTY
				: parent.resolve(RvSiteStructure.get_sitestructure_FileName(project)).toFile();
	}

	/**
	 * @param project
	 * @return the plain coordinate systems file in the DATA folder.
	 */
	public static File getCoordinateSystemsPlainFile(IRvProject project)
	{
		return project.getFullPathToDataFolder().resolve(RvSiteStructure.get_coordinateSystems_FileName(project)).toFile();
	}

	/**
	 * @param bWorkspace
	 * @return the .xmlx or .xml file; null if both do not exist
	 */
	@Nullable
	public File getExistingSiteStructureFile(boolean bWorkspace)
	{
		return getExistingSiteStructureFile(m_project, bWorkspace);
	}

	@Nullable
	public File getExistingSiteStructureFile()
	{
		// The user's workspace copy takes priority over the published structure.
		File file = getExistingSiteStructureFile(m_project, true); // Check first
		// for _user_ site structure
		if (file == null || !file.exists())
			return getExistingSiteStructureFile(m_project, false);
		else
			return file;
	}

	/**
	 * Search for existing site structure files by priority of types.
	 *
	 * @param project
	 * @param bWorkspace
	 * @return the .xmlx or .xml file; null if both do not exist
	 */
	@Nullable
	public static File getExistingSiteStructureFile(IRvProject project, boolean bWorkspace)
	{
		// A crypted file takes priority over a plain one in the same folder.
		File fCrypt = getSiteStructureCryptedFile(project, bWorkspace);
		if (fCrypt.exists())
			return fCrypt;
		else
		{
			File fClear = getSiteStructurePlainFile(project, bWorkspace);
			if (fClear.exists())
				return fClear;
		}
		return null;
	}

	public Path getPathToDataDir(boolean bWorkspace)
	{
		return m_project.getProjectDataDir(bWorkspace);
	}

	public RvGroupStructure getRelatedGroupStructure()
	{
		IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
		return relatedProject != null ? relatedProject.getGroupStructure() : null;
	}

	public void fireEventStructureModified()
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(m_operationalRoot, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.structureModified(ssEvent);
		}
	}

	public void fireEventDEItemSourceLocatorModified(RvDENode ssnodeOrsspov, RvDEItem item)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.DEItemSourceLocatorModified(ssEvent);
		}
	}

	public void fireEventDEItemModified(RvDENode ssnodeOrsspov, RvDEItem item)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.DEItemModified(ssEvent);
		}
	}

	public void fireEventDEItemGroupModified(RvDENode ssnodeOrsspov, RvDEItem item)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.DEItemGroupModified(ssEvent);
		}
	}

	public void fireEventSiteStructureNodeSelectionModified(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructureNodeSelectionModified(ssEvent);
		}
	}

	public void fireEventPointCloudOctreeSelectionModified(RvPointCloudOctree octree)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
		ssEvent.setUserData(octree);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.pointCloudOctreeSelectionModified(ssEvent);
		}
	}

	public void fireEventOctreeContextSelectionModified(RvOctreeContext octreeContext)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
		ssEvent.setUserData(octreeContext);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.octreeContextSelectionModified(ssEvent);
		}
	}

	public void fireEventTransientDataManagerSelectionModified(RvTransientDataManager transientDataManager)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
		ssEvent.setUserData(transientDataManager);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.transientDataManagerSelectionModified(ssEvent);
		}
	}

	public void fireEventTransientDataSelectionModified(RvTransientData transientData)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(null, null);
		ssEvent.setUserData(transientData);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.transientDataSelectionModified(ssEvent);
		}
	}

	public void fireEventDEItemAdded(RvDENode ssnodeOrsspov, RvDEItem item)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.DEItemAdded(ssEvent);
		}
	}

	public void fireEventDEItemRemoved(RvDENode ssnodeOrsspov, RvDEItem item)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, item);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.DEItemRemoved(ssEvent);
		}
	}

	public void fireEventSiteStructureNodeUserNameModified(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructureNodeUserNameModified(ssEvent);
		}
	}

	public void fireEventSiteStructureNodePovAdded(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructureNodePovAdded(ssEvent);
		}
	}

	public void fireEventSiteStructureNodePovRemoved(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructureNodePovRemoved(ssEvent);
		}
	}

	public void fireEventSiteStructureNodeAdded(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructureNodeAdded(ssEvent);
		}
	}

	public void fireEventMetadataSetModified(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.metadataSetModified(ssEvent);
		}
	}

	public void fireEventSiteStructureNodeModified(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructureNodeModified(ssEvent);
		}
	}

	public void fireEventSiteStructurePovModified(RvDENode ssnodeOrsspov)
	{
		List<RvSiteStructureListener> listeners = RvProjectManager.getCurrent().getSiteStructureListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;

		RvSiteStructureEvent ssEvent = new RvSiteStructureEvent(ssnodeOrsspov, null);
		for (RvSiteStructureListener listener : listeners)
		{
			listener.siteStructurePovModified(ssEvent);
		}
	}

	// *************************************************************************
	// Constructeurs
	// *************************************************************************
	/**
	 * Create a new, blank site structure for the given project.
	 *
	 * @param proj
	 */
	public RvSiteStructure(RvProject proj)
	{
		m_project = proj;
		m_root = createSiteStructureNode(null, null);
		m_operationalRoot = null;
	}

	/** Recompile the structure if the current {@link #m_project} has a DE. */
	public void reloadDE()
	{
		if (m_project == null)
		{
			return;
		}
		if (m_project.getDE() == null)
		{
			return;
		}

		compile(false);
	}

	public Set<RvLocator> allLocatorsFlatList()
	{
		return allLocatorsFlatList(true);
	}

	/**
	 * Gather a flat list (no duplicates) of all locators in the site
	 * structure. <b>Locators are unique!</b>
	 *
	 * @param bUHDToo
	 * @return the <b>mutable</b> collection of unique locators
	 */
	public Set<RvLocator> allLocatorsFlatList(boolean bUHDToo)
	{
		// The result is a new set; changing it does not affect the path map.
		return m_mapLocatorByPath.values().stream().filter(loc -> bUHDToo || !loc.isUHD())
				.collect(Collectors.toSet());
	}

	/**
	 * Gather a flat list (no duplicates) of all locators in the site
	 * structure. <b>Locators are unique!</b>
	 *
	 * @param bVirtualToo
	 * @param bUHDToo
	 * @return the <b>mutable</b> collection of unique locators
	 */
	public Set<RvLocator> allLocatorsFlatList(boolean bVirtualToo, boolean bUHDToo)
	{
		Set<RvLocator> locList = allLocatorsFlatList(bUHDToo);
		if (bVirtualToo && m_project != null)
		{
			RvDatabaseManager dm = m_project.getDE() != null ? m_project.getDE().databaseManager() : null;
			if (dm != null)
				locList.addAll(dm.getAllUserDefinedLocators(this));
		}
		return locList;
	}

	public LocatorsCount countLocators()
	{
		int scans = 0;
		int uhd = 0;
		for (RvLocator loc : m_mapLocatorByPath.values())
		{
			if (loc.getStandardVersion() != null)
				scans++;
			if (loc.getHighResoVersion() != null)
				uhd++;
		}
		return new LocatorsCount(scans, uhd);
	}

	/**
	 * Retourne une liste de tous les POV node du SS.
	 * <p>
	 *
	 * @return Une liste de tous les POV node du SS.
	 */
	@Deprecated
	public Collection<RvSiteStructurePov> allPovNodesFlatList()
	{
		return m_mapPovNodesByName.values();
	}

	/**
	 * @param locator
	 *            locator of interest; a UHD locator is searched through its
	 *            standard version
	 * @return le nodePOV associé au locator, trouvé par son nom
	 */
	public RvSiteStructurePov getPovNodeByLocator(RvLocator locator)
	{
		if (locator == null) return null;
		// A UHD locator has no POV of its own; its standard version's POV is used instead.
		if (locator.isUHD() && locator.getStandardVersion() != null)
			return getPovNodeByLocator(locator.getStandardVersion());
		return getPovNodeByName(locator.name());
	}

	/**
	 * @param sPOVName
	 *            POV node name
	 * @return The POV Node associated to the given POV name
	 */
	public RvSiteStructurePov getPovNodeByName(String sPOVName)
	{
		return m_mapPovNodesByName.get(sPOVName);
	}

	/**
	 * Accepts "file:/..." paths too.
	 *
	 * @param path
	 * @return
	 */
	public RvSiteStructureNode getNodeByPathWithoutFileName(String path)
	{
		String adjustedPath = path;

		String prefix = "file:/";
		if (adjustedPath.startsWith(prefix))
			adjustedPath = adjustedPath.substring(prefix.length());

		adjustedPath = adjustedPath.replace("%20", " ")
				.replace("\\", "/");

		// Return root node?
		if (m_operationalRoot.isSamePathWithoutFileName(adjustedPath))
			return m_operationalRoot;

		// Return a child node
		return m_operationalRoot.getChildByPathWithoutFileName(adjustedPath);
	}

	public RvSiteStructureNode getNodeByPath(Path path)
	{
		return m_root.getNodeByPath(path);
	}

	public RvSiteStructureNode getNodeByPath(String pathAndFileName)
	{
		// Return root node?
		if ((m_operationalRoot != null) && !m_operationalRoot.isSamePath(pathAndFileName))
			return m_operationalRoot.getChildByPath(pathAndFileName);
		return m_operationalRoot;
	}

	@Nullable
	public RvSiteStructureNode getNodeByName(@Nullable String name)
	{
		RvSiteStructureNode node = m_mapNodesByName.get(name);
		if (node != null)
			return node;

		// In editor mode, search again through the nodes
		if (RvSiteStructure.this.isEditorMode())
		{
			if (m_mapNodesByName.size() > 0)
			{
				for (Map.Entry<String, RvSiteStructureNode> entry : m_mapNodesByName.entrySet())
				{
					node = entry.getValue();
					if (node.name().equals(name))
						return node;
					if (node.name().equalsIgnoreCase(name))
						Rvlog.logger.warn("{} has been found in the nodes list but with a different case ({})", name,
								node.name());
				}
			}
			else
			{
				// When the map is still empty, for example during loading, only the direct
				// children of the operational root are searched.
				for (RvSiteStructureNode entry : m_operationalRoot.children())
				{
					if (entry.name().equals(name))
						return entry;
				}
			}
		}

		return null;
	}

	public RvLocator getLocatorByPath(Path pathlocFile)
	{
		return m_mapLocatorByPath.get(pathlocFile);
	}

	public RvLocator getLocatorById(int id)
	{
		return m_mapLocatorByID.get(id);
	}

	@Nullable
	public RvLocator getLocator(@Nullable String name)
	{
		if (name == null) return null;
		RvSiteStructurePov povnode = getPovNodeByName(name);
		return povnode == null ? null : povnode.locator();
	}

	/**
	 * Search for a locator that is associated to a given image name
	 * <p>
	 *
	 * @param name
	 *            Locator name
	 * @return RvLocator
	 */
	public RvLocator getLocatorInFileName(String name)
	{
		if (name == null) return null;

		String alternativeName = getAlternativeUHDName(name);

		// Each locator is replaced by its UHD version when it has one; only UHD locators are
		// compared against the '|'-separated file names.
		for (RvLocator locator : this.allLocatorsFlatList())
		{
			RvLocator highResoVersion = locator.getHighResoVersion();
			if (highResoVersion != null)
			{
				locator = highResoVersion;
			}
			if (locator.isUHD())
			{
				String metadata = locator.getInFileName();
				String[] infilaNames = metadata.split("\\|"); // Separator '|' needs to be quoted
				for (int i = 0; i < infilaNames.length; i++)
				{
					String inFileName = infilaNames[i];
					if (inFileName.equals(name) || inFileName.equals(alternativeName))
						return locator;
				}
			}
		}
		return null;
	}

	/**
	 * Search for a locator that matches given name to one of the EDF
	 * locators that is associated to it.
	 * <p>
	 *
	 * @param name
	 *            Locator name
	 * @return RvLocator
	 */
	public RvLocator getLocatorEDFNameConvention(String name)
	{
		if (name == null) return null;

		String alternativeName = getAlternativeUHDName(name);

		for (RvLocator locator : this.allLocatorsFlatList())
		{
			String edfName = locator.constructAndGetEDFName();
			if (edfName.equals(name) || edfName.equals(alternativeName))
			{
				if (locator.isUHD())
				{
					return locator;
				}
				else
				{
					RvLocator highResoVersion = locator.getHighResoVersion();
					if (highResoVersion != null)
						return highResoVersion;
				}
			}
			else
			{
				RvLocator highResoVersion = locator.getHighResoVersion();
				if (highResoVersion != null)
				{
					String edfHD = highResoVersion.constructAndGetEDFName();
					if (edfHD.equals(name) || edfHD.equals(alternativeName))
						return highResoVersion;
				}
			}
		}
		return null;
	}

	private String getAlternativeUHDName(String name)
	{
		String alternativeName;
		// The alternative name either removes or adds a trailing "P". For example, "S12P" gives
		// "S12", and "S12" gives "S12P".
		if (name.endsWith("P"))
		{
			alternativeName = name.substring(0, name.length() - 1);
		}
		else
		{
			alternativeName = name + "P";
		}
		return alternativeName;
	}

	/**
	 * @param name
	 * @param useSurveyName
	 * @return The locator that matches the given name after special
	 *         characters are removed.
	 */
	public RvLocator getLocatorIgnoreSpecialCharacter(String name, boolean useSurveyName)
	{
		if (RvUtil.isNullOrEmpty(name))
		{
			Rvlog.logger.error("Can't use an empty station name !");
			return null;
		}
		name = RvLocator.getStringWithoutSpecialCharacters(name);
		String alternativeName = getAlternativeUHDName(name);

		for (RvLocator loc : this.allLocatorsFlatList())
		{
			if (useSurveyName)
			{
				RvLocator highResoVersion = loc.getHighResoVersion();
				if (highResoVersion != null)
				{
					String surveyNameHD = highResoVersion.getSurveyNameWithoutSpecialCharacters();
					if (surveyNameHD.equals(name) || surveyNameHD.equals(alternativeName))
					{
						return highResoVersion;
					}
				}
				else
				{
					String surveyName = loc.getSurveyNameWithoutSpecialCharacters();
					if (surveyName.equals(name))
						return loc;
				}
			}
			String locName = loc.getNameWithoutSpecialCharacters();
			if (locName.equals(name))
				return loc;
		}
		return null;
	}

	/**
	 * Gets the first instance of an <b>existing</b> locator that matches the
	 * given name, whether it is the standard or the UHD version.
	 * <p>
	 * This function does NOT allocate new locators.
	 *
	 * @param name
	 * @return Retourne une station correspondante au nom donné. Si le nom est
	 *         nul, un message d'erreur est écrit et null est retourné.
	 */
	public RvLocator getLocatorWhetherStandardOrHighReso(String name)
	{
		if (name == null)
		{
			Rvlog.logger.error("Error in RvSiteStructure.getLocator : locator name is null !");
			return null;
		}
		// Boucle sur toutes les stations du projet
		for (RvLocator locator : m_mapLocatorByPath.values())
		{
			// Teste le nom de la station
			if (locator == null)
			{
				continue;
			}
			if (locator.name() == null)
			{
				Rvlog.logger.error("Locator name is null ! ");
				continue;
			}
			if (locator.name().equals(name))
			{
				return locator;
			}
			// Teste le nom de la station standard associée
			RvLocator stdLocator = locator.getStandardVersion();
			if (stdLocator != null && stdLocator.name().equals(name))
			{
				return stdLocator;
			}
			// Teste le nom de la station UHD associée
			RvLocator highResoLocator = locator.getHighResoVersion();
			if (highResoLocator != null && highResoLocator.name().equals(name))
			{
				return highResoLocator;
			}
		}
		return null;
	}

	/**
	 * @return true if a least one locator in the site structure is
	 *         <code>UHD</code> or <code> SCANUHD</code>
	 */
	public boolean containsLocatorsUHD()
	{
		boolean hasUHD = false;
		Set<RvLocator> allLocators = allLocatorsFlatList();
		for (RvLocator loc : allLocators)
		{
			StationType stationType = loc.getStationType();
			if (stationType == null)
			{
				Rvlog.logger.error("containsLocatorsUHD unknown station type!");
				// One locator with an unknown station type stops the search and returns false,
				// even if a UHD locator exists later in the set.
				return false;
			}
			if ((stationType.equals(StationType.UHD)) || (stationType.equals(StationType.SCANUHD)))
			{
				hasUHD = true;
				break;
			}
		}
		return hasUHD;
	}

	/**
	 * Retrieve the corresponding UHD locator from its name. If the name ends
	 * with the suffix then the suffix is removed to find the standard
	 * locator.
	 *
	 * @param locatorNameAnyType
	 *            name of a standard or UHD station
	 * @param suffixUHD
	 *            suffix of UHD station names
	 * @return {@code null} if not found
	 */
	public RvLocator getLocatorUHD(String locatorNameAnyType, String suffixUHD)
	{
		RvLocator loc = null;

		String locatorNameUHD = null; // this will be used to get the locator
		String
				locatorNameStd =
				null; // used when the UHD locator is not found by its own name

		if (locatorNameAnyType.endsWith(suffixUHD))
		{
			// Only remove the suffix, keep everything else as-is
			locatorNameUHD = locatorNameAnyType;
			// For example, "S12_UHD" with suffix "_UHD" gives "S12".
			locatorNameStd = locatorNameUHD.substring(0, locatorNameUHD.length() - suffixUHD.length());
		}
		else
		{
			// Add the suffix to the found name, then do UHD locator check
			locatorNameUHD = locatorNameAnyType + suffixUHD;
			locatorNameStd = locatorNameAnyType;
		}

		loc = getLocator(locatorNameUHD);
		if (loc != null && loc.isUHD())
		{
			return loc;
		}
		else
		{
			RvLocator stdLoc = getLocator(locatorNameStd);
			// If the name is not found as a UHD locator, the search falls back to the standard
			// locator's high-resolution version.
			loc = stdLoc != null ? stdLoc.getHighResoVersion() : null;
			if (loc != null)
				return loc;
		}
		return null;
	}

	/**
	 * Scan all POVNodes looking through for a POVItem that is hovered.
	 * <p>
	 *
	 * @return Retourne le premier POVItem qui est hovered.
	 */
	public RvPovItem getFirstFoundHoveredStation()
	{
		for (RvSiteStructurePov pov : m_mapPovNodesByName.values())
		{
			RvPovItem povItem = pov.getPovItem();
			if (povItem != null)
			{
				if (povItem.isHovered())
				{
					return povItem;
				}
			}
		}
		return null;
	}

	/**
	 * Retourne le nombre de PovItems chargées
	 * <p>
	 *
	 * @return Nombre de PovItems chargées.
	 */
	public int nbPointOfViewItems()
	{
		return m_mapLocatorByPath.size();
	}

	/**
	 * @return An RvTreeTableUserObjectStructure for the TreeTable viewer,
	 *         built from {@link #getRoot()}.
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure myDataTree = getRoot().toTreeTableUserObjectStructure(bCalculateSize);
		return myDataTree;
	}

	/**
	 * Always use this method to obtain the true root node for site
	 * structure. <br>
	 * In site mode the operational root is returned ("rootname" node) if it
	 * exists.
	 *
	 * @return
	 */
	public RvSiteStructureNode getRoot()
	{
		RvSiteStructureNode myRoot = m_root;
		// In site mode the operational root hides the synthetic [ROOT] above it; in other modes
		// the full tree is returned.
		if (RvProjectManager.getCurrent().isModeSite())
		{
			if (m_operationalRoot != null)
			{
				myRoot = m_operationalRoot;
			}
		}
		return myRoot;
	}

	/**
	 * @param node
	 *            a node within the current tree context
	 * @return {@code true} iff the node is the root or the operational root
	 *         of this site structure
	 */
	public boolean isProjectRoot(@Nullable RvSiteStructureNode node)
	{
		// This is true when the node is either root. A null node matches only while a root is
		// null.
		return !(m_root != node && m_operationalRoot != node);
	}

	// *************************************************************************
	// Méthodes diver
	// *************************************************************************

	/**
	 *
	 * @param sName
	 *            Nom du node
	 * @param geoRef
	 *            Référence aux images planes associées au node
	 * @return Noeud créé
	 */
	protected final RvSiteStructureNode createSiteStructureNode(String sName, RvMapGeoRef geoRef)
	{
		// Nodes are created editable only when an app state exists and editor mode is on.
		boolean bEditable = RvAppState.ifCurrent(RvAppState::getEditorMode, false);
		return createSiteStructureNode(bEditable, sName, geoRef);
	}

	/**
	 *
	 * @param bEditable
	 *            if true, a nodeSS editable will be created
	 * @param sName
	 *            Nom du node
	 * @param geoRef
	 *            Référence aux images planes associées au node
	 * @return Noeud créé
	 */
	public RvSiteStructureNode createSiteStructureNode(boolean bEditable, String sName, RvMapGeoRef geoRef)
	{
		if (bEditable)
		{
			return new RvEditableSiteStructureNode(this, sName, geoRef);
		}
		else
		{
			return new RvSiteStructureNode(this, sName, geoRef);
		}
	}

	/**
	 * Efface les maps et autre, bref tout ce qui est rechargé au load.
	 */
	public void clear()
	{
		m_metadataSet.removeAll();
		structureVectorNameManager.removeAllConfigurationItems();
		m_localAreaStructure = null;
		clearMaps();
		// Children are removed from the operational root, but the root itself is kept, and it must
		// not be null here.
		m_operationalRoot.removeChildren_DUM(); // structural: info clearance only
	}

	/**
	 * Chargement des stations qui seront affichées
	 *
	 * @return {@code true} if the loading finished
	 */
	public boolean load()
	{
		return load(ROOT_NAME_DEFAULT);
	}

	public boolean load(String opRootNameDefault)
	{
		return load(opRootNameDefault, null);
	}

	public boolean load(String opRootNameDefault, @Nullable RvTask task)
	{
		// initialise some attributes regarding the SiteStructure (in case it is being refreshed/reloaded)
		m_metadataSet.removeAll();
		structureVectorNameManager.removeAllConfigurationItems();
		clearMaps();

		// Clear and re-read the SiteStructure and its associated data
		long loadtimestart = System.currentTimeMillis();
		boolean finished = false;
		File filePublishedSS = getExistingSiteStructureFile(false);
		boolean isEditorMode = RvUtil.defaultIfNull(RvAppState.getCurrent(), RvAppState::getEditorMode, false);
		File fileUserSS = isEditorMode ? getExistingSiteStructureFile(true) : null; // get user's sitestruct
		File locatorsCSV = getPathToDataDir(true).resolve(LOCATORS_CSV).toFile();
		// Sans le fichier CSV des locators (ou hors éditeur), l'information de POV est chargée
		// depuis la SS plutot que depuis le fichier csv.
		boolean loadLocsFromSS = !locatorsCSV.exists() || !isEditorMode;
		try
		{
			if (isEditorMode)
				RvUtilFile.restoreBlankFiles(filePublishedSS, fileUserSS);
		}
		catch (IOException e)
		{
			failLoadSiteStructure(e);
		}
		File fileSitestructure = fileUserSS != null ? fileUserSS : filePublishedSS;
		if (fileSitestructure == null)
			return false;
		Map<Path, RvStringMap> theCache = null;
		AtomicBoolean bSaveCache = new AtomicBoolean(false);
		try (InputStream inStreamF = new FileInputStream(fileSitestructure))
		{
			InputStream inStream = m_project != null ? m_project.translateStream(inStreamF)
					: new BufferedInputStream(inStreamF);
			if (inStream == null)
				return false;
			Document doc = RvXmlHelper.parseXMLStream(inStream);
			if (doc == null)
				return false;
			// The root is reset once the document is parsed, so a failure from this point on leaves
			// m_root null until the fallback below or a later reload.
			m_root = null;
			theCache = readLocCache(filePublishedSS != null ? filePublishedSS : RvUtilFile.FILE_EMPTY, bSaveCache);

			/* Root element */
			doc.getDocumentElement().normalize();
			Element eleRootOp = doc.getDocumentElement();
			m_root = createSiteStructureNode("[ROOT]", null);
			String operationalRootNameOverriden = RvXmlHelper.getTextValue(eleRootOp, XML_SS_ROOTNAME);
			m_operationalRootName = operationalRootNameOverriden != null ? operationalRootNameOverriden
					: opRootNameDefault;
			parseOriginCoord(RvXmlHelper.getTextValue(eleRootOp, XML_SS_ORIGIN));
			parseDocID(RvXmlHelper.getFirstChild(eleRootOp, XML_SS_FILENAME));
			structureVectorNameManager = new RvConfigurationManager();
			String structureVector = RvXmlHelper.getTextValue(eleRootOp, "structureVector");
			if (structureVector != null)
				structureVectorNameManager.setConfigurationItem(structureVector, sitePath() + "/" + structureVector);

			List<RvSiteStructureNode> siteNodes = new ArrayList<>();
			List<NodeList> locatorNodes = new ArrayList<>();
			List<NodeList> hyperlinkNodes = new ArrayList<>();
			List<NodeList> locatorUHDNodes = new ArrayList<>();
			m_locatorsInError = 0;
			parseTree(eleRootOp, siteNodes, locatorNodes, hyperlinkNodes, locatorUHDNodes, loadLocsFromSS);

			if (loadLocsFromSS)
			{
				readLocators(task, theCache, siteNodes, locatorNodes, locatorUHDNodes, isEditorMode);
				readUHDLocators(siteNodes, locatorUHDNodes, theCache, task);
			}
			else
			{
				readLocsFromCsv(fileSitestructure);
			}

			finished = loadCamps(siteNodes);
		}
		catch (Exception e)
		{
			failLoadSiteStructure(e);
		}
		// If there is no structure file, an empty root named after the default is built, and the
		// load is reported as unfinished.
		if (fileSitestructure == null || !fileSitestructure.exists())
		{
			/* le site n'a pas de structure, on la crée */
			m_root = createSiteStructureNode(opRootNameDefault, null);
			m_operationalRootName = opRootNameDefault;
			finished = false;
		}

		// Compilation always runs, even after a failure, so that the maps match whatever tree was
		// built.
		compile(false);

		// Sauvegarde le cache des locators si demandé par readLocCache
		if (bSaveCache.get())
		{
			// Place le cache dans le dossier de l'utilisateur
			File cacheInDE = getFileUserLocCache();
			// filePublishedSS can be null when only a user file exists; the project cache then has
			// no parent folder.
			File cacheInProject = new File(filePublishedSS != null ? filePublishedSS.getParent() : null, LOCATORS_CACHE_FILENAME);
			// Le cache n'existe ni dans user ni dans project : on l'écrit
			if (!cacheInDE.exists() && !cacheInProject.exists())
			{
				writeLocatorCache(cacheInDE);
			}
			else if (!cacheInDE.exists() && cacheInProject.exists())
			{
				// Seul le cache du projet existe : on le copie dans user
				RvUtilFile.copyFile(cacheInDE, cacheInProject);
			}

			Rvlog.logger.info("Locator Cache file saved in User's folder: {}", cacheInDE.getAbsolutePath());
		}

		Rvlog.doStamp("Successful load of sitestructure and locators", loadtimestart);

		return finished;
	}

	private boolean loadCamps(List<RvSiteStructureNode> siteNodes)
	{
		List<String> acquisitionKeys = new ArrayList<String>();
		for (RvSiteStructureNode siteNode : siteNodes)
		{
			List<String> acquisitionKeysTmp = siteNode.acquisitionKeys();
			if (acquisitionKeysTmp == null)
			{
				continue;
			}
			for (String key : acquisitionKeysTmp)
			{
				if (!acquisitionKeys.contains(key))
				{
					acquisitionKeys.add(key);
				}
			}
		}

		Col3f[] colPalette = new Col3f[]{
				new Col3f(0.f, 0.f, 0.7f),
				new Col3f(0.f, 0.7f, 0.7f),
				new Col3f(0.f, 0.7f, 0.f),
				new Col3f(.7f, .7f, 0.f),
				new Col3f(.7f, 0.f, 0.f)
		};
		// There are five elevation thresholds, one for each of the five palette colours, in order.
		float[] elevationThresholds = new float[]{-22.f, -15, -10, -5, 0.f };
		float deltaZThresholdMin = 0.1f;
		float deltaZThresholdMax = 1.f;
		float attenuationFactorMin = 0.9F;
		float attenuationFactorMax = 0.5F;

		for (String acquisitionKey : acquisitionKeys)
		{
			if ((m_project != null) && (m_project.acquisitionCampaign(acquisitionKey) == null))
			{
				Path acquisitionFN = m_project.getSpatialIndexRootFolder();
				if (acquisitionKey != null)
					acquisitionFN = acquisitionFN.resolve(acquisitionKey);
				acquisitionFN = acquisitionFN.resolve("info.xml");
				RvAcquisitionCampaign campaign = new RvAcquisitionCampaign(m_project,
						acquisitionFN, m_project.getSpatialIndexRootFolder());
				campaign.renderer().setColorGrid(colPalette, elevationThresholds, false);
				campaign.renderer().setContrastParameters(deltaZThresholdMin, deltaZThresholdMax, attenuationFactorMin, attenuationFactorMax, false);
				// The constructor never returns null, so this check always passes. Rendering is
				// configured before the campaign is added.
				if (campaign != null)
				{
					m_project.addAcquisitionCampaign(campaign);
				}
			}
		}
		return true;
	}

	/**
	 * Reads the locator cache from the user data folder, after choosing it
	 * against the project cache.
	 *
	 * @param filePublishedSS Must not be null, but empty is OK.
	 * @param bSaveCache Whether the caller should rewrite the cache.
	 */
	@Nullable
	public Map<Path, RvStringMap> readLocCache(@NotNull File filePublishedSS, @NotNull AtomicBoolean bSaveCache)
	{
		if (!LOCATOR_CACHE_ENABLED)
		{
			Rvlog.logger.info("[LOCCACHE] locator cache disabled by top-level setting");
			bSaveCache.set(false);
			return null;
		}

		File fileCacheDE = getFileUserLocCache();
		// La version dans le projet prend préséance sur celle de user si elle est plus récente
		File fileCacheProj = new File(filePublishedSS.getParent(), LOCATORS_CACHE_FILENAME);
		RvProjectAccessConfiguration access = getProject() != null ? getProject().getAccessConfig() : null;
		Rvlog.logger.info("[LOCCACHE] locator cache enabled by top-level setting");

		// Le cache local des locators doit être permis par le projet
		boolean bAllowUseLocalCache = access != null && access.getUseLocalLocatorCache();

		boolean bCacheInDeExists = fileCacheDE.exists();
		// Note that if this cache is being created/butchered, the reading may be partial
		// before returning false. That's ok as it will then be remade.
		boolean bReadLocal = prepareReadLocal(fileCacheProj, fileCacheDE, bCacheInDeExists, bAllowUseLocalCache);

		// Load cache from file
		// Protection here = null map means cached stations will be individually reloaded
		Map<Path, RvStringMap> tmpCache = new HashMap<>();
		boolean isCachePresentAndCorrect = bReadLocal && readLocatorCache(fileCacheDE, tmpCache);
		// A rewrite is requested only when the project allows a local cache and either the user
		// cache is missing, could not be read, or was not used.
		bSaveCache.set(LOCATOR_CACHE_ENABLED && bAllowUseLocalCache
				&& (!bCacheInDeExists || !isCachePresentAndCorrect || !bReadLocal));

		return loadCache(tmpCache, isCachePresentAndCorrect);
	}

	private Map<Path, RvStringMap> loadCache(Map<Path, RvStringMap> tmpCache, boolean isCachePresentAndCorrect)
	{
		Map<Path, RvStringMap> theCache;
		if (isCachePresentAndCorrect)
		{
			Rvlog.logger.info("[LOCCACHE] locator cache was correctly read");
			theCache = tmpCache;
		}
		else
		{
			Rvlog.logger.info("[LOCCACHE] locator cache could not be read");
			theCache = null;
		}
		return theCache;
	}

	private boolean prepareReadLocal(@NotNull File fileCacheProj, @NotNull File fileCacheDE, boolean bCacheInDeExists,
			boolean bAllowUseLocalCache)
	{
		if (bAllowUseLocalCache)
		{
			// lastModified returns 0 for a missing file. So a project cache that exists beats a
			// missing user cache, and if both are missing there is no copy.
			boolean bProjNewerThanDE = fileCacheProj.lastModified() > fileCacheDE.lastModified();
			if (bProjNewerThanDE)
			{
				Rvlog.logger.info("[LOCCACHE] the cache at {} is ignored because of a newer project cache",
						fileCacheDE);
				// Overwrite to make this knowledge durable
				bCacheInDeExists = RvUtilFile.copyFile(fileCacheDE, fileCacheProj);
			}

			return bCacheInDeExists;
		}
		else
		{
			if (bCacheInDeExists)
			{
				Rvlog.logger.info("[LOCCACHE] the cache at {} is ignored because of a project setting", fileCacheDE);
			}
			return false;
		}
	}

	public File getFileUserLocCache()
	{
		return RvConfiguration.getcurrent().get_COMPUTED_USER_PATH(getProject(), true)
				.resolve(LOCATORS_CACHE_FILENAME).toFile();
	}

	/**
	 * Interprète le noeud "origin" du Xml de la structure site structure et
	 * l'applique au système natif du projet s'il n'est pas déjà spécifié.
	 * Le paramètre doit être en metres. Sans origine, l'origine est le point zéro.
	 *
	 * @param strRealCoord
	 */
	private void parseOriginCoord(String strRealCoord)
	{
		m_originMotor = RvUtil.isNullOrEmpty(strRealCoord) ? new Points.Point3d() : realToMotorXML(strRealCoord);

		RvProject myProject = getProject();
		if (myProject != null)
		{
			if (!RvUtil.isNullOrEmpty(m_originMotor) && !myProject.isCsDataToNativeSpecified())
			{
				myProject.translateNativeCS(m_originMotor, true); // isNativeOrigin==true
			}
		}
		else
		{
			Rvlog.logger.error("Site structure is attached to no project");
		}
	}

	/**
	 * Parses the real XML coordinate string into a Point3d.
	 *
	 * @param str the real xml string
	 * @return a motor-space point, or null if the string is empty
	 */
	@Nullable
	public static Points.Point3d realToMotorXML(@Nullable String str)
	{
		if (RvUtil.isNullOrEmpty(str))
			return null;
		Points.Point3d pt = new Points.Point3d();
		String[] tmpSplit = str.trim().split(" ");
		try
		{
			if (tmpSplit.length == 3)
			{
				// Cas normal
				pt.x = -Double.parseDouble(tmpSplit[0].trim());
				// The XML stores a real-space "x y z" triple. Motor space negates x and swaps y
				// and z. For example, "1 2 3" becomes motor (-1, 3, 2).
				pt.y = Double.parseDouble(tmpSplit[2].trim());
				pt.z = Double.parseDouble(tmpSplit[1].trim());
			}
			else
			{
				// Cas ou la coord Y est manquante => la mettre à 0
				pt.x = -Double.parseDouble(tmpSplit[0].trim());
				pt.y = 0;
				pt.z = Double.parseDouble(tmpSplit[1].trim());
			}
		}
		catch (NumberFormatException e)
		{
			// On a parse error, the point is still returned with whatever fields were set before
			// the failure; the rest stay 0.
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return pt;
	}

	/**
	 * Gère la balise {@code <filename doc-id="<NUM>">...</filename>}<br>
	 * La valeur de la balise est ignorée lors de la lecture. La fonction
	 * change la valeur de l'index du projet ouvert.
	 *
	 * @param node
	 */
	private void parseDocID(Element node)
	{
		RvAppState appState = RvAppState.getCurrent();
		if (node != null)
		{
			String str = RvXmlHelper.getTextAttribute(node, "doc-id");
			if (appState != null)
			{
				appState.performAfterAction(RvAppState.OperationType.SET_INDEX_DOC, str);
			}
		}
		else
		{
			if (appState != null)
			{
				// Sans balise, l'index est vide (doc-id="")
				appState.performAfterAction(RvAppState.OperationType.SET_INDEX_DOC, "");
			}
		}
	}

	/**
	 * Génère les listes de nodes; sitenodes, locatornodes, hyperlinknodes<br>
	 * Traite <code>{@literal <DefaultDisplayManagerTopView2D>}</code> et les
	 * noeuds <code>{@literal <SiteNode>}</code>.
	 *
	 * @param eleRootOp
	 * @param siteNodes
	 * @param locatorNodes
	 * @param hyperlinkNodes
	 * @param locatorUHDNodes
	 */
	private void generateNodeLists(Element eleRootOp, List<RvSiteStructureNode> siteNodes,
			List<NodeList> locatorNodes, List<NodeList> hyperlinkNodes, List<NodeList> locatorUHDNodes,
			boolean loadLocsFromSS)
	{

		RvDisplayManagerTopView2D displayManagerTopView2D_default = RvDisplayManagerTopView2D.getDefault();
		// Lit la guideline du top2DWindow
		NodeList displayMgrs = eleRootOp.getElementsByTagName("DefaultDisplayManagerTopView2D");
		if (displayMgrs != null && displayMgrs.getLength() > 0)
		{
			displayManagerTopView2D_default.readXML(eleRootOp, "DefaultDisplayManagerTopView2D");
		}

		/* tous les noeuds de sites qui se trouvent sous le root initial */
		NodeList sites = eleRootOp.getElementsByTagName("SiteNode");
		if (sites != null && sites.getLength() > 0)
		{
			for (int i = 0; i < sites.getLength(); i++)
			{
				Element el = (Element) sites.item(i);
				RvSiteStructureNode siteNode = createSiteStructureNode(null, null);
				if (displayManagerTopView2D_default != null)
				{
					siteNode.setDisplayManagerTopView2D_dum(displayManagerTopView2D_default); // structural: info loading only
				}
				siteNodes.add(siteNode);

				RvConfigurationManager mgr = siteNode.readXML_dum(el); // structural: info loading only
				if (mgr.containsConfigurationItem("HYPERLINKS"))
				{
					hyperlinkNodes.add((NodeList) mgr.getConfigurationItem("HYPERLINKS"));
				}
				else
				{
					hyperlinkNodes.add(null);
				}

				if (mgr.containsConfigurationItem("LOCATORS") && loadLocsFromSS)
				{
					locatorNodes.add((NodeList) mgr.getConfigurationItem("LOCATORS"));
				}
				else
				{
					locatorNodes.add(null);
				}

				if (mgr.containsConfigurationItem("LOCATORS UHD") && loadLocsFromSS)
				{
					locatorUHDNodes.add((NodeList) mgr.getConfigurationItem("LOCATORS UHD"));
				}
				else
				{
					locatorUHDNodes.add(null);
				}
			}
		}
	}

	/**
	 * Fail the loading process and log some details. In MYSURVEY, shows a
	 * message and exits the application.
	 *
	 * @param e
	 */
	private void failLoadSiteStructure(Exception e)
	{
		Rvlog.logger.error("RvSiteStructure::load : exception in reading:");
		Rvlog.logger.error(Rvlog.toString(e));
		if (RvConfiguration.SoftwareName.equals("MYSURVEY"))
		{
			String firstTxt = RvTranslation.getString("RvSiteStructure.loadFailed.msg");
			String title = RvTranslation.getString("RvSiteStructure.loadFailed.title");
			if (e instanceof RvCryptoException)
			{
				firstTxt = RvTranslation.getString("RvSiteStructure.loadFailed.crypto.msg");
				title = RvTranslation.getString("RvSiteStructure.loadFailed.crypto.title");
			}
			String msg = RvTranslation.getString("Errors.ttc.appWillCloseNow", firstTxt);
			JOptionPane.showMessageDialog(null, msg, title,
					JOptionPane.ERROR_MESSAGE);
			System.exit(2);
		}
	}

	protected void createOperationalRootNode(List<RvSiteStructureNode> siteNodes)
	{
		m_operationalRoot = createSiteStructureNode(m_operationalRootName, null);
		m_operationalRoot.setFilename(m_root.filename());
		m_operationalRoot.setFolderName("");

		// The operational root is attached under m_root. SiteNodes with no parent name are put
		// under it, and it is then appended last to siteNodes, so the per-node NodeList lists need
		// one extra null entry (see parseTree).
		m_root.addChild(m_operationalRoot);
		for (RvSiteStructureNode siteNode : siteNodes)
		{
			// Nodes without parent name are attached to the operational root
			if (siteNode.parentname() == null)
			{
				siteNode.setParent(m_operationalRoot);
			}
		}
		siteNodes.add(m_operationalRoot);
	}

	protected void assignParents(List<RvSiteStructureNode> siteNodes)
	{
		// Each node is compared with every other node, as a parent may come before or after its
		// child in the list (a saved structure lists parents first). parentname() must not be null
		// here.
		for (int i = 0; i < siteNodes.size(); i++)
		{
			RvSiteStructureNode possibleParent = siteNodes.get(i);
			for (int j = 0; j < siteNodes.size(); j++)
			{
				RvSiteStructureNode possibleChild = siteNodes.get(j);
				// possibleParent is the node whose parentname matches possibleChild's name, so
				// possibleChild becomes the parent in this call.
				if (j != i && possibleParent.parentname().equals(possibleChild.name()))
					possibleChild.addChild(possibleParent);
			}
		}
	}

	private void readUHDLocators(List<RvSiteStructureNode> siteNodes, List<NodeList> locatorUHDNodes,
			Map<Path, RvStringMap> theCache, @Nullable RvTask task)
	{
		int ctr = 0;
		String siteNodeName = "";
		try
		{
			for (RvSiteStructureNode siteNode : siteNodes)
			{
				/* Ajout des UHD */
				NodeList locatorsUHD = locatorUHDNodes.get(ctr);
				siteNodeName = readUHDLocators(locatorsUHD, theCache, siteNode, task);

				++ctr;
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("RvSiteStructure::load : error in adding and loading UHD locators in sitenode " + siteNodeName);
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	public String readUHDLocators(NodeList locatorsUHD, Map<Path, RvStringMap> theCache, RvSiteStructureNode siteNode, @Nullable RvTask task)
	{
		// S'il y a des suppléments UHD on les lis en dernier dans le node
		if (!RvUtil.isNullOrEmpty(locatorsUHD))
		{
			IRvProgress progUHD = task != null ? task.getProgLeaf() : null;
			List<Element> r = new ArrayList<Element>();
			for (int j = 0; j < locatorsUHD.getLength(); j++)
			{
				Element eltmp = (Element) locatorsUHD.item(j);
				r.add(eltmp);
			}
			Stream<Element>
					stream =
					LOAD_LOCATORS_PARALLEL ? r.stream().parallel() : r.stream().sequential();
			IRvProgress progProjs = task == null || task.getProg() == null ? null : task.getProg().getSubProg();
			stream.forEach(eltmp -> {
				readUHDLocator(theCache, siteNode, eltmp, task);
				if (progProjs != null)
				{
					// A step description is built only every tenth step, to limit translation work
					// during big loads.
					RvTranslation trDesc = progUHD.getStep() % 10 == 0
							? new RvTranslation("MySurvey_Core.ttc.progLoadStations", progUHD.getStep() + 1,
							progUHD.getNumSteps(), progProjs.getStep() + 1, progProjs.getNumSteps())
							: null;
					progUHD.step(trDesc);
				}
			});
		}
		return siteNode.name();
	}

	/**
	 * Parse UHD and link with parent Locator.
	 *
	 * @param theCache
	 * @param siteNode
	 * @param eltmp
	 * @param task
	 * @return {@code false} iff there is a missing tag
	 */
	public boolean readUHDLocator(Map<Path, RvStringMap> theCache, RvSiteStructureNode siteNode,
			@NotNull Element eltmp, @Nullable RvTask task)
	{
		Path
				pathShortLoc =
				Paths.get(RvXmlHelper.getTextAttribute(eltmp, "UHDLocator"));
		Path
				pathParentLocShort =
				Paths.get(RvXmlHelper.getTextAttribute(eltmp, "parentLocator"));

		if (RvUtil.isNullOrEmpty(pathShortLoc) || pathParentLocShort == null)
		{
			Rvlog.logger.error(
					"Loading UHD locator has invalid xml tags:\n  PathShort=" + pathShortLoc + "\n  PathParent=" + pathParentLocShort);
			return false;
		}

		RvLocator.PublicationStatus
				eStatus =
				RvUtil.valueOf(RvLocator.PublicationStatus.class,
						RvXmlHelper.getTextAttribute(eltmp, "status"),
						RvLocator.PublicationStatus.PUBLISHED);
		RvLocator locUHD = getOrCreateLoc(siteNode, pathShortLoc, theCache, eStatus, true);
		// The parent is looked up only, never created, so locScan is null when the standard
		// locator has not been read yet. This depends on readLocators running before
		// readUHDLocators.
		RvLocator locScan = getOrCreateLoc(siteNode, pathParentLocShort, theCache, eStatus, false); // return null if locator can't be found
		// The doc-id attribute is used only for "3ds-file" entries; every other locator uses its
		// own name as its document id.
		if (eltmp.hasAttribute("type") && eltmp.getAttribute("type").toLowerCase().equals("3ds-file")
			&& eltmp.hasAttribute("doc-id"))
		{
			locUHD.setDocId(eltmp.getAttribute("doc-id"));
		}
		else
		{
			locUHD.setDocId(locUHD.name());
		}

		if (locScan != null)
		{
			locScan.setHighResoVersion(locUHD);
			locUHD.setStandardVersion(locScan);
		}
		else
		{
			// UHD without parent locator: added alone to the level
			addLocatorToNode(locUHD, siteNode, NullNotification.NULL);
			locUHD.setStationType(StationType.UHD);
			if (!RvUtil.isNullOrEmpty(pathParentLocShort) && task != null)
				task.getNotif().addError(String.format("UHD %s Should have parent %s but parent can't be found.",
						pathShortLoc, pathParentLocShort));
		}
		return true;
	}

	/**
	 * Lit les locators depuis le fichier CSV placé à côté du site structure.
	 *
	 * @param fileSitestructure the SS itself
	 * @return {@code false} if the CSV file does not exist
	 */
	private boolean readLocsFromCsv(File fileSitestructure)
	{
		// Locators are inserted after all nodes
		class LocCandidate
		{
			RvEditableLocator loc;
			RvSiteStructureNode level;
			Integer linkLocId;
			boolean toSkip;

			public LocCandidate(RvEditableLocator newLoc, RvSiteStructureNode newLevel, Integer newLinkLocId)
			{
				this.loc = newLoc;
				this.level = newLevel;
				this.linkLocId = newLinkLocId;
				this.toSkip = false;
			}
		}
		Map<Integer, LocCandidate> csvLocs = new HashMap<Integer, LocCandidate>();

		File fileLocators = new File(fileSitestructure.getParent(), LOCATORS_CSV);
		if (!fileLocators.exists())
		{
			Rvlog.logger.error("No CSV file to import incomplete locators: " + fileLocators);
			return false;
		}
		Rvlog.logger.debug("Parsing locators from: " + fileLocators);
		TableCSV table = TableCSV.readItemsCSV(fileLocators.toPath(), 1);
		for (int row = 0; row < table.numRows(); row++)
		{
			String sName = table.getValue(row, RvDEBase.BaseProperty.NAME);
			if (RvUtil.isNullOrEmpty(sName))
				continue;

			String level = table.getValue(row, RvEditableLocator.EditableLocatorProperty.LEVEL);
			String locPath = table.getValue(row, RvEditableLocator.EditableLocatorProperty.PATH);
			String locFile = table.getValue(row, RvEditableLocator.EditableLocatorProperty.FILENAME);
			String locExt = table.getValue(row, RvEditableLocator.EditableLocatorProperty.EXTENSION);
			String linkLocId = table.getValue(row, RvEditableLocator.EditableLocatorProperty.LINKED_LOCATOR);
			String status = table.getValue(row, RvLocator.LocatorProperty.LOC_STATUS);
			String locX = table.getValue(row, RvEditableLocator.EditableLocatorProperty.X);
			String locY = table.getValue(row, RvEditableLocator.EditableLocatorProperty.Y);
			String locZ = table.getValue(row, RvEditableLocator.EditableLocatorProperty.Z);
			Path locFullPath = Paths.get(locPath, locFile + locExt);

			// Level node may not yet exist, it has to be created first
			RvSiteStructureNode parentNode = getOrCreateLevelNode(level);

			RvEditableLocator loc = new RvEditableLocator(locFullPath);
			// valueOf throws on an empty or unknown status, which aborts the whole CSV read.
			loc.setStatus(RvLocator.PublicationStatus.valueOf(status));
			if (!RvUtil.isNullOrEmpty(locX) && !RvUtil.isNullOrEmpty(locY) && !RvUtil.isNullOrEmpty(locZ))
			{
				// A comma is accepted as the decimal separator. The value is parsed as a float, so
				// precision beyond float is lost before realToMotor.
				Vectors.Vector3d locPos = new Vectors.Vector3d(Float.parseFloat(locX.replace(',', '.')), Float.parseFloat(locY.replace(',', '.')),
						Float.parseFloat(locZ.replace(',', '.')));
				loc.setCenter(RvTransformations.realToMotor(locPos));
			}
			Rvlog.logger.debug("Hydrating incomplete locator '" + sName + "' from CSV...");
			List<String> headerCaptions = table.getHeaderCaptions();
			loc.convertCsvProps(headerCaptions, table, row);

			if (loc.getStatus() == RvLocator.PublicationStatus.UNCONVERTED && ImageFileExt.find(locExt).equals(ImageFileExt.JPG))
			{
				// get station type for import
				loc.setSourceType(LocSourceType.UHD);
				loc.setStationType(StationType.UHD);
			}

			if (RvUtil.isNullOrEmpty(locFullPath.toString()))
			{
				loc.setSourceType(LocSourceType.POI);
				loc.setStationType(StationType.SCAN);
			}

			// Set every single property found in the CSV, whether metadata or simple
			for (int col = 0; col < headerCaptions.size(); col++)
			{
				String propName = headerCaptions.get(col);
				String sVal = table.getValue(row, col);
				IProperty.setPropertyOrMeta(loc, propName, sVal);
				IProperty prop = IProperty.find(propName, loc);
				if (prop == null)
				{
					Rvlog.errorf("Can't find CSV property '" + propName + "' for POV " + loc.name());
				}
				else
					loc.setValue(prop, sVal, false);
			}
			csvLocs.put(loc.id(), new LocCandidate(loc, parentNode,
					RvUtil.isNullOrEmpty(linkLocId) ? null /* don't hydrate links yet */
							: Integer.parseInt(linkLocId)));
		}

		// Time to hydrate links (all ID+Name+Path available for the linked standard locator)
		for (LocCandidate candidate : csvLocs.values())
		{
			// toSkip marks the partner that was already linked from the other side, so each scan
			// and UHD pair is linked only once.
			if (candidate.linkLocId != null /* nothing to link otherwise */
					&& !candidate.toSkip /* handle scan>uhd one time only */)
			{
				LocCandidate linkCandidate = csvLocs.get(candidate.linkLocId);
				if (linkCandidate == null)
				{
					Rvlog.warnf("The linked locator could not be found");
				}
				else if (linkCandidate.loc.getStationType().equals(candidate.loc.getStationType()))
				{
					Rvlog.warnf("Linked locator can't be the same type as locator");
				}
				else if (linkCandidate.linkLocId != null && linkCandidate.linkLocId != candidate.loc.id())
				{
					Rvlog.warnf("The linked locator is linked to another locator");
				}
				else
				{
					// The UHD side always receives setStandardVersion, whichever row carried the
					// link. After this, only the scan candidate gets added to a level.
					if (candidate.loc.isUHD())
					{
						// this loc is UHD, CSV linked ID is its SCAN parent
						candidate.loc.setStandardVersion(linkCandidate.loc);
						linkCandidate.loc.setHighResoVersion(candidate.loc);
						candidate.toSkip = true;
					}
					else
					{
						linkCandidate.loc.setStandardVersion(candidate.loc);
						candidate.loc.setHighResoVersion(linkCandidate.loc);
						linkCandidate.toSkip = true;
					}

					candidate.loc.addMetadata("LINKEDLOCATOR", linkCandidate.loc.name(), false);
					linkCandidate.loc.addMetadata("LINKEDLOCATOR", candidate.loc.name(), false);
				}
			}
		}

		for (LocCandidate candidate : csvLocs.values())
		{
			if (candidate.toSkip)
				continue; // already attached
			RvEditableSiteStructurePov pov = (RvEditableSiteStructurePov) candidate.level
					.addLocatorChild(candidate.loc);
			pov.checkStatus();
		}
		return true;
	}

	/**
	 * Try to find the locator based on the tag, otherwise construct it.
	 *
	 * @param nodeLevel
	 * @param pathShortLoc
	 * @param theCache
	 * @param eStatus
	 * @param bCreate
	 * @return {@code null} if the short path is {@code null} or invalid, or
	 *         if the locator does not exist and {@code bCreate} is false
	 */
	@Nullable
	private RvLocator getOrCreateLoc(@NotNull RvSiteStructureNode nodeLevel, @NotNull Path pathShortLoc,
			@Nullable Map<Path, RvStringMap> theCache, @NotNull RvLocator.PublicationStatus eStatus, boolean bCreate)
	{
		if (RvUtil.isNullOrEmpty(pathShortLoc))
			return null;

		RvProject proj = nodeLevel.getRelatedProject();
		// The extension is forced to match whether the project is crypted, so cache keys and path
		// lookups use the same form.
		pathShortLoc = ensureProperExt(pathShortLoc, nodeLevel.getRelatedProject());

		// Unconverted locators never go through the path map or the cache. A fresh incomplete
		// locator is built from the base file name each time.
		if (eStatus == RvLocator.PublicationStatus.UNCONVERTED)
		{
			String sName = FilenameUtils.getBaseName(pathShortLoc.getFileName().toString());
			return RvEditableLocator.createLocatorIncomplete(sName);
		}

		// convert if is relative
		Path pathLocFull =
				pathShortLoc.isAbsolute() ? pathShortLoc
						: nodeLevel.convertFileNodeRelativeToAbs(pathShortLoc, eStatus);
		RvLocator loc;

		// An already registered locator is returned as it is, so a UHD parent found here is shared
		// rather than duplicated.
		loc = getLocatorByPath(pathLocFull);
		if (loc != null)
		{
			return loc;
		}

		// verify in locator cache if the locator has already been loaded
		if (bCreate)
		{
			boolean bCacheExists = theCache != null;
			RvStringMap locCache = bCacheExists ? theCache.get(pathShortLoc) : null;

			if (locCache != null)
			{
				if (locCache.isEmpty())
					Rvlog.logger.error("Cached Locator was empty: {}", pathShortLoc);
				// A cached locator is built from its tag map without reading its file. An empty
				// map is logged but still used.
				loc = makeEditable(new RvLocator(pathLocFull, proj, true, locCache));
				if (!loc.isValid())
				{
					Rvlog.logger.error("Locator in sitestructure can't be found : {}", loc.shortPath());
				}
			}
			else
			{
				if (bCacheExists)
					Rvlog.logger.error("Locators.bin is missing entry: " + pathShortLoc);
				loc = makeEditable(RvLocator.createLocator(pathLocFull, proj, true));
			}
		}

		if (loc != null && RvSiteStructure.this.isEditorMode())
		{
			loc.checkStatus(proj);
		}

		return loc;
	}

	public RvLocator makeEditable(RvLocator locReadOnly)
	{
		// In editor mode, every locator is wrapped as editable, so editor code can assume the
		// editable type.
		if (RvSiteStructure.this.isEditorMode())
			return new RvEditableLocator(locReadOnly);
		else
			return locReadOnly;
	}

	private boolean isEditorMode()
	{
		return RvAppState.ifCurrentTest(RvAppState::getEditorMode);
	}

	@Nullable
	public static Path ensureProperExt(@Nullable Path pathShortLoc, @Nullable RvProject proj)
	{
		if (proj != null && pathShortLoc != null)
		{
			if (proj.isCrypted())
				return RvLocator.EXT_LOCATORCRYPTED.ensureAppend(pathShortLoc, true);
			else
				return RvLocator.EXT_LOCATORPLAIN.ensureAppend(pathShortLoc, true);
		}
		return pathShortLoc;
	}

	/**
	 * Parse le MetadataSet global puis les noeuds de site.<br>
	 * {@code <MetadataSet><Meta key="fileRevision" value="rev106" /></MetadataSet>}
	 *
	 * @param eleRootOp
	 * @param siteNodes
	 * @param locatorNodes
	 * @param hyperlinkNodes
	 * @param locatorUHDNodes
	 * @param loadLocsFromSS
	 */
	private void parseTree(Element eleRootOp, List<RvSiteStructureNode> siteNodes,
			List<NodeList> locatorNodes, List<NodeList> hyperlinkNodes, List<NodeList> locatorUHDNodes,
			boolean loadLocsFromSS)
	{
		m_metadataSet = new RvMetadataSet();
		NodeList metadataset = eleRootOp.getElementsByTagName("MetadataSet");
		if (metadataset != null && metadataset.getLength() > 0)
		{
			Element el = (Element) metadataset.item(0); // le premier noeud trouve est forcement le bon
			m_metadataSet.readXML(el);
		}

		generateNodeLists(eleRootOp, siteNodes, locatorNodes, hyperlinkNodes, locatorUHDNodes, loadLocsFromSS);
		setupOperationalRoot(eleRootOp, siteNodes);
		// The operational root added last has no lists of its own
		hyperlinkNodes.add(null);
		locatorNodes.add(null);

		locatorUHDNodes.add(null);
		assignParents(siteNodes);
	}

	/**
	 * Read POV / position and import Locator.<br>
	 * We need access to the locator cache, which might not exist right now
	 * (and that's OK).
	 *
	 * @param task
	 * @param theCache
	 * @param siteNodes
	 * @param locatorNodes
	 * @param locatorUHDNodes
	 * @param isEditor
	 */
	private void readLocators(RvTask task, Map<Path, RvStringMap> theCache, List<RvSiteStructureNode> siteNodes,
			List<NodeList> locatorNodes, List<NodeList> locatorUHDNodes, boolean isEditor)
	{
		RvProgressMulti progMain = task != null ? task.getProg() : null;

		int nbLocators = getNumLocators(siteNodes, locatorNodes);
		if (progMain != null)
		{
			IRvProgress progProjs = progMain.getSubProg();
			if (progProjs != null)
			{
				int nbLocatorsUHD = getNumLocators(siteNodes, locatorUHDNodes);
				int iTotalLocs = nbLocators + nbLocatorsUHD;
				if (iTotalLocs == 0)
					progProjs.step(null); // leaf: skip
				else
				{
					// Progress at locator level
					IRvProgress progLocs = progProjs.getProgLeaf();
					progLocs.setNumSteps(iTotalLocs);
				}
			}
		}

		long timestart = System.currentTimeMillis();
		Rvlog.logger.info("Reading Station locators...");
		parseLocators(task, theCache, siteNodes, locatorNodes, isEditor);
		Rvlog.doStamp(nbLocators + " locators are initialized", timestart);
	}

	/**
	 * Creates the operational root and reads its path and filename.
	 *
	 * @param eleRootOp
	 * @param siteNodes
	 */
	public void setupOperationalRoot(Element eleRootOp, List<RvSiteStructureNode> siteNodes)
	{
		/* Prend en compte les éléments du root initial */
		/* contenu sous balises <SiteStructure > */

		createOperationalRootNode(siteNodes);

		m_operationalRoot.setFolderName(RvXmlHelper.getTextValue(eleRootOp, XML_SS_PATH));
		m_operationalRoot.setFilename(RvXmlHelper.getTextValue(eleRootOp, XML_SS_FILENAME));
	}

	private int getNumLocators(List<RvSiteStructureNode> siteNodes, List<NodeList> locatorNodes)
	{
		int nbLocators = 0;
		int ctr = 0;
		for (RvSiteStructureNode siteNode : siteNodes)
		{
			NodeList locators = locatorNodes.get(ctr);
			if (locators != null && locators.getLength() > 0)
			{
				nbLocators += locators.getLength();
			}
			++ctr;
		}
		return nbLocators;
	}

	/**
	 * Reads the locators of each level and adds them to it.
	 *
	 * @param task
	 * @param theCache
	 * @param siteNodes
	 * @param locatorNodes
	 * @param isEditor
	 */
	private void parseLocators(@Nullable RvTask task, Map<Path, RvStringMap> theCache,
			List<RvSiteStructureNode> siteNodes, List<NodeList> locatorNodes, boolean isEditor)
	{
		int ctr = 0;
		RvProgressMulti progMain = task != null ? task.getProg() : null;
		IRvProgress progProjs = progMain == null ? null : progMain.getSubProg();
		IRvProgress prog = progProjs == null ? null : progProjs.getSubProg();
		for (RvSiteStructureNode siteNode : siteNodes)
		{
			NodeList locators = locatorNodes.get(ctr);
			++ctr;
			if (locators == null)
				continue;

			List<Element> locatorElements = new ArrayList<Element>();
			for (int j = 0; j < locators.getLength(); j++)
			{
				Element eltmp = (Element) locators.item(j);
				if (prog != null)
				{
					RvTranslation tr = prog.getStep() % 10 == 0
							? new RvTranslation("MySurvey_Core.ttc.progLoadStations", prog.getStep() + 1,
							prog.getNumSteps(), progProjs.getStep() + 1, progProjs.getNumSteps())
							: null;
					prog.step(tr);
				}
				// A locator element with no child and no attributes still counts as a progress
				// step, but it is not loaded.
				if ((eltmp.getFirstChild() == null) && !eltmp.hasAttributes())
				{
					Rvlog.logger.error("Empty Locator in sitestructure.");
					continue;
				}
				locatorElements.add(eltmp);
			}

			Stream<Element> stream = LOAD_LOCATORS_PARALLEL ? locatorElements.stream().parallel()
					: locatorElements.stream().sequential();
			stream.forEach(eltmp -> {
				initializeLocatorFromXml(siteNode, eltmp, task != null ? task.getNotif() : NullNotification.NULL,
						theCache, isEditor);
			});

			siteNode.calcAltitudes();
		}
	}

	public RvSiteStructurePov createLocatorIncomplete(@NotNull RvSiteStructureNode nodeParent, boolean bFireEvent,
			@Nullable String sName, @NotNull IRvNotification notif)
	{
		// A null name gets a unique default; a name that is already taken makes this return null
		// without creating anything.
		if (sName == null)
		{
			sName = getUniqueNamePOV("New POV");
		}
		else if (nodeParent.structure().hasLocator(sName))
		{
			return null;
		}

		RvEditableLocator loc = RvEditableLocator.createLocatorIncomplete(sName);

		return addLocatorNew(loc, nodeParent, bFireEvent, notif);
	}

	public RvSiteStructurePov addLocatorNew(@NotNull RvEditableLocator loc, @NotNull RvSiteStructureNode nodeParent,
			boolean bFireEvent, @NotNull IRvNotification notif)
	{
		int idOld = loc.id();

		// A new ID is always taken, even for an imported locator whose ID was free. The warning
		// appears only when the number actually changes.
		loc.setId(getUniqueIDPOV());
		if (idOld != loc.id())
		{
			notif.addWarning("Reassigned external locator \"" + loc.name() + "\" duplicate ID: " + idOld + " -> " + loc.id());
		}

		RvSiteStructurePov pov;
		pov = addLocatorToNode(loc, nodeParent, notif);

		if (pov == null)
		{
			notif.addError("Could not add " + loc + " to the level node.");
			return null;
		}

		pov.setDirty(true);
		nodeParent.setDirty(true);
		loc.setDirty(true);

		if (bFireEvent)
		{
			fireEventStructureModified();

			if (pov.getPovItem() != null)
			{
				// On informe la pov item qu'il y a eu une modification du structure
				pov.getPovItem().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
			}
		}

		return pov;
	}

	/**
	 * Reads a standard locator from its XML element and adds it to the
	 * level.
	 *
	 * @param siteNode
	 * @param elLoc
	 * @param notif
	 * @param cache
	 * @param isEditor
	 */
	protected void initializeLocatorFromXml(RvSiteStructureNode siteNode, Element elLoc, @NotNull IRvNotification notif,
			Map<Path, RvStringMap> cache, boolean isEditor)
	{
		Node firstChild = elLoc.getFirstChild();
		// Only locators whose first child is a text node, holding the short path, are read as
		// standard locators.
		boolean isText = firstChild instanceof Text;
		RvLocator loc;
		if (isText)
		{
			// STANDARD LOCATOR
			loc = parseStandardLocator(siteNode, elLoc, notif, cache, firstChild);
		}
		else
		{
			loc = null;
			Rvlog.logger.error("Locator in sitestructure is badly formed : " + elLoc.toString());
		}

		if (loc != null)
		{
			addLocatorToNode(loc, siteNode, notif);
		}
	}

	@Nullable
	private RvLocator parseStandardLocator(RvSiteStructureNode nodeLevel, Element xmlLoc,
			@NotNull IRvNotification notif, Map<Path, RvStringMap> cache, Node firstChild)
	{
		if (firstChild == null)
		{
			Rvlog.logger.error("Locator missing XML child");
			return null;
		}

		Path pathShortLoc = RvUtilFile.getPath(firstChild.getNodeValue());
		if (RvUtil.isNullOrEmpty(pathShortLoc))
		{
			Rvlog.logger.error("Locator missing/invalid relative path XML tag");
			return null;
		}
		RvLocator loc = getOrCreateLoc(nodeLevel, pathShortLoc, cache, RvLocator.PublicationStatus.PUBLISHED, true);

		// Document ID only for 3d files
		if (xmlLoc.hasAttribute("type") && xmlLoc.getAttribute("type").toLowerCase().equals("3ds-file")
			&& xmlLoc.hasAttribute("doc-id"))
		{
			loc.setDocId(xmlLoc.getAttribute("doc-id"));
		}
		else
		{
			loc.setDocId(loc.name());
		}

		// A locator whose path is already in the map is counted in m_locatorsInError and dropped.
		// The XML keeps its first occurrence.
		RvLocator locDuplicate = m_mapLocatorByPath.get(loc.getPathLocFile());
		if (locDuplicate != null)
		{
			m_locatorsInError++;
			Rvlog.logger.error("Locator from xml already exists in sitestructure: " + loc.shortPath());
			loc = null;
		}

		return loc;
	}

	@Nullable
	private RvEditableLocator parseIncompleteLocator(Element locatorXML)
	{
		String sName = locatorXML.getAttribute(XML_SS_NAME);
		// A missing or invalid id attribute is read as 0.
		int id = RvUtilParsing.string2Number(locatorXML.getAttribute(XML_SS_ID), 0).intValue();
		RvEditableLocator loc = RvEditableLocator.createLocatorIncomplete(sName, id);
		if (loc == null)
		{
			Rvlog.logger.error("Incomplete Locator in sitestructure is badly formed : "
					+ locatorXML.toString());
			return null;
		}
		loc.setName(sName);
		return loc;
	}

	/**
	 * Read the locator cache file (LOCS header, then PINF, SDAT and LINF
	 * chunks) into the given map, keyed by short path.
	 *
	 * @param file the cache file
	 * @param theCache filled with the cached locators
	 * @return {@code true} iff the file was read entirely and matches the
	 *         current project
	 */
	public boolean readLocatorCache(File file, Map<Path, RvStringMap> theCache)
	{
		if (!file.exists())
		{
			Rvlog.logger
					.error("[LOCCACHE] Locator cache file does not exist: " + file + ".");
			return false;
		}
		try
		{
			Rvlog.logger.info("[LOCCACHE] Reading Locator cache file " + file + ".");
			long timestart = System.currentTimeMillis();
			// The map is cleared first, so a read that fails part-way can leave partial entries.
			// Callers must rely only on the returned flag.
			theCache.clear();
			// The whole file is read into memory so each chunk can be reopened at its own offset;
			// the header gives the PINF and SDAT sizes, and LINF runs to the end of the file.
			byte[] data = Files.readAllBytes(file.toPath());
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			if (!compareSignature(readSignature(dis), "LOCS"))
				return false;
			// The version bytes are read only to advance the stream; they are not compared, so a
			// layout change will not be rejected here on its own.
			readUbyte(dis); // VerMaj
			readUbyte(dis); // VerMin
			int numLocs = readUShort(dis);
			int flags = readUShort(dis);
			int pinfSize = readUShort(dis);
			int sdatSize = dis.readInt();
			int padding = dis.readInt();
			// Nonzero padding is treated as a corrupt or foreign file, and the whole cache is
			// refused.
			if (padding != 0)
				return false;
			// POSITIONS
			int pinfPOS = 20; // header's size is constant
			int sdatPOS = pinfPOS + pinfSize;
			int linfPOS = sdatPOS + sdatSize;
			// PROJECT INFO
			dis = new DataInputStream(new ByteArrayInputStream(data, pinfPOS, pinfSize));
			if (!compareSignature(readSignature(dis), "PINF"))
				return false;
			String projectID = dis.readUTF();
			// A cache built for another project is rejected, so its paths are never matched
			// against this site structure.
			if (!projectID.equals(getProject().getProjectID(true)))
				return false;
			// STRING DATA
			InputStream backing = new ByteArrayInputStream(data, sdatPOS, sdatSize);
			boolean zippedSDAT = CACHE_FLAGS.ZIP_STRINGS.match(flags);
			if (zippedSDAT)
				backing = new InflaterInputStream(backing);
			dis = new DataInputStream(backing);
			if (!compareSignature(readSignature(dis), "SDAT"))
				return false;
			int numKeys = readUShort(dis);
			String[] keys = new String[numKeys];
			for (int i = 0; i < numKeys; i++)
				keys[i] = dis.readUTF();
			int numValues = readUShort(dis);
			String[] vals = new String[numValues];
			for (int i = 0; i < numValues; i++)
				vals[i] = dis.readUTF();
			// A plain SDAT chunk must be consumed exactly, since its length is known. When the
			// chunk is inflated, available() says nothing reliable about what is left, so the
			// check is skipped.
			if (!zippedSDAT && dis.available() != 0)
				return false;
			// LOCATOR INFO
			backing = new ByteArrayInputStream(data, linfPOS, (data.length - linfPOS));
			if (CACHE_FLAGS.ZIP_LOCS.match(flags))
				backing = new InflaterInputStream(backing);
			dis = new DataInputStream(backing);
			if (!compareSignature(readSignature(dis), "LINF"))
				return false;
			// The locator count must match the header
			int subNumLocs = readUShort(dis);
			// The count inside LINF must match the header. A mismatch means the chunks come from
			// different writes.
			if (subNumLocs != numLocs)
				return false;
			// padding
			if (readUShort(dis) != 0)
				return false;
			// Each entry holds an int id, a UTF short path, three byte counts, and then the pairs.
			// Small pairs use byte indices (0–255), medium pairs use ushort indices, and unique
			// pairs store a ushort key index followed by an inline UTF value. This order must
			// match what RvLocator.writeToCache produces.
			for (int i1 = 0; i1 < numLocs; i1++)
			{
				// The id is skipped, the path is used to load locators
				dis.readInt();
				Path shortPath = Paths.get(dis.readUTF());
				int numSmall = readUbyte(dis);
				int numMedium = readUbyte(dis);
				int numUnique = readUbyte(dis);
				RvStringMap cache = new RvStringMap();
				for (int j = 0; j < numSmall; j++)
				{
					int keyIdx = readUbyte(dis);
					int valIdx = readUbyte(dis);
					// An index past the end of keys or vals throws ArrayIndexOutOfBoundsException,
					// which the handler below treats as an unreadable cache.
					cache.put(keys[keyIdx], vals[valIdx]);
				}
				for (int j = 0; j < numMedium; j++)
				{
					int keyIdx = readUShort(dis);
					int valIdx = readUShort(dis);
					cache.put(keys[keyIdx], vals[valIdx]);
				}
				for (int j = 0; j < numUnique; j++)
				{
					int keyIdx = readUShort(dis);
					String val = dis.readUTF();
					cache.put(keys[keyIdx], val);
				}
				// Always place by shortPath regardless of other factor...
				theCache.put(shortPath, cache);
			}
			Rvlog.doStamp(RvUtil.sprintf("[LOCCACHE] Locator cache file %s loaded in ", file),
					timestart);

			return true;
		}
		catch (IOException | IndexOutOfBoundsException e)
		{
			Rvlog.logger.info("[LOCCACHE] erreur dans le cache locators : " + Rvlog.toString(e));
			return false;
		}
	}

	private static boolean compareSignature(char[] signature, String string)
	{
		return string.equals(new String(signature));
	}

	private static char[] readSignature(DataInputStream dis) throws IOException
	{
		return new char[]{
				readChar(dis),
				readChar(dis),
				readChar(dis),
				readChar(dis)
		};
	}

	private static char readChar(DataInputStream dis) throws IOException
	{
		return (char) readUbyte(dis);
	}

	private static int readUbyte(DataInputStream dis) throws IOException
	{
		// The value is masked to the range 0–255. At end of stream, read() returns -1, which the
		// mask turns into 255 rather than raising an error.
		return dis.read() & 0xFF;
	}

	private static int readUShort(DataInputStream dis) throws IOException
	{
		// The mask reads a signed short as unsigned 0–65535. For example, a stored 0xFFFF gives
		// 65535, not -1.
		return dis.readShort() & 0xFFFF;
	}

	/**
	 * Write the locator cache to file.
	 *
	 * @param destination
	 * @return {@code true} iff the writing of the cache was successful
	 * @see #readLocatorCache(File, Map)
	 */
	public boolean writeLocatorCache(File destination)
	{
		if (!RvUtilFile.ensureEmptyFile(destination))
		{
			Rvlog.logger.error("impossible de créer le fichier " + destination);
			return false;
		}
		try (OutputStream fileOutput = new BufferedOutputStream(new FileOutputStream(destination)))
		{
			Rvlog.logger.info("création du fichier " + destination);
			// values for DEFLATE optimization
			int totalKeysSize = 0;
			int totalValuesSize = 0;
			int numKeys = 0;
			boolean zipStrings = true, zipLocs = true;
			int flags = 0;
			// 32768 is used as the cap on key and value counts, even though the readers accept
			// ushorts up to 65535. writeShort of 32768 stores 0x8000, which reads back as 32768.
			final int ushortMax = 32768;
			Map<String, Integer> theKeys = new HashMap<>();
			Map<String, Integer> theValues = new HashMap<>();
			BiFunction<String, Integer, Integer> increment = (key, value) -> value == null ? 1 : value + 1;
			// Each standard locator can bring along its UHD and standard partners, so the capacity
			// is doubled. A partner that is also in the path map gets added twice.
			List<RvLocator> locators = new ArrayList<>(m_mapLocatorByPath.size() * 2);
			for (RvLocator loc : m_mapLocatorByPath.values())
			{
				if (loc == null)
					continue;
				locators.add(loc);
				RvLocator other = loc.getHighResoVersion();
				if (other != null)
					locators.add(other);
				other = loc.getStandardVersion();
				if (other != null)
					locators.add(other);
			}
			int numLocators = locators.size();
			for (RvLocator loc : locators)
			{
				RvStringMap tagMap = loc.getTagMap();
				for (Map.Entry<String, String> entry : tagMap.entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					// compute returns the new count, so a result of 1 means this is the first time
					// the key was seen. Only then is its size added to the buffer estimate.
					if (theKeys.compute(key, increment) == 1)
						totalKeysSize += key.length() * Character.BYTES;
					if (theValues.compute(value, increment) == 1)
						totalValuesSize += value.length() * Character.BYTES;
				}
			}
			// Entries are sorted by descending frequency, so the most shared strings get the
			// lowest indices and can use the byte-index form.
			Comparator<Map.Entry<String, Integer>> comparator = Comparator.comparingInt(Map.Entry::getValue);
			Stream<String> keyStream = theKeys.entrySet().stream()
					.sorted(comparator.reversed())
					.map(Map.Entry::getKey);
			numKeys = theKeys.size();
			// The limit is applied before sorting, so which shared values survive the cap depends
			// on HashMap iteration order, not on frequency.
			List<String> sortedValues = theValues.entrySet().stream()
					// shared values only, unique values are written inline
					.filter(e -> e.getValue().intValue() > 1)
					// ensure properly formed structure
					.limit(ushortMax)
					.sorted(comparator.reversed())
					.map(Map.Entry::getKey)
					.collect(Collectors.toList());
			DataOutputStream tmpOutput;

			/* Save project ID without crypto */
			IRvProject project = getProject();
			String projectID = project.getProjectID(true);
			// 4 byte "PINF"
			// 2 byte size of projectID
			// UTF-8 projectID
			ByteArrayOutputStream pinfBytes = new ByteArrayOutputStream(projectID.length() + 50);
			tmpOutput = new DataOutputStream(pinfBytes);
			writeSignature(tmpOutput, 'P', 'I', 'N', 'F');
			tmpOutput.writeUTF(projectID);
			tmpOutput.close();

			/* Key/Value data chunk */
			ByteArrayOutputStream sdatBytes = new ByteArrayOutputStream(totalKeysSize + totalValuesSize);
			if (zipStrings)
			{
				tmpOutput = new DataOutputStream(new DeflaterOutputStream(sdatBytes));
				flags = CACHE_FLAGS.ZIP_STRINGS.set(flags);
			}
			else
				tmpOutput = new DataOutputStream(sdatBytes);
			writeSignature(tmpOutput, 'S', 'D', 'A', 'T');
			if (numKeys > ushortMax)
				throw new IOException("too many keys total : " + numKeys);
			tmpOutput.writeShort(numKeys);
			// The key order written to the file is collected here and passed to the locator
			// writer; the indices there must refer to this exact list.
			List<String> sortedKeys = keyStream.peek(stringWriter(tmpOutput)).collect(Collectors.toList());
			tmpOutput.writeShort(sortedValues.size());
			sortedValues.forEach(stringWriter(tmpOutput));
			// be sure to close the deflater, even when writing to memory
			tmpOutput.close();

			/* Initial locator info chunk */
			if (zipLocs)
				flags = CACHE_FLAGS.ZIP_LOCS.set(flags);
			tmpOutput = new DataOutputStream(fileOutput);
			writeSignature(tmpOutput, 'L', 'O', 'C', 'S');
			tmpOutput.write(CACHE_VER_MAJ);
			tmpOutput.write(CACHE_VER_MIN);
			tmpOutput.writeShort(numLocators);
			tmpOutput.writeShort(flags);
			// The PINF and SDAT sizes must be final before the header is written, which is why
			// both chunks are built in memory first.
			tmpOutput.writeShort(pinfBytes.size());
			tmpOutput.writeInt(sdatBytes.size());
			// padding
			tmpOutput.writeInt(0);
			pinfBytes.writeTo(tmpOutput);
			sdatBytes.writeTo(tmpOutput);
			// Don't use close(), that will close the underlying FileOutputStream
			tmpOutput.flush();

			/* Locator cache chunk */
			if (zipLocs)
				tmpOutput = new DataOutputStream(new DeflaterOutputStream(fileOutput));
			else
				tmpOutput = new DataOutputStream(fileOutput);
			writeSignature(tmpOutput, 'L', 'I', 'N', 'F');
			tmpOutput.writeShort(numLocators);
			tmpOutput.writeShort(0);
			locators.stream().forEach(locatorWriter(tmpOutput, sortedKeys, sortedValues));
			// Closing here finishes the deflater and also closes fileOutput; the
			// try-with-resources close that follows acts on a stream that is already closed.
			tmpOutput.close();

			Rvlog.logger.info("Locator Cache written to User's folder: {}", destination.getAbsolutePath());

			return true;
		}
		catch (UncheckedIOException e)
		{
			Rvlog.logger.error("error in writeLocatorCache");
			Rvlog.logger.error(Rvlog.toString(e.getCause()));
		}
		catch (IOException e)
		{
			Rvlog.logger.error("error in writeLocatorCache");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}

	private Consumer<RvLocator> locatorWriter(
			DataOutputStream out, List<String> sortedKeys, List<String> sortedValues)
	{
		return loc -> {
			try
			{
				ByteArrayOutputStream cache = loc.writeToCache(sortedKeys, sortedValues);
				// The id and the cache bytes must be written together as one unit. The lock keeps
				// entries from interleaving if the stream is ever run in parallel.
				synchronized (this)
				{
					out.writeInt(loc.id());
					cache.writeTo(out);
				}
			}
			catch (IOException e)
			{
				// Checked IOExceptions cannot leave a Consumer, so they are wrapped here and
				// unwrapped in the UncheckedIOException handler of writeLocatorCache.
				throw new UncheckedIOException(e);
			}
		};
	}

	private Consumer<? super String> stringWriter(DataOutputStream tmpOutput)
	{
		return (string) -> {
			try
			{
				tmpOutput.writeUTF(string);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		};
	}

	private void writeSignature(DataOutputStream tmpOutput, char... signature) throws IOException
	{
		if (signature.length != 4)
			throw new IOException("signature was not 4 char : " + signature);
		for (char c : signature)
			tmpOutput.write(c);
	}

	/**
	 * Initialise un locator à partir de son fichier et l'ajoute au noeud.<br>
	 * Si un locator existe déjà pour ce chemin, il est retourné sans être
	 * rechargé.
	 *
	 * @param siteNode Noeud auquel le locator est associé
	 * @param locatorFilePath Chemin du fichier du locator
	 * @return le locator, ou {@code null} si le chargement a échoué
	 */
	public RvLocator initializeLocatorFromFile(RvSiteStructureNode siteNode, Path locatorFilePath,
			RvMessageManager msgmgr)
	{
		// Vérifie si le fichier existe déjà
		RvLocator loc = m_mapLocatorByPath.get(locatorFilePath);
		if (loc == null)
		{
			// Fichier inexistant, on le crée
			loc = makeEditable(new RvLocator(locatorFilePath, siteNode.getRelatedProject(), false));
			// Essaie le chargement du fichier
			if (loc.load(msgmgr, m_project, null))
			{
				addLocatorToNode(loc, siteNode, NullNotification.NULL);
			}
			else
			{
				Rvlog.logger.error("Failed to load locator into project " + locatorFilePath.getFileName());
				return null;
			}
		}
		else
		{
			Rvlog.logger
					.error("Trying to initialize a locator that already exists in map: " + loc.name());
		}
		// Retourne le point de vue trouvé ou créé
		return loc;
	}

	/**
	 * Add a locator as a child to a node.
	 * <p>
	 *
	 * @param loc
	 *            The POV to be added
	 * @param parentNode
	 *            The parent node
	 */
	private RvSiteStructurePov addLocatorToNode(@NotNull RvLocator loc, @NotNull RvSiteStructureNode parentNode,
			@NotNull IRvNotification notif)
	{
		// Duplicates by path or name are rejected. ID conflicts are not checked here; they are
		// reassigned later in createAndCorrect.
		if (hasConflict(loc, false))
		{
			notif.addError("Tried to add a duplicate locator (Name or Path): " + loc);
			return null;
		}
		if (!loc.hasValidID())
		{
			notif.addError("Trying to add an uninitialized locator: " + loc);
			// Outside editor mode, a locator without a valid ID is refused. In the editor it is
			// kept after the error, so it can be fixed there.
			if (RvAppState.getCurrent() == null || !RvAppState.getCurrent().getEditorMode())
				return null;
		}
		RvSiteStructurePov pov = createAndCorrect(parentNode, loc, notif);
		return pov;
	}

	@Nullable
	private RvSiteStructurePov createAndCorrect(@NotNull RvSiteStructureNode parentNode, @NotNull RvLocator loc,
			@NotNull IRvNotification notif)
	{
		// LOCATOR ADD => ADD POV
		RvSiteStructurePov pov = parentNode.addLocatorChild(loc);
		if (pov == null)
			return pov;

		// The ID checks run after the POV is added, so the locator is already in the tree when its
		// ID gets corrected.
		boolean bUnsetID = !loc.hasPositiveID(), bConflictID = hasConflictingID(loc);
		RvLocator locClone = !(loc == pov.locator()) ? pov.locator() : null;

		// Makes sure that all locators have a unique ID
		if (bUnsetID || bConflictID)
		{
			if (bUnsetID)
				notif.addError("Locator has unset ID: " + loc);
			else if (bConflictID)
				notif.addWarning("Duplicate locator ID detected, reassigning:   " + loc);
			// Both: make unique!
			if (makeUnique(loc, 100_001))
			{
				notif.addInfo("Reassigned temporary ID:   " + loc);
			}
			else
			{
				notif.addError("Could NOT make unique locator:   " + loc);
			}
		}

		if (RvSiteStructure.this.isEditorMode() && !(loc instanceof RvEditableLocator))
		{
			Rvlog.logger.error("Locator was NOT read-only protected!");
		}

		m_mapLocatorByID.put(loc.id(), loc);
		// When the POV holds a copy of the locator, the copy gets the same corrected ID, so the
		// two do not diverge.
		if (locClone != null)
			locClone.setId(loc.id());
		addLocatorToManagers(loc);
		compilePOV(pov);
		return pov;
	}

	/**
	 * @param pathLocFile
	 * @return Returns true if the locator is already loaded into the site
	 *         structure.
	 */
	public boolean hasLocator(@Nullable Path pathLocFile)
	{
		return m_mapLocatorByPath.containsKey(pathLocFile);
	}

	/**
	 * @param sName
	 * @return True if {@code m_mapPovNodesByName.containsKey} name.
	 */
	public boolean hasLocator(String sName)
	{
		return m_mapPovNodesByName.containsKey(sName);
	}

	/**
	 * @param id
	 * @return True if {@code m_mapLocatorByID.containsKey} id.
	 */
	public boolean hasLocator(int id)
	{
		return m_mapLocatorByID.containsKey(id);
	}

	/**
	 * @param loc
	 * @return True iff the valid ID of a non-UHD locator is already used by
	 *         another non-UHD locator.
	 */
	public boolean hasConflictingID(RvLocator loc)
	{
		// UHD locators are meant to share an ID with their standard version, so a clash involving
		// a UHD locator is not treated as a conflict.
		if (loc.hasValidID() && !loc.isUHD())
		{
			RvLocator locDuplicate = m_mapLocatorByID.get(loc.id());
			if (locDuplicate == null)
				return false;
			if (!locDuplicate.isUHD())
				return true;
		}
		return false;
	}

	/**
	 * @param loc
	 * @return {@code true} iff the locator is null, or its path, name or
	 *         (when checked) ID is already used in the site structure
	 */
	public boolean hasConflict(@Nullable RvLocator loc, boolean bCheckID)
	{
		if (loc == null)
		{
			return true;
		}
		if (hasLocator(loc.getPathLocFile()))
		{
			return true;
		}
		if (bCheckID && hasConflictingID(loc))
		{
			return true;
		}
		return hasLocator(loc.name());
	}

	public boolean makeUnique(@Nullable RvLocator loc)
	{
		return makeUnique(loc, 1);
	}

	/**
	 * Do best to fix names and IDs for a newly imported locator
	 * <p>
	 *
	 * @param loc instanciated locator
	 * @param iMinID suggested minimum value of ID while looping
	 * @return {@code true} if the locator does not conflict
	 */
	public boolean makeUnique(@Nullable RvLocator loc, int iMinID)
	{
		if (loc == null || hasLocator(loc.getPathLocFile()))
		{
			return false;
		}
		if (!loc.hasPositiveID() || hasLocator(loc.id()))
		{
			// An ID is reassigned when it is unset or already used; a name is renamed only when
			// another POV already has it.
			loc.setId(getUniqueIDPOV(iMinID));
		}
		if (hasLocator(loc.name()))
		{
			loc.setName(getUniqueNamePOV(loc.name()));
		}
		return true;
	}

	/**
	 * Add the Locator to the locator map, by locator file.
	 * <p>
	 *
	 * @param loc
	 *            Locator added
	 * @return false if the locator is null, has no path or already exists
	 */
	private boolean addLocatorToManagers(RvLocator loc)
	{
		// A locator without a path cannot be indexed here, so it appears only in the name and ID
		// maps.
		if (loc == null)
		{
			Rvlog.logger.error("Adding null locator");
			return false;
		}
		Path pathLocFile = loc.getPathLocFile();
		if (pathLocFile == null)
		{
			Rvlog.logger.error("A POV node cannot be displayed without a path: " + loc.id());
			return false;
		}
		// retourne le locator déjà existant s'il existe (ne devrait pas!)
		RvLocator existingAtPath = m_mapLocatorByPath.put(pathLocFile, loc);
		if (existingAtPath != null)
		{
			return false;
		}
		return true;
	}

	private boolean compilePOV(RvSiteStructurePov nodePOV)
	{
		RvLocator locator = nodePOV.locator();
		if (locator == null)
		{
			Rvlog.logger.error("Could not add POV to site structure!");
			return false;
		}
		if (RvSiteStructure.this.isEditorMode() && !(locator instanceof RvEditableLocator))
		{
			Rvlog.logger.error("Locator was NOT read-only protected!");
		}

		// Add POV node to the various dictionnaries
		m_mapLocatorByID.put(locator.id(), locator);
		// POV nodes are indexed by ID only for valid non-UHD locators, since UHD locators may
		// repeat the ID of their scan.
		if (locator.hasValidID() && !locator.isUHD())
		{
			if (m_mapPovNodesByID.put(locator.id(), nodePOV) != null)
				Rvlog.logger.warn("A POV node with the same ID '" + locator.id() + "' already exists!");
		}

		if (m_mapPovNodesByName.put(locator.name(), nodePOV) != null)
			Rvlog.logger.error("A POV node with the same name '" + locator.name() + "' already exists!");

		// Cas normal on associe le nodePOV à son locator
		if ((locator.getPathLocFile() != null) && (!m_mapLocatorByPath
				.containsKey(locator.getPathLocFile())))
		{
			m_mapLocatorByPath.put(locator.getPathLocFile(), locator);
		}
		return true;
	}

	public List<RvLocator> removeNode(RvDENode node, @NotNull IRvNotifProgress notif, boolean bInformWorld)
	{
		if (node == null) return new ArrayList<>();

		RvSiteStructureNode parentNode = null;
		Set<RvSiteStructurePov> allConcernedPovNodes = new HashSet<>();
		List<RvLocator> locList = null;

		// Get parent node
		if (node instanceof RvSiteStructureNode)
		{
			// A level removal collects every POV under the level, recursively, so that their
			// locators are removed too.
			parentNode = ((RvSiteStructureNode) node).parent();
			((RvSiteStructureNode) node).forAllPOVNodesRecursive(allConcernedPovNodes::add);
			m_mapNodesByName.remove(node.name());
		}
		else if (node instanceof RvSiteStructurePov pov)
		{
			parentNode = pov.getParent();
			locList = new ArrayList<>();
			locList.add(pov.locator());
			m_mapPovNodesByName.remove(pov.name());
			// POV removal takes only the name and ID entries out. The path and ID locator maps
			// keep the entry until compile.
			m_mapPovNodesByID.remove((int) pov.id());
		}

		// Check if parent could be get
		if (parentNode == null) return new ArrayList<>();

		// Disconnect the node to remove
		parentNode.removeChild_DUM(node); // structural: removing locators
		node.setParent(null); // structural: removing locators

		notif.addInfo("Removed Level: " + node.name());

		// Remove all POV affected
		if (locList == null)
		{
			locList = removePovNodes(allConcernedPovNodes, notif);
			allConcernedPovNodes.clear();
		}

		// Refresh the node associated to the parent
		if (bInformWorld)
			compile(true);

		parentNode.setDirty(true);

		return locList;
	}

	/**
	 * Removes the given POV nodes and their locators from the structure.
	 *
	 * @param allConcernedPovNodes POV nodes to remove
	 * @param notif
	 * @return the locators of the removed POV nodes
	 */
	private List<RvLocator> removePovNodes(@NotNull Set<RvSiteStructurePov> allConcernedPovNodes,
			@NotNull IRvNotifProgress notif)
	{
		List<RvLocator> locList = new ArrayList<>();
		RvProject proj = getProject();
		int iLoc = 0, iTot = allConcernedPovNodes.size();
		for (RvSiteStructurePov povNode : allConcernedPovNodes)
		{
			RvLocator locator = povNode.locator();
			if (locator == null)
			{
				notif.addWarning("Null locator in POV: " + povNode.name());
				continue;
			}
			// If iTot were 0 this would divide by zero, but the loop body never runs when the set
			// is empty.
			notif.accept(100F * iLoc / iTot, String.format("Station %d/%d ...", iLoc + 1, iTot));
			// Remove associated station data
			if (!proj.deleteStation(povNode, false))
			{
				notif.addWarning("Could not cleanup POV: " + povNode.name());
			}
			// Unconverted and external locators have no path entry to remove, so only POVs with
			// published files go through the path map.
			if (!locator.statusIs(RvLocator.PublicationStatus.UNCONVERTED, RvLocator.PublicationStatus.LOC_EXTERNAL))
			{
				Set<Map.Entry<Path, RvLocator>> files = m_mapLocatorByPath.entrySet();
				for (Iterator<Map.Entry<Path, RvLocator>> iterator = files.iterator(); iterator.hasNext();)
				{
					Map.Entry<Path, RvLocator> entry = iterator.next();
					// The removal goes through the iterator, which is required to avoid a
					// ConcurrentModificationException while the synchronized map is being walked.
					if (entry.getValue().equivalentID(locator))
					{
						iterator.remove();
						if (removeFromMaps(povNode))
						{
							notif.addInfo("Removed POV from disk: " + povNode.name());
						}
						else
						{
							notif.addError("Failed to remove POV from disk: " + povNode.name());
						}
					}
				}
			}
			else
			{
				notif.addInfo("Removed incomplete POV: " + povNode.name());
			}
			locList.add(locator);
			povNode.clear(); // Demande suppression du node dans l'arbre SS
			iLoc++;
		}
		return locList;
	}

	private boolean removeFromMaps(RvSiteStructurePov povNode)
	{
		if (povNode == null)
		{
			return false;
		}
		RvLocator loc = povNode.locator();
		if (loc != null)
		{
			m_mapLocatorByID.remove(loc.id());
			m_mapPovNodesByID.remove(loc.id());
		}
		else
		{
			Rvlog.logger.error("Removing POV node '" + povNode.name() + "' but had no locator !");
		}

		if (m_mapPovNodesByName.remove(povNode.name()) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds all maps from the operational root.
	 *
	 * @param bFireEvent
	 */
	public void compile(boolean bFireEvent)
	{
		// All five maps are rebuilt from the tree. Any locator that was only in the maps and not
		// in the tree is lost here.
		clearMaps();
		if (m_operationalRoot != null)
		{
			m_operationalRoot.forAllPOVNodesRecursive(node -> compilePOV(node));
			// pas de parent, juste inscription aux maps
			m_operationalRoot.forAllNodesRecursiveIncludingMe(node -> addNode(node, null));
		}
		if (bFireEvent)
		{
			fireEventStructureModified();
		}
	}

	public void clearMaps()
	{
		m_mapLocatorByPath.clear();
		m_mapLocatorByID.clear();
		m_mapPovNodesByID.clear();
		m_mapPovNodesByName.clear();
		m_mapNodesByName.clear();
	}

	/**
	 * Build new node name so it is unique. Appends a number at the end, if
	 * necessary
	 * <p>
	 *
	 * @param sNameNode
	 *            String that is used for node name
	 * @return New node name
	 */
	public String getUniqueNameNode(String sNameNode)
	{
		return RvUtilText.getUniqueName(sNameNode, m_mapNodesByName.keySet());
	}

	public String getUniqueNamePOV(String sNamePOV)
	{
		return RvUtilText.getUniqueName(sNamePOV, m_mapPovNodesByName.keySet());
	}

	public int getUniqueIDPOV()
	{
		return getUniqueIDPOV(1);
	}

	/**
	 * Get a new unique ID for this station, starting from Min.
	 * <p>
	 *
	 * @param iMin
	 * @return smallest unused POV ID not below iMin
	 */
	public int getUniqueIDPOV(int iMin)
	{
		// The returned ID is the smallest free ID that is at least iMin. For example, with IDs {1,
		// 2, 4} and iMin = 1 it returns 3.
		return RvUtil.getFirstUniqueInt(m_mapLocatorByID.keySet(), iMin);
	}

	public boolean addNode(RvSiteStructureNode node)
	{
		return addNode(node, m_operationalRoot);
	}

	protected boolean addNode(RvSiteStructureNode node, RvSiteStructureNode parent)
	{
		// getUniqueNameNode can rename a node whose own name is already in the map. compile clears
		// the maps first so that this does not happen during a rebuild.
		String sUnique = getUniqueNameNode(node.name());
		node.setName(sUnique);
		RvSiteStructureNode prev = m_mapNodesByName.put(node.name(), node);
		if (prev != null)
		{
			Rvlog.logger.error("A node with the same name '" + node.name() + "' already exists!");
		}
		if (parent != null)
		{
			parent.addChild(node);
			node.setDirty(true);
			parent.setDirty(true);

			node.setFolderName(node.name());
		}
		return true;
	}

	public boolean writeToFiles(@NotNull File fileXML, @Nullable String cryptokey, @NotNull IRvNotification notif,
			boolean publishing)
			throws IOException
	{
		if (!RvUtilFile.ensureFolderExists(fileXML.getParentFile().toPath()))
		{
			return false;
		}

		File fileFullCSV = new File(fileXML.getParent(), LOCATORS_CSV);

		if (!RvUtilFile.ensureFileExists(fileXML))
		{
			notif.addError("Cannot create target file " + fileXML);
			return false;
		}
		// This check repeats the one above; the second only logs.
		if (!RvUtilFile.ensureFileExists(fileXML))
		{
			Rvlog.logger.error("Cannot create target file " + fileXML);
			return false;
		}

		// The folder name is reset to "STRUCTURE" on every save, overwriting whatever path was
		// loaded.
		operationalRoot().setFolderName("STRUCTURE");

		if (!RvUtil.isNullOrEmpty(cryptokey))
		{
			return writeCryptoXML(cryptokey, fileXML, getProject());
		}
		else if (writeXML(fileXML, notif, publishing))
		{
			return writeLocsCSV(fileFullCSV, notif);
		}

		return false;
	}

	/**
	 * Save list of locators to CSV file.
	 *
	 * @param fileFullCSV File to write to
	 * @param notif progress
	 * @return
	 */
	public boolean writeLocsCSV(@NotNull File fileFullCSV, @NotNull IRvNotification notif)
	{
		if (!RvUtilFile.ensureFileExists(fileFullCSV))
		{
			notif.addError("Cannot create target file " + fileFullCSV);
			return false;
		}

		// Each POV with its partner (standard/UHD)
		List<RvSiteStructurePov> vPOVs = new ArrayList<>();
		m_operationalRoot.forAllPOVNodesRecursive(povNode -> {
			vPOVs.add(povNode);
			RvSiteStructurePov partner = povNode.getPartner();
			if (partner != null)
				vPOVs.add(partner);
			return true;
		});

		if (vPOVs.isEmpty())
		{
			return true;
		}

		notif.addDebug("Saving locators to " + fileFullCSV);
		return TableCSV.exportToCSV(fileFullCSV.toPath(), vPOVs,
				RvEditableLocator.EditableLocatorProperty.getVersionToString(), notif);
	}

	protected boolean writeCryptoXML(String cryptokey, File fileXML, RvProject sourceBaseProject)
			throws RvCryptoException, IOException, FileNotFoundException
	{
		ByteArrayOutputStream
				bos =
				new ByteArrayOutputStream((int) sourceBaseProject.getSiteStructureFile().length());
		if (!writeXML(bos, true))
			return false;

		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		// A 4 MiB buffer (1 << 22) is used for the output stream.
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(fileXML), 1 << 22))
		{
			RvCrypt.encrypt(cryptokey, bis, output);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	protected boolean writeXML(File fileOutXML, @NotNull IRvNotification notif, boolean publishing) throws IOException
	{
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileOutXML), 1 << 22))
		{
			Rvlog.logger.debug("Saving SS " + fileOutXML);
			return writeXML(os, publishing);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			notif.addError("Error writing to file " + fileOutXML);
		}
		return false;
	}

	protected boolean writeXML(OutputStream osXML, boolean publishing)
	{
		try
		{
			Document doc = buildXML(publishing);
			return writeFinalizeXML(osXML, doc);
		}
		catch (ParserConfigurationException | TransformerException e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return false;
	}

	private Document buildXML(boolean publishing) throws ParserConfigurationException
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element xmlSiteStructure = doc.createElement(XML_SITE_STRUCTURE);
		doc.appendChild(xmlSiteStructure);

		// A save without an operational root fails at this point, before anything is written.
		if (m_operationalRoot == null) // structural: info saving only
		{
			throw new NullPointerException("m_operationalRoot == null");
		}

		RvUtilParsing.appendElement(doc, xmlSiteStructure, "path", m_operationalRoot.getFolderName().toString());
		RvUtilParsing.appendElement(doc, xmlSiteStructure, "filename", m_operationalRoot.filename());
		// The rootname element is written unless the operational root is named "[ROOT]" and that
		// name matches m_operationalRootName.
		if (!m_operationalRoot.name().equals(m_operationalRootName)
				|| !m_operationalRoot.name().equals("[ROOT]"))
			RvUtilParsing.appendElement(doc, xmlSiteStructure, XML_SS_ROOTNAME,
					m_operationalRoot.name());

		// L'origine est écrite en coordonnées réelles (Y-up) dans le XML
		RvUtilParsing.appendElement(doc, xmlSiteStructure, XML_SS_ORIGIN, motorToRealXML(m_originMotor));

		if (structureVectorNameManager != null)
		{
			for (int i = 0; i < structureVectorNameManager.nbConfigurationItems(); i++)
			{
				String key = (String) structureVectorNameManager.configurationItemKey(i);
				RvUtilParsing.appendElement(doc, xmlSiteStructure, "structureVector", key);
			}
		}

		if (!m_metadataSet.isEmpty())
		{
			xmlSiteStructure.appendChild(m_metadataSet.writeXML(doc));
		}

		appendAllNodesXML(doc, xmlSiteStructure, publishing);

		return doc;
	}

	/**
	 * Transforms an {@code Point3d Motor space} into a {@code String} to
	 * <b>xml</b> format.
	 *
	 * @param pt
	 * @return une chaine Real et avec Y-up.
	 */

	public static String motorToRealXML(Points.Point3d pt)
	{
		Points.Point3d pOriginReal = RvTransformations.motorToReal(new Points.Point3d(pt));
		return pOriginReal.x + " " + pOriginReal.y + " " + pOriginReal.z;
	}

	/**
	 * Transforms an {@code Point3f Motor space} into a {@code String} to
	 * <b>xml</b> format.
	 *
	 * @param pt
	 * @return une chaine Real et avec Y-up.
	 */

	public static String motorToRealXML(Points.Point3f pt)
	{
		Points.Point3f pOriginReal = RvTransformations.motorToReal(new Points.Point3f(pt));
		return pOriginReal.x + " " + pOriginReal.y + " " + pOriginReal.z;
	}

	/**
	 * Ajoute l'ensemble des noeuds de la structure (noeuds de site/node)
	 */
	private boolean appendAllNodesXML(Document doc, Element xmlSiteStructure, boolean publishing)
	{
		List<RvSiteStructureNode> allNodes = new ArrayList<>();
		m_operationalRoot.forAllChildrenRecursive(allNodes::add);
		int size = allNodes.size();
		for (int i = 0; i < size; i++)
		{
			RvSiteStructureNode node = allNodes.get(i);
			// Each node gets a descending index: with 3 nodes they receive 3, 2 and 1.
			xmlSiteStructure.appendChild(node.buildXML(doc, size - i, publishing));
		}
		return true;
	}

	/**
	 * Write final XML to the stream.
	 */
	private boolean writeFinalizeXML(OutputStream out, Document doc)
			throws TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// indent-amount is a property specific to the Apache/Xalan transformer; other transformers
		// may ignore it.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(out);

		transformer.transform(source, result);
		return true;
	}

	// *************************************************************************
	// * Pattern Observeur
	// *************************************************************************

	@Override
	public void activeGroupModified(RvDEEvent e)
	{
	}

	/**
	 * Retourne un numéro de stations qui n'a pas encore été utilisé dans la
	 * structure du site.
	 *
	 * @return Numéro de station.
	 */

	public int getNewLocatorID()
	{
		Set<RvLocator> locList = allLocatorsFlatList(true, true);
		return getNewLocatorID(locList);
	}

	public static int getNewLocatorID(Collection<RvLocator> locList)
	{
		// The result is one more than the largest ID, and never below 2. For an empty list it is
		// 2; for IDs {3, 7} it is 8.
		int maxID = 1;
		for (RvLocator loc : locList)
		{
			if (loc.id() > maxID)
			{
				maxID = loc.id();
			}
		}
		int nouvelID = ++maxID;
		return nouvelID;
	}

	/**
	 * Retourne true si le nom du locator n'a pas déjà été attribué
	 *
	 * @param sBaseName
	 *            Nom du locator.
	 * @return boolean
	 */
	public boolean canAddLocatorName(String sBaseName)
	{
		Set<RvLocator> locList = allLocatorsFlatList(true, true);
		for (RvLocator loc : locList)
		{
			if (loc == null)
				continue;
			if ((loc.getName() != null) && (loc.getName().equals(sBaseName)))
			{
				return false; // Un locator porte déjà le même nom
			}
		}
		return true;
	}

	/**
	 * Return the site level containing a position in data system
	 * <p>
	 *
	 * @param posInDataSystem
	 * @return RvSiteStructureNode
	 */
	public RvSiteStructureNode detectSiteLevel(Points.Point3f posInDataSystem)
	{
		// Levels with an empty path relative to the root are skipped, so the root itself is never
		// returned.
		List<RvSiteStructureNode> siteNodes = operationalRoot().allSiteNodesFlatList(false);
		for (RvSiteStructureNode ssnode : siteNodes)
		{
			String pathRelatedToRootNode = ssnode.pathRelatedToRootNodeAsString();
			if (pathRelatedToRootNode != null && !pathRelatedToRootNode.isEmpty())
			{
				RvBoundingBox bb = ssnode.getBoundingBox();
				if (bb.contains_raw(posInDataSystem.x, posInDataSystem.y, posInDataSystem.z))
					return ssnode;
			}
		}
		return null;
	}

	/** @return True if the file of the SiteStructure has the crypted
	 *         extension. */
	public static boolean isCryptedSiteStructure(Path path)
	{
		return CRYPTED_FILE_EXT.isFileExtension(path);
	}

	/**
	 * Creates a backup of the existing Site Structure file.
	 * <p>
	 *
	 * @param bWorkspace
	 * @return False if something was wrong. Otherwise, true.
	 */
	public boolean createBackupSiteStructureFile(boolean bWorkspace)
	{
		try
		{
			File siteStructureFile = getExistingSiteStructureFile(bWorkspace);
			if (siteStructureFile == null)
				return true;
			// Having no file to back up counts as success.
			File siteStructureFileBak = RvUtilFile.ensureBackupExists(0,
					siteStructureFile, null, false);
			if (siteStructureFileBak == null)
				return false;
			return siteStructureFileBak.exists();
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error creating a backup of " + SITE_STRUCTURE_XML + ": \n"
					+ e.getMessage());
			return false;
		}
	}

	/**
	 * Update mainGeoRef in the XML site Structure.
	 * <p>
	 *
	 * @param mainGeoRef
	 */
	public boolean rewriteGeoMapXml(RvMapGeoRef mainGeoRef)
	{
		File siteStructureFile = getExistingSiteStructureFile(false);
		try (InputStream inStreamF = new FileInputStream(siteStructureFile))
		{
			InputStream inStream;
			if (CRYPTED_FILE_EXT.isFileExtension(siteStructureFile.getName()))
			{
				inStream = m_project.translateStream(inStreamF);
			}
			else
			{
				inStream = new BufferedInputStream(inStreamF);
			}

			Document doc = RvXmlHelper.parseXMLStream(inStream);
			if (doc == null)
				return false;

			// Find node to Replace
			NodeList mapNodes = doc.getElementsByTagName("Map");
			Element mapNode = null;
			for (int i = 0; i < mapNodes.getLength(); i++)
			{
				Element element = (Element) mapNodes.item(i);
				String currentPlanImgName = RvXmlHelper.getTextValue(element, "planImageFile");
				if (!RvUtil.isNullOrEmpty(currentPlanImgName) && currentPlanImgName.equals(mainGeoRef.mapFileName()))
				{
					mapNode = element;
					break;
				}
			}

			if (mapNode == null)
			{
				Rvlog.logger.error(
						"rewriteGeoMapXml - unable to find RvMapGeoRef xml node with following mapFileName : "
								+ mainGeoRef.mapFileName());
				return false;
			}

			// Reset ChildMap
			if (mapNode.hasChildNodes())
				while (mapNode.getFirstChild() != null)
					mapNode.removeChild(mapNode.getFirstChild());

			// Write the new map node
			int mapIndex = mainGeoRef.getMapIndex();
			mainGeoRef.appendXML(doc, mapNode, mapIndex);

			return RvXmlHelper.writeXMLFile(siteStructureFile, doc, true); // true === indentation
		}
		catch (IOException e)
		{
			Rvlog.logger.error("rewriteGeoMapXml - Error when we try to rewrite mainGeoRef");
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return false;
	}

	/**
	 * Renomme un node; si le nom n'est pas unique, un nom unique est
	 * utilisé à la place.
	 *
	 * @param node
	 * @param sNameNew
	 * @return {@code false} if the rename failed or another name had to be
	 *         used
	 */
	public boolean renameNode(RvSiteStructureNode node, String sNameNew)
	{
		if (sNameNew == null || node == null)
		{
			Rvlog.logger.debug("renameNode failed, null input");
			return false;
		}

		String sNameOld = node.name();
		if (sNameNew.equals(sNameOld))
		{
			return true;
		}
		boolean bResult = true;

		// On renomme le node
		String sUnique = getUniqueNameNode(sNameNew);
		if (!RvUtil.equalityCheck(sUnique, sNameNew))
		{
			Rvlog.logger.debug("New node name is not unique (" + sNameNew + ") instead using: " + sUnique);
			sNameNew = sUnique;
			bResult = false;
		}

		// The actual rename call
		if (!node.setName(sNameNew)) // structural: rename requires special function
		{
			Rvlog.logger.error("Unable to rename node: " + sNameOld + " -> " + sNameNew);
			return false;
		}

		// The map entry is moved under the new name. If the old key was missing, a null value is
		// stored under the new name.
		node = m_mapNodesByName.remove(sNameOld);
		if (node == null)
		{
			Rvlog.logger
					.error("Trying to rename node: " + sNameOld + " -> " + sNameNew + ", but it doesn't exist in the map!");
		}
		m_mapNodesByName.put(sNameNew, node);
		return bResult;
	}

	/**
	 * Renames a POV node and updates the maps.
	 * <p>
	 *
	 * @param nodePov
	 * @param sNameNew
	 * @param bAutoRename use a unique name if the new name is taken
	 * @return {@code false} iff the rename failed
	 */
	public boolean renameNodePovSimple(RvSiteStructurePov nodePov, String sNameNew, boolean bAutoRename)
	{
		if (sNameNew == null || nodePov == null)
		{
			Rvlog.logger.debug("renameNode failed, null input");
			return false;
		}

		String sUnique = getUniqueNamePOV(sNameNew);
		if (!RvUtil.equalityCheck(sUnique, sNameNew))
		{
			if (!bAutoRename)
			{
				Rvlog.logger.debug("New POV node name is not unique: " + sNameNew);
				return false;
			}

			Rvlog.logger.debug("New POV node name is not unique (" + sNameNew + ") instead using: " + sUnique);
			sNameNew = sUnique;
		}

		String sNameOld = nodePov.name();
		RvLocator loc = nodePov.locator();
		if (loc == null)
		{
			Rvlog.logger.error("Unable to rename node: " + sNameOld + " -> " + sNameNew + " which has null locator.");
			return false;
		}
		Path pathOld = loc.getPathLocFile();

		// The actual rename call
		if (!nodePov.setNameDirect(sNameNew, false))
		{
			Rvlog.logger.error("Unable to rename node: " + sNameOld + " -> " + sNameNew);
			return false;
		}

		// Remove by name key, retrieve the node at its old name
		nodePov = m_mapPovNodesByName.remove(sNameOld);
		if (nodePov == null)
		{
			Rvlog.logger.error("Trying to rename nodePOV: " + sNameOld + " -> " + sNameNew + ", but it doesn't exist in the map!");
		}
		m_mapPovNodesByName.put(sNameNew, nodePov);

		RvLocator locMap = m_mapLocatorByPath.remove(pathOld);
		if (locMap == null)
		{
			Rvlog.logger.error("Trying to rename locator path: " + pathOld + ", but it doesn't exist in the map!");
		}
		if (!RvUtil.equalityCheck(loc, locMap))
		{
			Rvlog.logger.error("Existing loc: " + loc + ", " + " doesn't match the one in the map: " + locMap);
		}
		m_mapLocatorByPath.put(loc.getPathLocFile(), loc);

		return true;
	}

	/** @return The first child of the site structure's root node. */
	public RvSiteStructureNode getFirstChild()
	{
		return m_root.getFirstChild();
	}

	/**
	 * Adds a new level node under the operational root.
	 * <p>
	 *
	 * @param bCompileAndInformWorld
	 * @return the new node
	 */
	public RvSiteStructureNode addNewNodeLevel(boolean bCompileAndInformWorld)
	{
		return addNewNodeLevel(m_operationalRoot, bCompileAndInformWorld);
	}

	/**
	 * Adds a new level node to the site structure. If
	 * {@code bCompileAndInformWorld} is false, the caller must compile or
	 * fire a site structure modified event.
	 * <p>
	 *
	 * @param nodeParent
	 * @param bCompileAndInformWorld
	 * @return the new node, or null if
	 *         {@link #addNode(RvSiteStructureNode, RvSiteStructureNode)}
	 *         fails
	 */
	public RvSiteStructureNode addNewNodeLevel(RvSiteStructureNode nodeParent, boolean bCompileAndInformWorld)
	{
		RvMapGeoRef geoRef = new RvMapGeoRef();
		RvSiteStructureNode nodeLevel = createSiteStructureNode(true, "New Level", geoRef);
		boolean bSuccess = addNode(nodeLevel, nodeParent);
		if (bSuccess && bCompileAndInformWorld)
			compile(true);
		return bSuccess ? nodeLevel : null;
	}

	/**
	 * @param task
	 * @return {@code true} iff no nodes or locators indicated failure.
	 */
	public boolean batchConvertNodes(@NotNull RvTask task)
	{
		return batchConvertNodes(getRoot(), false, task);
	}

	/**
	 * @param nodeRoot
	 * @param bRootToo whether the root node should be converted too
	 * @param task
	 * @return {@code true} iff no nodes or locators indicated failure.
	 */
	public boolean batchConvertNodes(RvSiteStructureNode nodeRoot, boolean bRootToo, @NotNull RvTask task)
	{
		int numLevels = nodeRoot.getNumNodesRecursive() + (bRootToo ? 1 : 0);
		// One progress step is counted per level, plus one more for the root when it is converted
		// too.
		RvProgressMulti progLevels = new RvProgressMulti(null, numLevels);
		ProgressRange[] progPiecewise = new ProgressRange[]{
				new ProgressRange(0, 1.f),
				// leaf: level(s) converted
				new ProgressRange(1, 5.f),
				// Progress of level conversions
				new ProgressRange(6, 90.f, progLevels),
				// Project saved
				new ProgressRange(90.f, 100.f)
		};
		BiConsumer<Float, RvTranslation>
				cb =
				(fProg, trDesc) -> task.getNotif().accept(fProg, trDesc == null ? null : trDesc.toString());
		RvProgressMulti progMain = new RvProgressMulti(progPiecewise, cb);
		task.setProg(progMain);

		if (bRootToo)
		{
			if (!nodeRoot.convertToRaw(task))
			{
				return false;
			}
			task.step(new RvNonTranslation("Finished " + nodeRoot.name()));
		}
		else
			task.step(null);
		// The root is saved even when it was not converted.
		nodeRoot.save();

		// Use List<T> because sending lambdas a [byref]T is impossible!
		List<RvLocator> vLocsFailed = new ArrayList<>();
		AtomicReference<RvSiteStructureNode> nodeFailed = new AtomicReference<>();

		boolean bSuccess = convertBatchLevel(nodeRoot, false, vLocsFailed, nodeFailed, task);
		if (bSuccess && vLocsFailed.isEmpty() && nodeFailed.get() == null)
		{
			task.getNotif().accept(100F, "Conversion complete");
			return true;
		}
		else
		{
			task.getNotif().fail("Conversion Failed. See details.");
			return false;
		}
	}

	@NotNull
	public static IRvNotification createNotif(@NotNull String sText, @NotNull String sTitle, @Nullable Float fProgress)
	{
		var as = RvAppState.getCurrent();
		if (as == null)
		{
			ConsoleNotification notif = new ConsoleNotification(false, sTitle, sText);
			if (fProgress != null)
				notif.setPercent(fProgress);
			return notif;
		}
		else
		{
			RvNotificationsManager notifMan = as.getNotificationManager();
			IRvNotification notif;
			if (fProgress == null)
				notif = notifMan.createAndAddNotification(sText);
			else
				notif = notifMan.createAndAddNotification(sText, fProgress);
			notifMan.addNotification(notif);
			notif.setTitle(sTitle);
			notif.hover();
			return notif;
		}
	}

	/**
	 * Recursive helper function that converts a level, its children and
	 * its POVs.
	 *
	 * @param nodeRoot
	 * @param vLocsFailed
	 * @param nodeFailed
	 * @param task
	 * @return {@code false} iff the convert failed somehow and child conversion should be skipped.
	 */
	public boolean convertBatchLevel(RvSiteStructureNode nodeRoot, List<RvLocator> vLocsFailed, AtomicReference<RvSiteStructureNode> nodeFailed, @NotNull RvTask task)
	{
		return convertBatchLevel(nodeRoot, true, vLocsFailed, nodeFailed, task);
	}

	private boolean convertBatchLevel(RvSiteStructureNode nodeRoot, boolean bSelfToo, List<RvLocator> vLocsFailed, AtomicReference<RvSiteStructureNode> nodeFailed, @NotNull RvTask task)
	{
		// Once one level has failed, all remaining levels are skipped.
		if (nodeFailed.get() != null)
			return false;

		task.step(new RvNonTranslation("Converting level " + nodeRoot.name()));

		// Convert self
		if (bSelfToo && !nodeRoot.convertToRaw(task))
		{
			nodeFailed.set(nodeRoot);
			return false;
		}
		nodeRoot.save();

		// Recurse the children nodes
		nodeRoot.forAllChildren(nodeChild -> convertBatchLevel(nodeChild, vLocsFailed, nodeFailed, task), false);

		// Convert PoVs
		int numPOVs = nodeRoot.getNumPOVNodes();
		task.getNotif().setTitle("Converting " + numPOVs + " station(s) for " + nodeRoot.name());
		RvProgressMulti progBatch = task.getProg();
		if (numPOVs > 0)
		{
			RvProgressMulti progLocs = new RvProgressMulti(progBatch.getSubRange(), numPOVs);
			progBatch.setProg(progLocs);
		}
		nodeRoot.forAllPOVNodes((povNode) -> {
			if (povNode instanceof RvEditableSiteStructurePov editme)
			{
				convertPOV(vLocsFailed, task, editme);

				IRvProgress progPOVs = progBatch.getSubProg();
				if (progPOVs != null)
					progPOVs.step(null); // notification handled higher up

				return true;
			}
			else
			{
				return false;
			}
		});

		return true;
	}

	/**
	 * Convert one PoV; its locators are added to the failed list if the
	 * conversion fails.
	 *
	 * @param vLocsFailed all failed loc under the level
	 * @param task
	 * @param povNode PoV to convert
	 * @return always {@code true}
	 */
	public boolean convertPOV(@NotNull List<RvLocator> vLocsFailed, @NotNull RvTask task,
			@NotNull RvEditableSiteStructurePov povNode)
	{
		try
		{
			if (!povNode.isConvertable() || povNode.convertPOV(task))
				return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// A POV that could not be converted adds all of its locators, including its UHD partner,
		// to the failed list. The method still returns true so that the traversal continues.
		vLocsFailed.addAll(povNode.getAllLocs());
		return true;
	}

	/**
	 * Publish all nodes under the root.
	 *
	 * @param task notification for logging/error catching
	 * @return {@code true} iff no level or locator failed to publish
	 */
	public boolean batchPublishNodes(@NotNull RvTask task)
	{
		// Publishing works on an editable wrapper around the current root.
		return batchPublishNodes(task, new RvEditableSiteStructureNode(getRoot()));
	}

	/**
	 * Publish all children and POVs of the given node.
	 * <p>
	 *
	 * @param task notification for logging/error catching
	 * @param nodeRoot start at this node, publishing all children and POVs
	 * @return {@code true} iff no level or locator failed to publish
	 */
	public boolean batchPublishNodes(@NotNull RvTask task, RvEditableSiteStructureNode nodeRoot)
	{
		int numPOVs = nodeRoot.getNumPOVNodesRecursive();
		// The root itself is excluded from the level count, because only its children are
		// published.
		int numNodes = nodeRoot.getNumNodesRecursive() - 1;
		boolean hasPOVs = numPOVs > 0;
		RvProgress progress = hasPOVs ? new RvProgress(numPOVs) : numNodes > 0 ? new RvProgress(numNodes) : null;
		if (progress == null)
			return true; // skip

		ProgressRange[] progPiecewise = new ProgressRange[]{
				new ProgressRange(0, 5.f),
				// Progress of level publishing
				new ProgressRange(5, 100.f, progress),
		};
		IRvNotifProgress notif = task.getNotif();
		BiConsumer<Float, RvTranslation>
				cb =
				(fProg, trDesc) -> notif.accept(fProg, trDesc == null ? null : trDesc.toString());
		RvProgressMulti progPub = new RvProgressMulti(progPiecewise, cb);
		progPub.step(new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH"));

		List<RvLocator> vLocsFailed = new ArrayList<>();
		AtomicReference<RvSiteStructureNode> nodeFailed = new AtomicReference<>();
		nodeRoot.forAllChildrenRecursive(node -> {
			if (!hasPOVs)
			{
				progress.step(new RvNonTranslation(String.format("Publishing level %d/%d ...",
						progress.getStep() + 1, progress.getNumSteps())));
			}
			return publishNode(notif, (RvEditableSiteStructureNode) node, hasPOVs ? progress : null, vLocsFailed, nodeFailed);
		});

		// Describe the nodes and locators that had problems in the failure
		if (vLocsFailed.isEmpty() && nodeFailed.get() == null)
		{
			// Success requires that no level and no locator failed.
			notif.accept(100F, "Publishing succeeded! Restart MySurvey to finalize as read-only.");
			return true;
		}
		else
		{
			StringBuilder sb = new StringBuilder("The following failed to publish:");
			if (nodeFailed.get() != null)
				sb.append("\n  Level: " + nodeFailed.get().name());
			for (RvLocator loc : vLocsFailed)
			{
				sb.append("\n  POV: " + loc.name());
			}
			notif.fail(sb.toString());
			return false;
		}
	}

	/** Publishes a node, then its POVs.
	 * <p>
	 *
	 * @return {@code false} if the node is incomplete or could not be
	 *         published, or if a node already failed
	 */
	protected boolean publishNode(IRvNotifProgress notif, RvEditableSiteStructureNode node, RvProgress progPOVs, List<RvLocator> vLocsFailed, AtomicReference<RvSiteStructureNode> nodeFailed)
	{
		if (nodeFailed.get() != null)
			return false;

		// Publish self
		if (node.isIncomplete())
		{
			nodeFailed.set(node);
			return false;
		}
		else if (!node.publish(notif))
		{
			nodeFailed.set(node);
			return false;
		}
		else
			node.save();

		node.forAllPOVNodes(povNode -> {
			if (progPOVs != null)
			{
				progPOVs.step(new RvNonTranslation(String.format("Publishing POV %d/%d ...",
						progPOVs.getStep() + 1, progPOVs.getNumSteps())));
			}
			return publishPOV(notif, (RvEditableSiteStructurePov) povNode, vLocsFailed);
		});

		return true;
	}

	/**
	 * Publishes the locators of a POV. Unconverted locators, and locators
	 * whose POV fails to publish, are added to the failed list.
	 * <p>
	 *
	 * @param notif
	 * @param povNode pov that contains the locators to publish
	 * @param vLocsFailed
	 * @return always {@code true} so that publishing goes on
	 */
	protected boolean publishPOV(IRvNotifProgress notif, RvEditableSiteStructurePov povNode, List<RvLocator> vLocsFailed)
	{
		RvLocator loc = povNode.locator();
		if (loc.isVirtual())
		{
			notif.addInfo("Virtual locator: " + loc.name());
		}
		// Unconverted locators are reported and counted as failed, but publishing carries on with
		// the next POV.
		if (loc.statusIs(RvLocator.PublicationStatus.UNCONVERTED))
		{
			notif.addError("Publishing an incomplete/external locator: " + loc.name());
			vLocsFailed.add(loc);
			return true;
		}

		if (povNode != null && povNode.publishPOV(notif))
		{
			povNode.save();
		}
		else
			vLocsFailed.add(loc);
		return true;
	}

	/**
	 * @param loc
	 * @return {@code true} iff the POV view is open
	 */
	@Nullable
	public static boolean isOpenInView(@Nullable RvLocator loc)
	{
		if (getOpenView(loc) != null)
			return true;
		else
			return false;
	}

	public static RvPanel getOpenView(@Nullable RvLocator loc)
	{
		RvAppState as = RvAppState.getCurrent();
		if (as == null || loc == null)
			return null;
		for (RvPanel panel : as.panels())
		{
			if (panel instanceof RvPanelPointOfView pov && loc.equals(pov.locator()))
			{
				return panel;
			}
		}
		return null;
	}

	/**
	 * <p>
	 *
	 * @param iLocID
	 *            Id du locator à trouver
	 * @return {@code null} if nothing was found, else the item to view
	 */
	public RvPovItem getPovItem(int iLocID)
	{
		RvSiteStructurePov nodePOV = m_mapPovNodesByID.get(iLocID);
		return nodePOV == null ? null : nodePOV.getPovItem();
	}

	/**
	 * Retrieves the level if it exists or creates a new level otherwise
	 *
	 * @param level level name
	 * @return RvSiteStructureNode
	 */
	public RvSiteStructureNode getOrCreateLevelNode(String level)
	{
		// Looking up by name includes the editor-mode scan. A created level is compiled at once,
		// so later lookups find it.
		RvSiteStructureNode node = getNodeByName(level);
		if (node == null)
		{
			RvMapGeoRef geoRef = new RvMapGeoRef();
			node = createSiteStructureNode(true, "New Level", geoRef);
			node.setName(level);
			addNode(node);

			// Keeps the site structure synchronized with the new level
			RvSiteStructure.this.compile(true);
		}

		return node;
	}

	/**
	 * Moves the locators of all POVs, then saves the project files.
	 *
	 * @param notif
	 * @throws IOException
	 */
	public void moveLocators(@NotNull IRvNotifProgress notif) throws IOException
	{
		RvProject proj = getProject();
		m_operationalRoot.forAllPOVNodesRecursive(nodePov -> {
			RvLocator loc = nodePov.locator();
			if (loc != null)
				nodePov.moveLocator(notif);

			return true;
		});
		// The structure is saved before the launch file and ID list, so all three stay consistent
		// with the moved locators.
		proj.saveSiteStructureFile(false, notif); // no backup
		proj.setDateModified(new Date());
		proj.saveLaunchFile();
		proj.saveLocIdList(); // saves the locators IDs to disk
	}

	/**
	 * Open a file dialogue to import a set of POI from an XML file.
	 *
	 * @param level to dedicate the importation of the POI. If the level is
	 *            null, the POIs will by default be spread across the levels. See
	 *            {@link #importPOIFromXML importPOIFromXML}.
	 * @return {@code false} if no file was selected, else the result of the
	 *         import
	 */
	public boolean selectXMLforPOIImport(@Nullable RvSiteStructureNode level)
	{
		List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
		filters.add(new FileChooser.ExtensionFilter("XML files (*.xml)", "*.xml"));
		File xml = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.OPEN_ONE, new File(""), filters).getFile();
		if (xml == null)
			return false;
		return importPOIFromXML(xml, level);
	}

	/**
	 * Parses the XML to fill a list of Locators, with each locator
	 * corresponding to a POI found in the xml.
	 * <br>
	 * If the level is null, the method will try to detect and place the POI
	 * at their level.
	 *
	 * @param xmlFile
	 * @param level the destination level. If null, the POIs will be placed
	 *            across levels. POI outside of any level are added to a
	 *            level named after their folder.
	 * @return {@code true} iff POI were found and added
	 */
	public boolean importPOIFromXML(File xmlFile, @Nullable RvSiteStructureNode level)
	{
		RvSiteStructure ss = level != null ? level.getRelatedSiteStructure() : this;

		// A destination level is used only if it is a 2D site level; any other level falls back to
		// automatic detection.
		level = level != null && level.isSiteLevel2D() ? level : null;

		try
		{
			// Parse all poi coming from the XML
			HashMap<String, ArrayList<RvEditableLocator>> entries = parsePOIFromXML(xmlFile);

			if (entries.isEmpty())
			{
				RvLogger.SIMPLE.printLn("The XML does not appear to contain any usable POI.");
				return false;
			}

			List<RvSiteStructureNode> newLevels = new ArrayList<RvSiteStructureNode>();
			// Loop through every entries of the map
			for (Map.Entry<String, ArrayList<RvEditableLocator>> entry : entries.entrySet())
			{
				RvSiteStructureNode createdLevel = null;
				// Loop through every POI in entry's list
				for (RvEditableLocator loc : entry.getValue())
				{
					RvSiteStructureNode finalLevel = level;
					// Selection of the level based on the position of the POI if level is null
					if (finalLevel == null)
						finalLevel = RvSiteStructureHelper.autoDetectLevel(loc.getCenter(), getProject());

					// If a POI doesn't fit any level, it is added to the level named after its folder,
					// which is created once
					if (finalLevel == null || newLevels.contains(finalLevel))
					{
						// The folder level is looked up or created at most once per map entry.
						createdLevel = createdLevel == null ? getOrCreateLevelNode(entry.getKey()) : createdLevel;
						finalLevel = createdLevel;
					}
					ss.addLocatorNew(loc, finalLevel, true, NullNotification.NULL);
				}
				// If a level is created then add it to the list of new levels
				if (createdLevel != null)
					newLevels.add(createdLevel);
			}
			return true;
		}
		catch (UnsupportedOperationException e)
		{
			RvLogger.SIMPLE.printErr("The XML file %s could not be read for POI import.", xmlFile.toString());
			return false;
		}
	}

	/**
	 * If returned map is not empty, the XML is readable and used poi as a
	 * list
	 *
	 * @param xmlFile
	 * @return HashMap<String, ArrayList<RvEditableLocator>> List of POI as
	 *         a map, the map key being the name of a folder or the name of a
	 *         level
	 */
	public static HashMap<String, ArrayList<RvEditableLocator>> parsePOIFromXML(@NotNull File xmlFile)
	{
		HashMap<String, ArrayList<RvEditableLocator>> locsToAdd = null;

		Document doc = RvXmlHelper.parseXMLFile(xmlFile);

		// Only documents whose first node is "exchange" are handled; anything else throws, and
		// importPOIFromXML reports it.
		switch (doc.getFirstChild().getNodeName())
		{
			case "exchange":
				locsToAdd = parsePOIFromNW(doc.getDocumentElement());
				break;

			default:
				throw new UnsupportedOperationException("This type of source is not handled");
		}

		return locsToAdd;
	}

	/**
	 * Parses the xml to extract the POI from Navisworks' XML format
	 * <br>
	 * If returned map is not empty, the XML is readable and used poi as a
	 * list
	 *
	 * @param root
	 * @return List of POI as a map, the map key being the name of a folder
	 *         or the name of a level
	 */
	private static HashMap<String, ArrayList<RvEditableLocator>> parsePOIFromNW(Element root)
	{
		// Initiate the return map
		HashMap<String, ArrayList<RvEditableLocator>> poiList = new HashMap<String, ArrayList<RvEditableLocator>>();

		// checks the unit of the xml against the pivot unit
		String unitsStr = RvXmlHelper.getTextAttribute(root, "units");
		UnitOfLength destUnit = UnitOfLength.PIVOT;
		// Unit values other than "ft" and "m" are treated as already being in the pivot unit, so
		// no conversion is applied.
		UnitOfLength units = unitsStr.equals("ft") ? UnitOfLength.FOOT : (unitsStr.equals("m") ? UnitOfLength.METRE : destUnit);

		// Get and iterate through all view nodes
		List<Node> candidates = RvXmlHelper.asList(RvXmlHelper.getChildrenWithName(root, "view"));
		candidates.forEach(candidate -> {
			Element candidateElem = (Element) candidate;
			Element candidateFolder = (Element) candidateElem.getParentNode();
			String name = RvXmlHelper.getTextAttribute(candidateElem, "name");
			String folderName = RvXmlHelper.getTextAttribute(candidateFolder, "name");

			// Only add if the POI is in a folder
			if (folderName != "")
			{
				RvEditableLocator loc = new RvEditableLocator(new RvLocator(name));
				loc.setSourceType(LocSourceType.POI);
				loc.setStationType(StationType.SCAN);
				loc.setStatus(RvLocator.PublicationStatus.UNCONVERTED);
				Matrices.Mat4d locToData = RvMatrixTransformation.getIdentity4d();

				Points.Point3d pos = new Points.Point3d(0.d, 0.d, 0.d);
				Node position = RvXmlHelper.getFirstChild(candidateElem, "pos3f");
				try
				{
					double x = RvUtilParsing.string2Number(position.getAttributes().getNamedItem("x").getNodeValue())
							.doubleValue();
					double y = RvUtilParsing.string2Number(position.getAttributes().getNamedItem("y").getNodeValue())
							.doubleValue();
					double z = RvUtilParsing.string2Number(position.getAttributes().getNamedItem("z").getNodeValue())
							.doubleValue();
					if (units.compareTo(destUnit) != 0)
					{
						x = units.convertTo(x, destUnit);
						y = units.convertTo(y, destUnit);
						z = units.convertTo(z, destUnit);
					}
					pos = new Points.Point3d(x, y, z);
				}
				catch (NumberFormatException e)
				{
					RvLogger.SIMPLE.printErr(
						"The position of the POI could not be parsed because : %s\nSetting position to 0",
						e.getMessage());
				}

				// If parsing the quaternion fails part-way, the identity rotation set above is
				// kept.
				double d = 0.d, c = 0.d, b = 0.d, a = 0.d;
				Quat4d rotation = new Quat4d();
				rotation.set(RvMatrixTransformation.getIdentity3d());
				try
				{
					Node quaterNode = RvXmlHelper.getFirstChild(candidateElem, "quaternion");
					a = RvUtilParsing.string2Number(quaterNode.getAttributes().getNamedItem("a").getNodeValue())
							.doubleValue();
					b = RvUtilParsing.string2Number(quaterNode.getAttributes().getNamedItem("b").getNodeValue())
							.doubleValue();
					c = RvUtilParsing.string2Number(quaterNode.getAttributes().getNamedItem("c").getNodeValue())
							.doubleValue();
					d = RvUtilParsing.string2Number(quaterNode.getAttributes().getNamedItem("d").getNodeValue())
							.doubleValue();

					rotation = new Quat4d(a, b, c, d);
				}
				catch (NumberFormatException e)
				{
					RvLogger.SIMPLE.printErr(
						"The orientation of the POI could not be parsed because : %s\nSetting orientation to default",
						e.getMessage());
				}
				Matrices.Mat3d matRot = RvMatrixTransformation.getRotationMatrix(rotation);
				RvMatrixTransformation.setTranslation(locToData, pos);
				RvMatrixTransformation.applyRotation(locToData, matRot);
				// The POI pose is built as a real-space matrix and then converted into motor space
				// before it is stored on the locator.
				loc.setTransformationMatrices(RvTransformations.realInOutToMotorInOut(locToData));

				if (!poiList.containsKey(folderName))
				{
					poiList.put(folderName, new ArrayList<RvEditableLocator>());
				}
				poiList.get(folderName).add(loc);
			}
		});
		return poiList;
	}
}
