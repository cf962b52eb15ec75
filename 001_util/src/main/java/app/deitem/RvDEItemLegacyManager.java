/*
 * Maps numeric class ids and class names to item types so that items can be read from text lines,
 * readers, database records or binary streams, and so that their class ids can be written for a
 * target format version. Class loading fills three static maps: current ids to classes, retired
 * ids to legacy instanciators, and current ids to the id used by the old format. When reading, the
 * public entry points wrap their input in an RvDEItemInstanceParam and call getItemInstance, which
 * tries a live class first and falls back to a legacy instanciator. When writing,
 * writeBinaryClassId and the support checks reroute or refuse ids for versions up to
 * versionNumber_HandleLegacyItems.
 */
package app.deitem;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import object.misc.RvCameraItem;
import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import orys.object.RvDoorFrameItem;
import orys.object.RvEarthingTerminalItem;
import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;

import rv3D.Nullable;

import tag.object.RvClippingItem;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Static-only registry; all state lives in the static maps filled by the static block, and
 * registerLive can add entries later.
 */
public class RvDEItemLegacyManager {
	/**
	 * Ids of retired line classes, used only as keys of s_deadClassMap; no class with these ids is
	 * loaded, so they are matched by number or by the stored old class name.
	 */
	public static final int deadClassId_HorizontalSegment = 3103;
	public static final int deadClassId_Polyline = 3101;
	public static final int deadClassId_Segment = 3102;
	public static final int deadClassId_VerticalSegment = 3104;

	public static final int deadClassId_HorizontalRectangle = 3303;
	public static final int deadClassId_Polygon = 3301;
	public static final int deadClassId_Rectangle = 3302;
	public static final int deadClassId_VerticalRectangle = 3304;

	public static final int deadClassId_Box = 3401;
	public static final int deadClassId_ExtrudedPolygon = 3417;
	/**
	 * Also used as a value in s_legacyFormatCompatibilityMap: a current generic cylinder (3430) is
	 * written under this retired id in the old format.
	 */
	public static final int deadClassId_CylinderAutoFit = 3403;
	public static final int deadClassId_Cylinder = 3402;

	public static final int deadClassId_GenericSegment = 3420;
	public static final int deadClassId_GenericPolygon = 3421;
	public static final int deadClassId_GenericRectangle = 3422;

	public static final int deadClassId_StructureItem = 1003;

	public static final int deadClassId_PointCloudItem = 3404;
	public static final int deadClassId_PointCloudLineTopViewItem = 3407;
	public static final int deadClassId_PointCloudSphereItem = 3405;
	public static final int deadClassId_PointCloudTopViewItem = 3406;

	/**
	 * Retired class id to the instanciator that rebuilds an equivalent current item from old data;
	 * filled by registerDead.
	 */
	private static final Map<Integer, LegacyInstanciator> s_deadClassMap = new HashMap<>();

	/**
	 * Current class id to loadable item class; read by every live lookup during reading, but
	 * createItem(int, ...) resolves ids through getItemClassName instead of this map.
	 */
	private static final Map<Integer, Class<? extends RvDEItem>> s_liveClassMap = new HashMap<>();

	/**
	 * Threshold: targets strictly newer than 1.1 get current ids unchanged, while 1.1 and older
	 * get ids rerouted through s_legacyFormatCompatibilityMap.
	 */
	public static final VersionNumber versionNumber_HandleLegacyItems = new VersionNumber(1, 1);

	/**
	 * Current id to the id written in the old format; an id with no entry is written unchanged,
	 * and unsupportedLegacyClassId marks a type the old format cannot hold.
	 */
	private static final Map<Integer,Integer> s_legacyFormatCompatibilityMap = new HashMap<>();
	/**
	 * Sentinel compared against rerouted ids; no map uses -1 as a key, so it never resolves to a
	 * class.
	 */
	private static final int unsupportedLegacyClassId = -1;

	static {
		// The two calls fill separate maps, so their order does not matter; both run once, when
		// the class is first used.
		registerAllLegacies();

		registerAllCurrent();
	}

	/**
	 * Calling this again only puts the same entries back. Example: 3425 is written as 3408 in the
	 * old format, while 1004 and 3424 are refused.
	 */
	public static void registerAllLegacies() {
		// objets sans equivalent dans l'ancien format
		s_legacyFormatCompatibilityMap.put(1004, unsupportedLegacyClassId);
		s_legacyFormatCompatibilityMap.put(3424, unsupportedLegacyClassId);

		// reroutage vers les classId de l'ancien format
		s_legacyFormatCompatibilityMap.put(3425, 3408);
		s_legacyFormatCompatibilityMap.put(3430, deadClassId_CylinderAutoFit);
		s_legacyFormatCompatibilityMap.put(3431, 3419);
	}

	/**
	 * Dead entries keep the old fully qualified name as a string because those classes no longer
	 * exist; findDeadInstanciatorInStrings matches CLASSNAME lines against it. Several retired ids
	 * share one vault function, e.g. 3102, 3103 and 3104 all use InstanciateOLD_Segment.
	 */
	public static void registerAllCurrent() {
		// HORIZONTAL SEGMENT
		registerDead(deadClassId_HorizontalSegment, "object.obj3d.lines.RvHorizontalSegmentItem",
				RvDEItemLegacyVault::InstanciateOLD_Segment);

		// POLYLINE
		registerDead(deadClassId_Polyline, "object.obj3d.lines.RvPolylineItem",
				RvDEItemLegacyVault::InstanciateOLD_Polyline);

		// SEGMENT
		registerDead(deadClassId_Segment, "object.obj3d.lines.RvSegmentItem",
				RvDEItemLegacyVault::InstanciateOLD_Segment);

		// VERTICAL SEGMENT
		registerDead(deadClassId_VerticalSegment, "object.obj3d.lines.RvVerticalSegmentItem",
				RvDEItemLegacyVault::InstanciateOLD_Segment);

		// HORIZONTAL RECTANGLE
		registerDead(deadClassId_HorizontalRectangle, "object.obj3d.surfaces.RvHorizontalRectangleItem",
				RvDEItemLegacyVault::InstanciateOLD_Rectangle);

		// POLYGON
		registerDead(deadClassId_Polygon, "object.obj3d.surfaces.RvPolygonItem",
				RvDEItemLegacyVault::InstanciateOLD_Polygon);

		// RECTANGLE
		registerDead(deadClassId_Rectangle, "object.obj3d.surfaces.RvRectangleItem",
				RvDEItemLegacyVault::InstanciateOLD_Rectangle);

		// VERTICAL RECTANGLE
		registerDead(deadClassId_VerticalRectangle, "object.obj3d.surfaces.RvVerticalRectangleItem",
				RvDEItemLegacyVault::InstanciateOLD_Rectangle);

		// BOX
		registerDead(deadClassId_Box, "object.obj3d.volumes.RvBoxItem",
				RvDEItemLegacyVault::InstanciateOLD_Box);

		// EXTRUDED POLYGON
		registerDead(deadClassId_ExtrudedPolygon, "object.obj3d.volumes.RvExtrudedPolygonItem",
				RvDEItemLegacyVault::InstanciateOLD_ExtrudedPolygon);

		// CYLINDER AUTO FIT
		registerDead(deadClassId_CylinderAutoFit, "object.obj3d.volumes.RvCylinderAutoFitItem",
				RvDEItemLegacyVault::InstanciateOLD_CylinderAutoFit);

		// CYLINDER WITH P ORTHO
		registerDead(deadClassId_Cylinder, "object.obj3d.volumes.RvCylinderItem",
				RvDEItemLegacyVault::InstanciateOLD_CylinderWithPOrtho);

		// SEGMENT GENERIQUE
		registerDead(deadClassId_GenericSegment, "object.obj3d.lines.RvGenericSegmentItem",
				RvDEItemLegacyVault::InstanciateOLD_LineAndSegmentAndRectangleAndSurface);
		// POLYGONE GENERIQUE
		registerDead(deadClassId_GenericPolygon, "object.obj3d.surfaces.RvGenericPolygonItem",
				RvDEItemLegacyVault::InstanciateOLD_LineAndSegmentAndRectangleAndSurface);

		// RECTANGLE GENERIQUE
		registerDead(deadClassId_GenericRectangle, "object.obj3d.surfaces.RvGenericRectangleItem",
				RvDEItemLegacyVault::InstanciateOLD_LineAndSegmentAndRectangleAndSurface);

		// STRUCTURE
		registerDead(deadClassId_StructureItem, "object.misc.RvStructureItem",
				RvDEItemLegacyVault::InstanciateOLD_Structure);

		// NUAGES DE POINTS
		registerDead(deadClassId_PointCloudItem, "object.obj3d.volumes.RvPointCloudItem",
				RvDEItemLegacyVault::InstanciateOLD_PointCloudItem);

		// Point cloud types are registered only as dead entries, so they are always rebuilt
		// through the vault.
		registerDead(deadClassId_PointCloudSphereItem, "object.obj3d.volumes.RvPointCloudSphereItem",
				RvDEItemLegacyVault::InstanciateOLD_PointCloudSphereItem);

		registerDead(deadClassId_PointCloudLineTopViewItem, "object.obj3d.volumes.RvPointCloudLineTopViewItem",
				RvDEItemLegacyVault::InstanciateOLD_PointCloudLineTopViewItem);

		registerDead(deadClassId_PointCloudTopViewItem, "object.obj3d.volumes.RvPointCloudTopViewItem",
				RvDEItemLegacyVault::InstanciateOLD_PointCloudTopViewItem);


		// ***************** REGISTER CLASSES **********************
		registerLive(1001, RvPovItem.class);
		// 1004 is live for reading but is mapped to unsupportedLegacyClassId, so old-format
		// exports drop cameras.
		registerLive(1004, RvCameraItem.class);
		registerLive(1002, RvSnapshotItem.class);
		registerLive(1005, RvTrihedronItem.class);

		// **MISC
		registerLive(3105, RvLineItem.class);
		registerLive(3202, RvAnnotation3DItem.class);
		registerLive(3203, RvPhotoItem.class);
		registerLive(3201, RvPointItem.class);
		registerLive(3204, RvTextAreaItem.class);
		registerLive(3205, RvVectorItem.class);

		// **SURFACES
		registerLive(3306, RvCircleItem.class);

		// **VOLUMES
		registerLive(3410, RvCircularTorusItem.class);
		registerLive(3414, RvDishItem.class);
		registerLive(3307, RvEllipseItem.class);
		// 3431 is live, and in the old format it is written as 3419, the id of
		// RvGenericExtrudedPolygonItem.
		registerLive(3431, RvGenericBoxItem.class);
		registerLive(3413, RvGenericConeItem.class);
		registerLive(3430, RvGenericCylinderItem.class);
		registerLive(3419, RvGenericExtrudedPolygonItem.class);
		registerLive(3424, RvGenericTubeItem.class);
		registerLive(3416, RvMeshItem.class);
		registerLive(3415, RvPortionSphereItem.class);
		registerLive(3418, RvPyramidItem.class);
		registerLive(3412, RvRectangularTorusItem.class);
		registerLive(3408, RvSphereItem.class);

		// **OBJECTS
		registerLive(3502, RvHoleItem.class);
		registerLive(3504, RvSleeveItem.class);
		registerLive(3503, RvEarthingTerminalItem.class);
		registerLive(3505, RvDoorFrameItem.class);
		registerLive(3501, RvPlatineAncrageItem.class);

		// **TAGS
		registerLive(3425, RvRFItem.class);
		registerLive(3427, RvClippingItem.class);
		registerLive(3426, RvSegmentationItem.class);
	}

	/**
	 * Accepts an id that is live, dead, or rerouted to a real id; an id whose only entry is the
	 * unsupported sentinel is not accepted through the third test, though 1004 and 3424 still pass
	 * through the live map.
	 */
	private static boolean isRegisteredClassId(int classId) {
		if (s_liveClassMap.get(classId) != null) {
			return true;
		}
		if (s_deadClassMap.get(classId) != null) {
			return true;
		}
		Integer routedClassId = s_legacyFormatCompatibilityMap.get(classId);
		if (routedClassId != null && routedClassId != unsupportedLegacyClassId) {
			return true;
		}
		return false;
	}

	/**
	 * Only the part after the last dot is compared, so "object.misc.RvPovItem" and "RvPovItem"
	 * both give 1001; a name with no dot is used as it stands, and any unmatched name gives -1.
	 */
	public static int getItemClassId(String fullClassName) {
		String classShortName = fullClassName;
		if (classShortName.contains(".")) {
			int ind = classShortName.lastIndexOf(".");
			classShortName = classShortName.substring(ind + 1);
		}

		switch (classShortName) {
			case "RvPovItem":
				return 1001;
			case "RvCameraItem":
				return 1004;
			case "RvSnapshotItem":
				return 1002;
			case "RvTrihedronItem":
				return 1005;

			// **MISC
			case "RvLineItem":
				return 3105;
			case "RvAnnotation3DItem":
				return 3202;
			case "RvPhotoItem":
				return 3203;
			case "RvPointItem":
				return 3201;
			case "RvTextAreaItem":
				return 3204;
			case "RvVectorItem":
				return 3205;

			// **SURFACES
			case "RvCircleItem":
				return 3306;

			// **VOLUMES
			case "RvCircularTorusItem":
				return 3410;
			case "RvDishItem":
				return 3414;
			case "RvEllipseItem":
				return 3307;
			case "RvGenericBoxItem":
				return 3431;
			case "RvGenericConeItem":
				return 3413;
			case "RvGenericCylinderItem":
				return 3430;
			case "RvGenericExtrudedPolygonItem":
				return 3419;
			case "RvGenericTubeItem":
				return 3424;
			case "RvMeshItem":
				return 3416;
			case "RvPortionSphereItem":
				return 3415;
			case "RvPyramidItem":
				return 3418;
			case "RvRectangularTorusItem":
				return 3412;
			case "RvSphereItem":
				return 3408;

			// **OBJECTS
			case "RvHoleItem":
				return 3502;
			case "RvSleeveItem":
				return 3504;
			case "RvEarthingTerminalItem":
				return 3503;
			case "RvDoorFrameItem":
				return 3505;
			case "RvPlatineAncrageItem":
				return 3501;

			// **TAGS
			case "RvRFItem":
				return 3425;
			case "RvSegmentationItem":
				return 3426;

		}
		return -1;
	}
	 /**
	  * Reverse lookup that getItemClass relies on; Class.getName gives the fully qualified name
	  * that Class.forName can load, and an unknown id gives null.
	  */
	 private static String getItemClassName(int classId) {
	        switch (classId) {
	        case 1001: return RvPovItem.class.getName();
	        case 1004: return RvCameraItem.class.getName();
	        case 1002: return RvSnapshotItem.class.getName();
	        case 1005: return RvTrihedronItem.class.getName();
	        case 3105: return RvLineItem.class.getName();
	        case 3202: return RvAnnotation3DItem.class.getName();
	        case 3203: return RvPhotoItem.class.getName();
	        case 3201: return RvPointItem.class.getName();
	        case 3204: return RvTextAreaItem.class.getName();
	        case 3205: return RvVectorItem.class.getName();
	        case 3306: return RvCircleItem.class.getName();
	        case 3410: return RvCircularTorusItem.class.getName();
	        case 3414: return RvDishItem.class.getName();
	        case 3307: return RvEllipseItem.class.getName();
	        case 3431: return RvGenericBoxItem.class.getName();
	        case 3413: return RvGenericConeItem.class.getName();
	        case 3430: return RvGenericCylinderItem.class.getName();
	        case 3419: return RvGenericExtrudedPolygonItem.class.getName();
	        case 3424: return RvGenericTubeItem.class.getName();
	        case 3418: return RvPyramidItem.class.getName();
	        case 3412: return RvRectangularTorusItem.class.getName();
	        case 3408: return RvSphereItem.class.getName();
	        case 3502: return RvHoleItem.class.getName();
	        case 3504: return RvSleeveItem.class.getName();
	        case 3503: return RvEarthingTerminalItem.class.getName();
	        case 3425:return RvRFItem.class.getName();
	        case 3426:return RvSegmentationItem.class.getName();
	        case 3505: return RvDoorFrameItem.class.getName();
	        case 3501: return RvPlatineAncrageItem.class.getName();
	        case 3416: return RvMeshItem.class.getName();
	        case 3415: return RvPortionSphereItem.class.getName();
	        }
	        return null;
	    }
	/**
	 * A null or empty list is returned as the same reference, as is the whole list for recent
	 * targets. Otherwise a new list is built; e.g. for version 1.1, a list holding a camera (1004)
	 * and a sphere (3408) comes back holding only the sphere.
	 */
	public static List<RvDEItem> getSupportedItemList(List<RvDEItem> candidateItems, VersionNumber versionNumber) {
		if (RvUtil.isNullOrEmpty(candidateItems)) {
			return candidateItems;
		}

		// versions qui ne gerent pas le nouveau format : on filtre les items
		if (VersionNumber.isStrictlyNewer(versionNumber, versionNumber_HandleLegacyItems)) {
			// pas de filtrage du tout pour les versions recentes
			return candidateItems;
		}

		List<RvDEItem> supportedItems = new ArrayList<>();
		for (RvDEItem item : candidateItems) {
			if (isItemSupported(item, versionNumber)) {
				supportedItems.add(item);
			}
		}

		return supportedItems;
	}

	/**
	 * A null item is never supported; for old targets, an item is dropped only when its id
	 * reroutes to the sentinel, and a warning names it.
	 */
	public static boolean isItemSupported(RvDEItem item, VersionNumber versionNumber) {
		if (item == null) {
			return false;
		}

		if (VersionNumber.isStrictlyNewer(versionNumber, versionNumber_HandleLegacyItems)) {
			return true;
		}

		// versions qui ne gerent pas le nouveau format : on affine a l'item
		Integer routedClassId = getLegacyCompliantClassid(item.classId());
		// The Integer result is unboxed for the comparison with the int sentinel.
		if (routedClassId == unsupportedLegacyClassId) {
			Rvlog.logger.warn("Export en mode compatibilité, l'objet " + item.getName() + " de type " + item.type() + " n'est pas exporté.");
			return false;
		}
		return true;
	}

	/**
	 * Returns the rerouted id when an entry exists, else the id unchanged: 3425 gives 3408, 3408
	 * gives 3408.
	 */
	private static Integer getLegacyCompliantClassid(int classId) {
		Integer routedClassId = s_legacyFormatCompatibilityMap.get(classId);
		if (routedClassId == null) {
			return classId;
		}
		return routedClassId;
	}

	/**
	 * Writes one int. A false result means the type is unsupported in the old format and nothing
	 * was written. An IO exception from writeInt is logged, not rethrown, and the result stays
	 * true.
	 */
	public static boolean writeBinaryClassId(DataOutputStream data_out, int classId, VersionNumber versionNumber) {
		boolean bWrite = true;

		// ancien format
		if (!VersionNumber.isStrictlyNewer(versionNumber, versionNumber_HandleLegacyItems)) {
			try {
				Integer routedClassId = getLegacyCompliantClassid(classId);
				if (routedClassId != unsupportedLegacyClassId) {
					data_out.writeInt(routedClassId);
				} else {
					Rvlog.logger.error("Object not supported for the target format version  " + versionNumber.toString() + " and item classId=" + classId);
					bWrite = false;
				}
			} catch (Exception e) {
				Rvlog.logger.error("writeBinary_reroutedClassId failed for classId " + classId);
			}
		}
		// format recent
		else {
			try {
				data_out.writeInt(classId);
			} catch (Exception e) {
				Rvlog.logger.error("writeBinary failed for classId " + classId);
			}
		}

		return bWrite;
	}

	/**
	 * Resolves the name through getItemClassName, loads the class, then walks up its superclass
	 * chain. A load failure is logged at debug level and gives null.
	 */
	public static Class<? extends RvDEItem> getItemClass(int itemClassId) {
		String itemClassName = getItemClassName(itemClassId);
		if (itemClassName == null) {
			return null;
		}
		Class<?> itemClass = null;
		try {
			itemClass = Class.forName(itemClassName);
		} catch (ClassNotFoundException except) {
			Rvlog.logger.debug(Rvlog.toString(except));
		}
		if (itemClass == null) {
			return null;
		}

		// on caste dans Class<? extends RvDEItem>, un peu bidouille
		Class<? extends RvDEItem> itemClass_casted = null;
		boolean bDone = false;
		Class<?> currLevel = itemClass;
		// The unchecked cast is done only once RvDEItem is found among the ancestors; reaching
		// Object without it leaves the result null.
		while (!bDone) {
			if (currLevel == RvDEItem.class) {
				bDone = true;
				@SuppressWarnings("unchecked")
				Class<? extends RvDEItem> itemClassTemp = (Class<? extends RvDEItem>) itemClass;
				itemClass_casted = itemClassTemp;
			}
			if (currLevel != Object.class) {
				currLevel = currLevel.getSuperclass();
			}
			else {
				bDone = true;
			}
		}

		return itemClass_casted;
	}
	
	
	
	/**
	 * An id unknown to getItemClassName gives a null class, which the overload turns into a null
	 * item.
	 */
	public static RvDEItem createItem(int itemClassId, String classParams, RvAppState appState, RvProject project) {
		Class<? extends RvDEItem> itemClass_casted = getItemClass(itemClassId);
		return createItem(itemClass_casted, classParams, appState, project);
	}

	/**
	 * The class needs a declared (RvAppState, RvProject) constructor. calculateInnerFields runs
	 * after setParameters_DUM so it sees the parameters just applied. If a listed reflective
	 * exception is thrown, it is logged at debug level and the item built so far, possibly null,
	 * is returned.
	 */
	public static RvDEItem createItem(Class<? extends RvDEItem> itemClass_casted, String classParams, RvAppState appState, RvProject project) {
		if (itemClass_casted == null) {
			return null;
		}

		RvDEItem myNewItem = null;
		try {
			// on doit appeler le bon constructeur
			Constructor<? extends RvDEItem> c = itemClass_casted.getDeclaredConstructor(RvAppState.class, RvProject.class);
			myNewItem = c.newInstance(appState, project);
			// on doit mettre les parametres correspondants a cet objet

			myNewItem.setParameters_DUM(classParams);

			myNewItem.calculateInnerFields();
		}
		catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}
		return myNewItem;
	}

	
	
	
	
	/**
	 * No message manager is passed on. Failing to identify the input throws, and so does an id
	 * that isRegisteredClassId rejects. If a class was found but building the item failed, the
	 * returned item is null and nothing is thrown.
	 */
	public static RvDEItem getItemInstance(RvDEItemInstanceParam instanceParam) throws Exception {
		// on instancie l'objet :
		RvDEItemInfo newItemInfo = tryToInstantiate(instanceParam, null);
		// info juste utilisee pour balance les messages d'erreur
		if (newItemInfo == null) {
			String errMsg = "getItemInstance : Couldn't read object type !";
			Rvlog.logger.error(errMsg);
			throw new Exception(errMsg);
		}

		if (!isRegisteredClassId(newItemInfo.itemClassId)) {
			String errMsg = "createItemInstanceBinary_rv3d : unregistered item classId = " + newItemInfo.itemClassId;
			throw new Exception(errMsg);
		}

		return newItemInfo.item;
	}

	
	/**
	 * Unlike the record and string variants, this one lets exceptions from getItemInstance reach
	 * the caller; the stream must be positioned at the item's class id, which is read first.
	 */
	public static RvDEItem createItemInstanceBinary_rv3d(DataInputStream dis, RvProject project, String versionId, String format, @Nullable Path textureRootPath) throws Exception {
		if (dis == null) {
			return null;
		}

		RvDEItemInstanceParam instanceParam = new RvDEItemInstanceParam(dis, project, true, versionId, format, textureRootPath);
		return getItemInstance(instanceParam);
	}

	// lecture d'objet a partir d'une fiche d'archivage ?
	public static RvDEItem createSingleItemInstanceFromRecord(RvConfigurationManager aRecord, RvProject project) {
		if (aRecord == null) {
			return null;
		}

		RvDEItemInstanceParam instanceParam = new RvDEItemInstanceParam(aRecord, project, true, null, null, null);
		RvDEItem item = null;
		try {
			item = getItemInstance(instanceParam);
		}
		catch(Exception e) {
			Rvlog.logger.error("error in createItemInstanceFromRecord");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return item;
	}

	/**
	 * The array variant does not call calculateInnerFields itself, so it is called here on each
	 * non-null result.
	 */
	public static RvDEItem createSingleItemInstanceFromString(Collection<String> linesAsList, RvProject project) {
		if (linesAsList == null) {
			return null;
		}

		String[] linesAsArray = new String[linesAsList.size()];
		linesAsArray = linesAsList.toArray(linesAsArray);

		RvDEItem item = createSingleItemInstanceFromString(linesAsArray, project);
		if (item != null) {
			item.calculateInnerFields();
		}

		return item;
	}
	
	// lecture d'objet a partir d'une description texte
	public static RvDEItem createSingleItemInstanceFromString(String[] lines, RvProject project) {
		if (lines == null) {
			return null;
		}

		RvDEItemInstanceParam instanceParam = new RvDEItemInstanceParam(lines, project, true, null, null, null);
		RvDEItem item = null;
		try {
			item = getItemInstance(instanceParam);
		}
		catch(Exception e) {
			Rvlog.logger.error("error in createItemInstance_rv3d");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return item;
	}
	

	/**
	 * Class.newInstance needs an accessible no-argument constructor; setProject is called right
	 * after so the item is tied to the app state and project before any data is read into it.
	 * Listed failures are logged at debug level and give null.
	 */
	private static RvDEItem createEmptyItemInstance(Class<? extends RvDEItem> itemClass, RvAppState appState, RvProject project) {
		if (itemClass == null) {
			return null;
		}

		RvDEItem newItem = null;
		try {
			newItem = itemClass.newInstance();
			newItem.setProject(appState, project);
		}
		catch (InstantiationException e) {
			Rvlog.logger.debug("readItemDum : Couldn't instantiate object of type " + itemClass.getSimpleName() + ". Does it define an empty constructor?");
		}
		catch (ClassCastException e) {
			Rvlog.logger.debug("readItemDum : object of type " + itemClass.getSimpleName() + " is not a RvDEItem");
		}
		catch (IllegalAccessException e) {
			Rvlog.logger.debug("readItemDum : Couldn't instanciate object of type (access exception)" + itemClass.getSimpleName());
		}

		return newItem;
	}

	/**
	 * Returns null only when the input cannot be packed or no live class and no legacy
	 * instanciator matches; otherwise itemInfo carries the id and the item, which may itself be
	 * null.
	 */
	private static RvDEItemInfo tryToInstantiate(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
		Object inputData = instanceParam.inputData;
		boolean bHydrate = instanceParam.bHydrate;
		String versionId = instanceParam.versionId;
		String format = instanceParam.format;
		RvProject project = instanceParam.project;
		Path textureRootPath = instanceParam.textureRootPath;

		// dans le cas d'un lecteur, on met les lignes de description dans une liste
		Object inputDataToConsider = inputData;
		// Reading stops at end of input or after the first line starting with "ITEM END", which is
		// kept; the reader is left just past that line, ready for the next item.
		if (inputData instanceof BufferedReader) {
			BufferedReader bufferedReader = (BufferedReader) inputData;
			List<String> linesAsList = new ArrayList<>();
			boolean bDone = false;

			try {
				while (!bDone) {
					String line = bufferedReader.readLine();
					if (line == null) {
						bDone = true;
					}
					else {
						linesAsList.add(line);
						if (line.startsWith("ITEM END")) {
							bDone = true;
						}
					}
				}

				String[] lines = new String[linesAsList.size()];
				linesAsList.toArray(lines);
				inputDataToConsider = lines;
			}
			catch (Exception e) {
				Rvlog.logger.error("Error packing item to a String[] description");
				return null;
			}
		}

		RvDEItemInfo itemInfo = new RvDEItemInfo();

		// The stream branch consumes the class id int, so both the live reader and any legacy
		// instanciator continue from the bytes after it. Input of any other type leaves a fresh
		// itemInfo, which goes on to the legacy fallback.
		if (inputDataToConsider instanceof String[]) {
			itemInfo = findLiveClassInStrings((String[]) inputDataToConsider);
		}
		else if (inputDataToConsider instanceof RvConfigurationManager) {
			itemInfo = findLiveClassInDBRecord((RvConfigurationManager) inputDataToConsider);
		}
		else if (inputDataToConsider instanceof DataInputStream) {
			itemInfo = findLiveClassInStream((DataInputStream) inputDataToConsider);
		}
		else if (inputDataToConsider instanceof ItemReader) {
			itemInfo = getItemInfo(((ItemReader) inputDataToConsider).classId());
		}

		if (itemInfo.itemClass != null) {
			// on a trouve la classe correspondant a l'objet dan sla liste des objets
			// actuellement connus
			itemInfo.item = createItemInstance_rv3d(itemInfo.itemClass, inputDataToConsider, project, bHydrate, versionId, format, textureRootPath);
			return itemInfo;
		}

		// il s'agit d'un objet ancien ?
		LegacyInstanciator instanciator = null;
		// A BufferedReader is handled through the lines already collected from it. For a stream
		// or an ItemReader, the lookup falls back to the class id already found, and the
		// instanciator receives the untouched instanceParam.
		if (inputDataToConsider instanceof String[]) {
			instanciator = findDeadInstanciatorInStrings((String[]) inputDataToConsider);
			// The original parameter still holds the consumed reader, so a new one is built around
			// the collected lines.
			if (inputData instanceof BufferedReader) {
				instanceParam = new RvDEItemInstanceParam((String[]) inputDataToConsider, project, bHydrate, versionId, format, textureRootPath);
			}
		}
		else if (inputData instanceof RvConfigurationManager) {
			// inputData is tested here because only readers are converted; a record is the same
			// object in both variables.
			instanciator = findDeadInstanciatorInDBRecord((RvConfigurationManager) inputData);
		}
		else {
			// Example: a stream starting with 3404 finds no live class, and the point cloud
			// instanciator for 3404 is used. If the id could not be read, -1 matches nothing and
			// null is returned.
			instanciator = s_deadClassMap.get(itemInfo.itemClassId);
		}

		if (instanciator == null) {
			return null;
		}
		// Setting the id to the instanciator's own key keeps isRegisteredClassId true even when
		// the match came from a CLASSNAME line alone.
		itemInfo.itemClassId = instanciator.legacyClassId;

		itemInfo.item = instanciator.create(instanceParam, msgMgr);

		return itemInfo;
	}

	// ******* REGISTER
	private static void registerDead(int deadClassId, String deadClassName, BiFunction<RvDEItemInstanceParam, RvMessageManager, RvDEItem> instanciator) {
		s_deadClassMap.put(deadClassId, new LegacyInstanciator(deadClassId, deadClassName, instanciator));
	}

	/**
	 * Public so callers can add or replace live classes after class load; a repeated id overwrites
	 * the previous class.
	 */
	public static void registerLive(int liveClassId, Class<? extends RvDEItem> itemClass) {
		s_liveClassMap.put(liveClassId, itemClass);
	}

	// **********************************************************************
	// information sur l'objet a instancier
	// **********************************************************************
	private static RvDEItemInfo findLiveClassInStrings(String[] lines) {
		if (lines == null) {
			return null;
		}

		RvDEItemInfo itemInfo = new RvDEItemInfo();

		String className = null;
		for (String line : lines) {
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0].trim().toUpperCase();

			// on a trouve le classId de l'objet => BINGO
			if (tag.equals("CLASSID")) {
				int classId = Integer.parseInt(tmpSplit[1].trim());
				itemInfo.itemClassId = classId;
				itemInfo.itemClass = s_liveClassMap.get(classId);
				return itemInfo;
			}
			else if (tag.equals("CLASSNAME")) {
				// on a un debut de classname, on cherche a matcher la
				className = tmpSplit[1].trim();
				for (Map.Entry<Integer, Class<? extends RvDEItem>> entry : s_liveClassMap.entrySet()) {
					if (entry.getValue().getName().equals(className)) {
						itemInfo.itemClassId = entry.getKey();
						itemInfo.itemClass = entry.getValue();
						return itemInfo;
					}
				}
			}
		}

		return itemInfo;
	}

	private static RvDEItemInfo findLiveClassInDBRecord(RvConfigurationManager aRecord) {
		if (aRecord == null) {
			return null;
		}

		// -1 is passed as the fallback for a missing CLASSID, and it matches no live class.
		int classId = aRecord.getInt("CLASSID", -1);
		RvDEItemInfo itemInfo = new RvDEItemInfo();
		itemInfo.itemClassId = classId;

		Class<? extends RvDEItem> itemClass = s_liveClassMap.get(classId);
		if (itemClass == null) {
			Rvlog.logger.debug("Unknown class id: " + classId);
		}
		else {
			itemInfo.itemClass = itemClass;
		}

		return itemInfo;
	}

	/**
	 * readInt reads four big-endian bytes; on failure the id stays -1, which no map holds as a
	 * key.
	 */
	private static RvDEItemInfo findLiveClassInStream(DataInputStream dis) {
		if (dis == null) {
			return null;
		}

		int classId = -1;
		try {
			classId = dis.readInt();
		}
		catch (Exception e) {
			Rvlog.logger.debug("Couldn't read class id ");
		}

		return getItemInfo(classId);
	}

	/**
	 * The id is kept even when no live class matches, so the caller can still look it up among
	 * dead classes.
	 */
	public static RvDEItemInfo getItemInfo(int classId) {
		RvDEItemInfo itemInfo = new RvDEItemInfo();
		itemInfo.itemClassId = classId;
		itemInfo.itemClass = s_liveClassMap.get(classId);
		return itemInfo;
	}

	// **********************************************************************
	// Recherche de l'instanciateur si la classe de l'objet est une classe
	// "orpheline" = objet ancien
	// **********************************************************************
	private static LegacyInstanciator findDeadInstanciatorInStrings(String[] lines) {
		if (lines == null) {
			return null;
		}

		String className = null;
		for (String line : lines) {
			String tmpSplit[] = line.split("::");
			String tag = tmpSplit[0].trim().toUpperCase();
			if (tag.equals("CLASSID")) {
				int classId = Integer.parseInt(tmpSplit[1].trim());

				// test supplementaire de prudence : on n'a pas le droit d'utiliser les legacy
				// class id pour des classes qui existent
				if (s_liveClassMap.containsKey(classId)) {
					Rvlog.logger.warn("Using legacy when class exists : " + classId);
					return null;
				}

				return s_deadClassMap.get(classId);
			}
			else if (tag.equals("CLASSNAME")) {
				// on a un debut de classname, on cherche a matcher la
				className = tmpSplit[1].trim();
				for (Map.Entry<Integer, LegacyInstanciator> entry : s_deadClassMap.entrySet()) {
					if (entry.getValue().legacyClassName.equals(className)) {
						return entry.getValue();
					}
				}
			}
		}

		return null; // on suppose que de toutes facons on ne connait pas la classe
	}

	/**
	 * A record without CLASSID gives -1 and so no instanciator.
	 */
	private static LegacyInstanciator findDeadInstanciatorInDBRecord(RvConfigurationManager aRecord) {
		if (aRecord == null) {
			return null;
		}

		int classId = aRecord.getInt("CLASSID", -1);
		return s_deadClassMap.get(classId);
	}

	// **************************************************************************************
	// **************************************************************************************
	// Instanciation d'un objet "vivant" à partir de sa classe :
	// on cree un objet vide puis on le remplit selon le type des donnees d'entree
	private static RvDEItem createItemInstance_rv3d(Class<? extends RvDEItem> itemClass, Object inputData, RvProject project, boolean bHydrate, String versionId, String format, @Nullable Path textureRootPath) {
		RvDEItem newItem = createEmptyItemInstance(itemClass, RvAppState.getCurrent(), project);
		if(newItem == null) return null; // ca serait vraiment bizarre que ca se passe, mais bon...

		if(inputData == null) {
			Rvlog.warns("null data for reading item, returning empty item");
			return newItem;
		}

		// Records and specific string data receive a null site structure when there is no project.
		final RvSiteStructure siteStructure = project != null ? project.getSiteStructure() : null;
		if(inputData instanceof String[]) {
			String[] lines = (String[]) inputData;
			// readFromStringDum consumes the common fields and returns the type-specific part.
			// When hydrating, that part is parsed into fields; otherwise it is kept verbatim under
			// the "SPECIFIC DATA" metadata key. The entry points in this class all pass true.
			final String specificData = newItem.readFromStringDum(lines);
			if (bHydrate) {
				newItem.instantiateSpecificFieldsWithThisDescription(specificData, siteStructure);
			}
			else {
				// on enregistre tout simplement la description specifique dans les
				// metadonnees
				newItem.addMetadata("SPECIFIC DATA", specificData, false);
			}
		} else if (inputData instanceof RvConfigurationManager) {
			RvConfigurationManager cfg = (RvConfigurationManager) inputData;
			newItem.instantiateFromDBRecord(cfg, siteStructure);
		} else if (inputData instanceof DataInputStream) {
			DataInputStream dis = (DataInputStream) inputData;
			// The stream is already past the class id read by findLiveClassInStream.
			newItem.readBinary(dis, versionId, format,false, textureRootPath);
		} else if (inputData instanceof ItemReader) {
			ItemReader r = (ItemReader) inputData;
			newItem.readBinary(r.in(), versionId, format, false, textureRootPath);
		}
		else {
			Rvlog.warns("unexpected data type for reading item : %s.", inputData.getClass());
		}

		return newItem;
	}

	// **************************************************************************************
	// **************************************************************************************
	// Partie correspondant aux items "legacy" = objets qui n'existent plus dans
	// notre/leurs implementations
	// **************************************************************************************
	// **************************************************************************************

	private static class LegacyInstanciator {
		private final int legacyClassId;
		private final String legacyClassName;
		private final BiFunction<RvDEItemInstanceParam, RvMessageManager, RvDEItem> instanciator;

		LegacyInstanciator(int id, String name, BiFunction<RvDEItemInstanceParam, RvMessageManager, RvDEItem> maker) {
			this.legacyClassId = id;
			this.legacyClassName = name;
			this.instanciator = maker;
		}

		/**
		 * Any exception from the vault function is logged with the id and name and turned into
		 * null; getItemInstance then returns that null without throwing, because the id is
		 * registered.
		 */
		public RvDEItem create(RvDEItemInstanceParam instanceParam, RvMessageManager msgMgr) {
			try {
				RvDEItem aDeadItem = instanciator.apply(instanceParam, msgMgr);
				return aDeadItem;
			}
			catch (Exception e) {
				Rvlog.logger.warn("Error instanciating legacy item : " + legacyClassId + " (" + legacyClassName + ").");
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
		}
	}
}
