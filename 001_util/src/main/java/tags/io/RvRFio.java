/*
 * Imports RF items from comma-separated tag files into a project's data environment. Each row
 * names a station and the tag's four image corners, and rows are gathered into one RF item per RF
 * name and into item–tag pairs per UHD locator. load drives the pass: readFiles and loadFile parse
 * and check rows into two maps, defineRfItemsLocalizationInfos turns each station's tags into rays
 * and point-cloud picks, and addItemToDE projects each item in 3D and files it under a group
 * derived from its stations. Check results go into one RFChecks per load call, and progress is a
 * cumulative percentage kept in m_importProgress across these steps. addRfFromTag and
 * addGroupToHold form a separate path that builds items from tag records and files them by
 * category.
 */
package tags.io;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import campaign.RvAcquisitionCampaign;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvSphereItem;

import org.apache.logging.log4j.util.Strings;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Vector3f;

import pov.RvLocator;

import quantum.RvQuantumCategories;
import quantum.RvTagRecord;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tag.object.RvRFItem;
import tag.object.RvRFLocalizationInfo;
import tag.object.RvTagElement;

import tags.checks.IRFIntegrityCheck;
import tags.checks.RFChecks;
import tags.checks.RFDuplicationStatus;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvSystemDef;
import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

public class RvRFio {

	private final RvAppState m_appState;
	private final RvProject m_project;
	/**
	 * One RFChecks is appended per load call, so the last entry holds the results of the latest
	 * import, even one that returned early.
	 */
	private List<RFChecks> m_rfChecker = new ArrayList<>();
	/**
	 * Ids of the items that the latest load added to the data environment; cleared at the start of
	 * each load.
	 */
	private List<Long> m_listOfImportedRF;
	/**
	 * Cumulative percentage shared by load's steps: reading adds up to 20, localization up to 70,
	 * and the end sets 100.
	 */
	private float m_importProgress;
	
	private Path m_latestlogPath;
	private Date m_latestLaunchDate;

	// --------------------------------------------------------------------------------------------------
    public List<RFChecks> getImportChecksResultsList() { return m_rfChecker;	}
    /**
     * Returns null until load has been called once.
     */
    public RFChecks getLatestRFChecks() {
		if( !RvUtil.isNullOrEmpty(this.getImportChecksResultsList())) {
			return this.getImportChecksResultsList().get(this.getImportChecksResultsList().size()-1);
		}else {
			return null;
		}
	}
    /**
     * Counts only the items stored by the latest load.
     */
    public int getImportedRFNumber() { return m_listOfImportedRF.size(); }
    public Path getlatestLogFile() { return m_latestlogPath; }
	public Date getlatestLaunchDate() { return m_latestLaunchDate; }
    
    /**
     * Only computes the log path under the project's user path; nothing here writes the file.
     * Returns false when the path lookup throws, which leaves the previous path in place; load
     * ignores the result.
     */
    public boolean setLogFile(RvProject project) {
    	Date now = new Date();
    	m_latestLaunchDate = now;
		// The pattern gives day-month-year, then hours, minutes and seconds marked with a literal
		// h and m, so launches in different seconds get different names.
		SimpleDateFormat sdt = new SimpleDateFormat("dd-MM-yyyy-HH'h'mm'm'ss");
		String formatedNow = sdt.format(now);
		try {
			MySurveyConfiguration getcurrent = MySurveyConfiguration.getcurrent();
			Path path = getcurrent.get_COMPUTED_USER_PATH(project,true);
			m_latestlogPath = path.resolve("log/RFimport"+formatedNow+".log");
		}catch (Exception e1) {
			Rvlog.logger.error("Unable to resolve path"+"log/RFimport"+formatedNow+".log");
			Rvlog.logger.error(Rvlog.toString(e1));
			return false;
		}
		return true;
    }

	public RvRFio (RvAppState appState, RvProject project){
	    m_listOfImportedRF=new ArrayList<>();
	    m_importProgress = 0;
		m_appState = appState;
		m_project = project;
	}

	/**
	 * Returns false on a foreign project, no files, a file that fails to load, or a station whose
	 * tags lack position or direction, and in each of these cases nothing is added to the data
	 * environment. Progress runs 0–20 while reading, 20–90 while localizing and 90–100 while
	 * projecting.
	 */
	public boolean load(
			List<File> files,
			RvGroupStructureNode defaultFatherGroupNode,
			boolean bAdjust,
			Consumer<Float> progressHandler
	) {
		
		// Appended before any validation so that readFiles can take the last entry as this run's
		// checker.
		getImportChecksResultsList().add(new RFChecks());
		m_listOfImportedRF.clear();
		m_importProgress = 0;
		// The project is taken from the group node and must be the same instance that was given to
		// the constructor.
		RvProject project = RvProjectManager.getRelatedProject(defaultFatherGroupNode, RvProject.class);
		if(!isValidProject(project))
			return false;
		setLogFile(project);

		if(RvUtil.isNullOrEmpty(files))
		    return false;

		// Items are keyed by RF name, so rows with the same name in any of the files merge into
		// one item.
		Map<String, RvRFItem> mapOfRFItems = new HashMap<>();
		// Keyed by UHD locator; each pair links an item to the tag element seen from that station.
		Map<RvLocator, List<PairRfTag>> resultsPerStation = new HashMap<>();
		if (!readFiles(files, bAdjust, project, mapOfRFItems, resultsPerStation, progressHandler))
			return false;
		
		// A null helper is tolerated: rays are still recorded and only the point picking is
		// skipped.
		RvSpatialIndexingHelper spatialIndexingHelper = getSpatialIndexingHelper(project);
		if( spatialIndexingHelper == null){
			Rvlog.logger.warn("There is no pointcloud available for processing RF items.");
		}



		int count = 0;
		float resultAnalysisProgress = 0;
		Map<RvRFItem, RvRFLocalizationInfo> rfItemLocalizationInfos = new HashMap<>();
		for (Map.Entry<RvLocator, List<PairRfTag>> entry : resultsPerStation.entrySet()) {
            ++count;
			// Example: with 4 stations the second one gives 2/4*70 = 35, reported as 55 after a
			// full reading phase of 20.
			resultAnalysisProgress = (float) count/resultsPerStation.size()*70.0f;
			progressHandler.accept(resultAnalysisProgress + m_importProgress);

			RvLocator locUHD = entry.getKey();
			List<PairRfTag> pairRfTAGList = entry.getValue();
			if (pairRfTAGList == null)
				continue;
			// One station with unusable data aborts the whole import before any item is added.
			if (!defineRfItemsLocalizationInfos(spatialIndexingHelper, rfItemLocalizationInfos, locUHD, pairRfTAGList))
			    return false;

		}
		// Only the last iteration's value is added, which is 70 when the loop ran and 0 when there
		// were no stations.
		m_importProgress += resultAnalysisProgress;
			


		count = 0;
		float projectionCalculusProgress = 0;
		List<RvGroupStructureNode> createdGroups = new ArrayList<>();
		for (Map.Entry<String, RvRFItem> entry : mapOfRFItems.entrySet()) {
			++count;
			// This phase reports up to 10 points above m_importProgress but is not added to it;
			// the field is set to 100 right after.
			projectionCalculusProgress = (float) count/mapOfRFItems.size()*10.0f;
			progressHandler.accept(projectionCalculusProgress + m_importProgress);

			if (entry.getValue() == null)
				continue;

			RvRFLocalizationInfo rfLocalizationInfos = rfItemLocalizationInfos.get(entry.getValue());
			if (rfLocalizationInfos == null) {
				Rvlog.logger.error("RF item {} : no localization info found", entry.getValue().getName());
				continue;
			}

			// createdGroups is shared across iterations, so items whose stations share a site
			// parent land in the same new group.
			addItemToDE(defaultFatherGroupNode, project, entry.getValue(), rfLocalizationInfos, createdGroups);
		}


			// One structure event is fired after all items are added rather than one per item.
			RvGroupStructure structure = defaultFatherGroupNode.structure();
			structure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, defaultFatherGroupNode, false, null);
				
							

		m_importProgress = 100;
		progressHandler.accept(m_importProgress);
		return true;
	}

	/**
	 * For each RF item, collects every locator that saw it, a ray from each locator's position
	 * along the tag's center direction, and the cloud point picked for that ray. Returns false on
	 * a missing position or direction or on any exception; infos built for earlier pairs stay in
	 * the map.
	 */
	private boolean defineRfItemsLocalizationInfos(RvSpatialIndexingHelper spatialIndexingHelper, Map<RvRFItem, RvRFLocalizationInfo> allRfLocalisationInfoMap, RvLocator locUHD, List<PairRfTag> pairRfTagList) {


		// Falls back to the UHD locator itself when it has no standard version.
		RvLocator stdLoc = locUHD.getStandardVersion();
		if(stdLoc == null)
			stdLoc = locUHD;



		for (PairRfTag itemInfo : pairRfTagList) {

			RvRFItem rfitem = itemInfo.item;
			RvTagElement rfTagelem = itemInfo.tag;
			try {

				// The same info object grows across stations, so an item seen from three stations
				// ends up with three rays.
				RvRFLocalizationInfo currentRflocalizeDatas = null;
				if(!allRfLocalisationInfoMap.containsKey(rfitem)) {
					currentRflocalizeDatas = new RvRFLocalizationInfo();
					allRfLocalisationInfoMap.put(rfitem, currentRflocalizeDatas);
				}else {
					currentRflocalizeDatas = allRfLocalisationInfoMap.get(rfitem);
				}

                currentRflocalizeDatas.addStandardLocator(stdLoc);
                currentRflocalizeDatas.addUhdLocator(locUHD);


                Points.Point3d positionLocUHD = locUHD.position();
                Vectors.Vector3f tagCenterDirection = rfTagelem.getTagCenterDirectionInDataSystem();


                if(positionLocUHD !=null && tagCenterDirection !=null) {
                    currentRflocalizeDatas.addRay(new RvRFLocalizationInfo.Ray3f(positionLocUHD.toPoint3f(), tagCenterDirection));

                    // The direction is widened to double precision for the picking call.
                    boolean resultPicking = tryPickPointIntoCloud(currentRflocalizeDatas, positionLocUHD, new Vectors.Vector3d(tagCenterDirection), spatialIndexingHelper);
                    // A failed pick is logged only when a cloud exists; without one a failure is
                    // expected.
                    if( !resultPicking
                            && spatialIndexingHelper != null){
                        Rvlog.logger.error("Can't find point into point cloud for following rfItem {}", rfitem.getName());
                    }
                }else{
                    Rvlog.logger.error("Missing major informations to be able to import following rfitem {}", rfitem.getName());
                    return false;

                }

			}catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}
		return true;
	}
	

    /**
     * Records the picked point, or null when none is found, so each ray adds one picked-point
     * entry; returns whether a point was found.
     */
    private boolean tryPickPointIntoCloud(@NotNull RvRFLocalizationInfo currentRflocalizeDatas, @NotNull Points.Point3d eyeInDataSys, @NotNull Vectors.Vector3d directionInDataSys, @Nullable RvSpatialIndexingHelper spatialIndexingHelper) {

	    // Search limits along the ray in data-system units: points nearer than 0.01 or farther
	    // than 6 are ignored, and 0.05 is the neighborhood radius.
	    double distanceToPivotMax = 6;
        double distanceToPivotMin = 0.01;
        float neighborhoodRadius = 0.05f;

		IRvSpatialIndexingRecord pickedPoint = null;
        if( spatialIndexingHelper != null){
			pickedPoint = spatialIndexingHelper.getPickedPoint(eyeInDataSys, directionInDataSys, distanceToPivotMin, distanceToPivotMax, neighborhoodRadius, 1, null, false, null, null, null, null, null);
		}

        Points.Point3d point3d = pickedPoint != null ? pickedPoint.getCoordsD() : null;
        currentRflocalizeDatas.addPickedPointForCenter(point3d);

		if( pickedPoint != null){
		    return true;
        }
		return false;
    }

	
	/**
	 * Every file is read even after one fails, and the result is false if any failed. Items and
	 * pairs from all files accumulate in the two shared maps.
	 */
	private boolean readFiles(List<File> files, boolean bAdjust, RvProject project, Map<String, RvRFItem> mapOfRFItems, Map<RvLocator, List<PairRfTag>> resultsPerStation, Consumer<Float> progressHandler) {
		boolean readAllFilesSucced = true;

		// Takes the RFChecks that load appended for this run.
		RFChecks currentrfChecker = getImportChecksResultsList().get(getImportChecksResultsList().size()-1);

		int fileCount = 0;
		float fileImportProgress = 0.0f;
		progressHandler.accept(fileImportProgress);
		for (File file : files) {

			Rvlog.logger.debug("Lecture du fichier {}", file.getAbsolutePath());
			long timestamp = System.currentTimeMillis();
    		++fileCount;
			// Example: with 4 files, finishing the first reports 5 and finishing the last reports
			// 20.
			fileImportProgress = (float) fileCount/files.size() * 20.0f;
			progressHandler.accept(fileImportProgress + m_importProgress);

			if(!loadFile(file, currentrfChecker, project, bAdjust, mapOfRFItems, resultsPerStation))
				readAllFilesSucced = false;

			Rvlog.logger.debug("Fichier traité en {} ms", (System.currentTimeMillis() - timestamp));
		}
		m_importProgress += fileImportProgress;

		return readAllFilesSucced;
	}

	/**
	 * Reads the header row, then each data row. Rows marked delete, rows that fail a blocking
	 * check and rows with no locator or RF name are skipped. A failing header check skips every
	 * row yet still returns true; false comes only from an IOException or NullPointerException.
	 */
	private boolean loadFile(File file, RFChecks currentrfChecker, RvProject project, boolean bAdjust, Map<String, RvRFItem> mapOfRFItems, Map<RvLocator, List<PairRfTag>> rfTagsPerStation) {
		try (BufferedReader br = new BufferedReader(new FileReader(file.getAbsolutePath()))) {

			String[] columnNames;

			String csvSplitBy = ",";

			columnNames = readLine(br, csvSplitBy);

			// Tracks duplicate rows within this file only, under the file's name.
			RFDuplicationStatus theDuplicationStatus = new RFDuplicationStatus(file.getName());

			int lineCount = 1;
			RFChecks.RFLineCheckHeaderInconsistancy headerCheck = new RFChecks.RFLineCheckHeaderInconsistancy(file.getName(), lineCount, columnNames);
			currentrfChecker.registerAnIntegrityCheck(headerCheck);
			if (headerCheck.passTest()) {
				String line = "";

				while ((line = br.readLine()) != null) {
					String[] strSplit = line.split(csvSplitBy);
											
					lineCount++;

					ParsingValues values = fillValues(columnNames, strSplit);

					// Deleted rows are skipped before the checks, so no check results are recorded
					// for them.
					if ("delete".equals(values.getStatus()))
						continue;

					if (checkTests(project, file, values, lineCount, currentrfChecker, theDuplicationStatus))
						continue;

					RvLocator locUHD = tryToFindALocator(values.getStationName(), project.getSiteStructure());
					if (locUHD == null || values.getRfName() == null)
						continue;

					// The locator's original image width is passed along with it so the tag
					// element can be built from the row's pixel corners.
					int origW = locUHD.originalImageWidth();
					RvTagElement elem = values.createTagElement(bAdjust, locUHD, origW);

					// An item is created on the first row naming it; later rows with that name, in
					// this file or another, reuse it.
					RvRFItem item = mapOfRFItems.computeIfAbsent(values.getRfName(), itemName -> createNewRFItem(itemName, project, null));
					// For description and trust, the latest row that has a value wins.
					if( !RvUtil.isNullOrEmpty(values.desc))
                        item.setComments(values.desc);
					if(values.confidenceRating !=null) {
						item.addMetadata("trust", values.confidenceRating, false);
					}
					// Each row overwrites the path metadata; addItemToDE later reads the last
					// value and removes it.
					item.addMetadata("path", values.getPath(), false);
					List<PairRfTag> itemsThisStation = rfTagsPerStation.computeIfAbsent(locUHD, station -> new ArrayList<>());
					// A fresh duplication check for this line decides whether another row of the
					// same item at this station replaces the earlier tag.
					createPairIfNotExist(getDuplicationCheck(lineCount, theDuplicationStatus, values), elem, item, itemsThisStation);
				}
			}
		} catch (IOException | NullPointerException e) {
			Rvlog.logger.error("Exceptions: {}",e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Projects the item in 3D from its localization info, then adds it under the group path named
	 * in its path metadata, below the best group for its locators.
	 */
	private void addItemToDE(RvGroupStructureNode defaultFatherGroupNode, RvProject project, RvRFItem rvRFItem, RvRFLocalizationInfo rfLocalizationInfos, List<RvGroupStructureNode> createdGroups) {


		// With a null group list nothing is projected or added; load always passes a list.
		if(createdGroups != null) {

			rvRFItem.calculateProjectionRFItemIn3D(rfLocalizationInfos,project.hasOctree());

			boolean bStoreInDB = true;
			boolean bShowIn3D = false;
			boolean bShowInPovView = true;
			boolean bShowInTopView = false;
			int idAsSpecifiedInFile = -1;
			// The path metadata is consumed here and removed before the item is stored, so it does
			// not persist.
			String annoPath = (String) rvRFItem.getMetadata("path");
			String[] path = RvUtilFile.splitAsPath(annoPath);
			RvGroupStructureNode bestFatherGroupNode = getBestFatherGroupNode(rfLocalizationInfos.getLocators(), createdGroups, defaultFatherGroupNode, true, m_appState);
			// When getChildByPath returns null, the item goes straight into the best father group.
			RvGroupStructureNode gsNode = bestFatherGroupNode.getChildByPath(path, true, true, true, true);
			rvRFItem.removeMetadata("path", false);
			project.getDE().processAddItem(
					rvRFItem,
					gsNode == null?bestFatherGroupNode:gsNode,
					new RvElementStatusFlag(bShowIn3D, bShowInPovView, bShowInTopView),
					bStoreInDB,
					idAsSpecifiedInFile,
					null);
            // Recorded only after processAddItem, so getImportedRFNumber counts stored items.
            m_listOfImportedRF.add(rvRFItem.id());
		}
	}

	/**
	 * Returns null when the project has no main acquisition campaign.
	 */
	private RvSpatialIndexingHelper getSpatialIndexingHelper(@NotNull RvProject project) {
	    RvSpatialIndexingHelper spatialIndexingHelper = null;
        RvAcquisitionCampaign campaign = project.getMainAcquisitionCampaign();
        if( campaign != null ){
            spatialIndexingHelper = campaign.spatialIndexingHelper();
        }
        return spatialIndexingHelper;
	}

	/** Registers the integrity checks of a line; returns true when a blocking check failed. */
	private boolean checkTests(RvProject project, File file, ParsingValues values, int lineCount, RFChecks currentrfChecker, RFDuplicationStatus theDuplicationStatus) {
		// The four corners come from ParsingValues by index 0 to 3, in the order x1/y1 to x4/y4.
		Tuple2i[] coordinates = new Tuple2i[]{
				new Points.Point2i(values.get(0)),
				new Points.Point2i(values.get(1)),
				new Points.Point2i(values.get(2)),
				new Points.Point2i(values.get(3))
		};
		
		// Created on demand so the already-exists check has a group to search.
		RvDEItemGroup tagElementsGroup = project.getDE().getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.TagElements);

        List<IRFIntegrityCheck> blockingTests = new ArrayList<>();

		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckCoordinatesInconsistancy(file.getName(), lineCount, coordinates)));
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckStationNameInconsistancy(file.getName(), lineCount, values.getStationName())));
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateMissingInconsistancy(file.getName(),lineCount, values.getStatus())));
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLocatorCheckNotFound(file.getName(),lineCount, values.getStationName(),project.getSiteStructure())));
		// The equipment-on-delete and duplication checks are registered for reporting only and
		// never block a row.
		currentrfChecker.registerAnIntegrityCheck(new RFChecks.RFLineCheckStateDeleteWithEquipmentInconsistancy(file.getName(), lineCount, values.getStatus(), values.getEquipment(), values.getExtraEquipment()));
		IRFIntegrityCheck duplicationCheck = getDuplicationCheck(lineCount, theDuplicationStatus, values);
		currentrfChecker.registerAnIntegrityCheck(duplicationCheck);
		RFChecks.RFAlreadyExistsInDE rfAlreadyExistsInDECheck = new RFChecks.RFAlreadyExistsInDE(file.getName(), lineCount, values.getStationName(),values.getRfName(),tagElementsGroup);
		blockingTests.add(currentrfChecker.registerAnIntegrityCheck(rfAlreadyExistsInDECheck));

        // Inverted, so a true result tells the caller to skip the row.
        return !RFChecks.passTestsAndReturnOnFailure(blockingTests);
		
	}

	private IRFIntegrityCheck getDuplicationCheck(int lineCount, RFDuplicationStatus theDuplicationStatus, ParsingValues values) {
		return theDuplicationStatus.createCheck(lineCount, values.getStationName(), values.getEquipment(), values.getExtraEquipment());
	}

	/**
	 * Returns the trimmed header names, or null when the first line is missing or empty.
	 */
	private String[] readLine(BufferedReader br, String csvSplitBy) throws IOException {
        String[] columnNames = null;
        String line = br.readLine();
        if( !RvUtil.isNullOrEmpty(line)) {
            String[] strSplit = line.split(csvSplitBy);
            columnNames = new String[strSplit.length];
            for (int i = 0; i < strSplit.length; i++) {
                columnNames[i] = strSplit[i].trim();
            }
        }
        return columnNames;
    }

	/**
	 * When the row is flagged as a duplicate and this station already holds a pair for the same
	 * item instance, that pair is kept and its tag is replaced only if the new tag covers a larger
	 * area on the unit sphere. In every other case a new pair is added and the tag is attached to
	 * the item.
	 */
	private void createPairIfNotExist(IRFIntegrityCheck duplicationCheck, RvTagElement candidateTag, RvRFItem candidateRF, List<PairRfTag> itemsThisStation) {
		boolean bCreatePair = true;

		if(!duplicationCheck.passTest()) {
			double thisNewElemArea = candidateTag.getAreaOnUnitSphere();
			for (PairRfTag aPair : itemsThisStation) {
				if(aPair.item == candidateRF) {
					bCreatePair = false;
					RvTagElement alreadyRecordedElem = aPair.tag;
					if( thisNewElemArea > alreadyRecordedElem.getAreaOnUnitSphere()) {
						aPair.replaceTagElement(candidateTag); 
					}
					break;
				}
			}
		}								
		
		if(bCreatePair) {
			candidateRF.addTagElement_DUM(candidateTag);
			itemsThisStation.add(new PairRfTag(candidateRF, candidateTag));
		}
	}	
	
    /**
     * Maps each cell to a field by its header name; blank cells leave the field unset.
     */
    private ParsingValues fillValues(String[] columnNames, String[] strSplit ) {

    	ParsingValues values = new ParsingValues();

        // The loop stops at the shorter of header and row, and String.split drops trailing empty
        // cells, so a short row leaves later fields unset. Example: with header filename,desc and
        // row st1,hello,world, desc is the last column and receives "hello,world".
        for (int iField = 0; iField < strSplit.length && iField < columnNames.length; iField++) {

        	// Enum valueOf throws IllegalArgumentException for a header name that is not a
        	// CSVcolumns constant.
        	RFChecks.CSVcolumns fieldName = RFChecks.CSVcolumns.valueOf(columnNames[iField]);
        	// The last column takes the rest of the row, so a comma inside the description is kept.
        	String fieldVal = (iField == columnNames.length - 1 ? String.join(",", Arrays.copyOfRange(strSplit, iField, strSplit.length)) : strSplit[iField]).trim();
        	
        	if (!Strings.isBlank(fieldVal)) {
				switch (fieldName) {
	        		case filename: values.setStationName(fieldVal); break;
					case index: values.setIndex(fieldVal); break;
	        		case x1: values.setX(0, fieldVal); break;
	        		case y1: values.setY(0, fieldVal); break;
	            	case x2: values.setX(1, fieldVal); break;
					case y2: values.setY(1, fieldVal); break;
	            	case x3: values.setX(2, fieldVal); break;
					case y3: values.setY(2, fieldVal); break;
					case x4: values.setX(3, fieldVal); break;
					case y4: values.setY(3, fieldVal); break;
					case status: values.setStatus(fieldVal); break;
					case equipment: values.setEquipment(fieldVal); break;
					case extra_equipment: values.setExtraEquipment(fieldVal); break;
					case path: values.setpath(fieldVal); break;
					case trust: values.setConfidenceRating(fieldVal); break;
					case desc: values.setDescription(fieldVal); break;
					default: break;
				}
			}
        }
        return values;
    }


	/**
	 * Rejects a null project and any project other than the constructor's instance, compared by
	 * reference.
	 */
	private boolean isValidProject(RvProject project) {
		 if( project == null || project != m_project) {
		     Rvlog.logger.error("Trying to perform a conflicting operation between different projects (not allowed)");
		     return false;
		 }
		 return true;
	}

	/**
	 * Evaluates all four naming lookups up front and returns the first result, in the listed
	 * order, that exists and is a UHD locator; returns null when none qualifies.
	 */
	public static RvLocator tryToFindALocator(String stationName, RvSiteStructure siteStructure) {
		RvLocator[] candidates = {
				siteStructure.getLocatorIgnoreSpecialCharacter(stationName, true),
				siteStructure.getLocatorInFileName(stationName),
				siteStructure.getLocatorEDFNameConvention(stationName),
				siteStructure.getLocatorUHD(stationName, "P")
		};

		Optional<RvLocator> firstNonNull = Arrays.asList(candidates).stream()
				.filter(Objects::nonNull)
				.filter(RvLocator::isUHD)
				.findFirst();

		if (!firstNonNull.isPresent()) {
			Rvlog.logger.error("CSV locator name does not meet the expected format. Name read: " + stationName);
			Rvlog.logger.error("It is neither locator name nor PALIER_SITE_TRANCHE_BATIMENT_PLANCHER_LOCAL_DATE_INDEX");
		}

		return firstNonNull.orElse(null);
	}

	/**
	 * Scores the site parents of the item's locators and returns a group named after the winning
	 * parent, reusing one already created in this load or else creating it under the default
	 * father. With no locators the default father is returned.
	 */
	private RvGroupStructureNode getBestFatherGroupNode(List<RvLocator> lesLocatorsThisRF, List<RvGroupStructureNode> lesCreatedGroups, RvGroupStructureNode defaultFatherGroupNode, boolean createIfneeded, RvAppState appState) {

		RvSiteStructureNode previousParent = null;
		Map<RvSiteStructureNode, Integer> scoresOfSiteNodes = new HashMap<>();

		for (RvLocator loc : lesLocatorsThisRF) {
			RvSiteStructureNode parent = loc.siteStructurePov().getParent();
			// Only consecutive locators with the same parent add to a score; a parent met again
			// after a different one is reset to 1. Example: parents A, A, B, A give A = 1 and B =
			// 1.
			if(parent.equals(previousParent)) {
				int score = scoresOfSiteNodes.get(previousParent);
				scoresOfSiteNodes.put(previousParent, score+1);
			}else {
				scoresOfSiteNodes.put(parent, 1);
			}
			previousParent = loc.siteStructurePov().getParent();
		}  
		
		int highestScore = 0;
		Map.Entry<RvSiteStructureNode, Integer> selectedEntry = null;
		for (Map.Entry<RvSiteStructureNode, Integer> entry : scoresOfSiteNodes.entrySet()) {
			int currentScore = entry.getValue().intValue();
			// The comparison is strictly greater, so among tied scores the first entry in HashMap
			// iteration order wins.
			if( currentScore > highestScore) {
				selectedEntry = entry;
				highestScore = currentScore;
			}
		}
		
		if( selectedEntry != null) {
			// Groups created earlier are matched by name against the site node's name.
			for (RvGroupStructureNode group : lesCreatedGroups) {
				if( group.name().equals(selectedEntry.getKey().name()))
					return group;
			}
			RvGroupStructureNode createdGroup = createGroup(defaultFatherGroupNode, selectedEntry, appState);
			lesCreatedGroups.add(createdGroup);
			return createdGroup;
		}
		else {
			return defaultFatherGroupNode;
		}
	}

	/**
	 * Creates a group named after the selected site node, with creation and modification dates set
	 * to now, and adds it under the default father with database storage.
	 */
	private RvGroupStructureNode createGroup(RvGroupStructureNode defaultFatherGroupNode, Map.Entry<RvSiteStructureNode, Integer> selectedEntry, RvAppState appState) {

		RvDE relatedDE = defaultFatherGroupNode.getRelatedDE();
		
		Date dateCreation = new Date();
		RvDEItemGroup thisGroup = new RvDEItemGroup(appState);
		thisGroup.setName(selectedEntry.getKey().name(), false);		
		thisGroup.setDateCreation(dateCreation);
		thisGroup.setDateModified(dateCreation, false);
		boolean bStoreInDB = true;
		
		return relatedDE.processAddGroup(thisGroup, defaultFatherGroupNode, bStoreInDB);
	}

	private RvRFItem createNewRFItem( String name, RvProject project, RvBoundingBox bb ){
		// Without a bounding box the reference shape is a sphere, otherwise a box fitted to it.
		RvDEItem item;
		// The shape chosen below is attached with setReference; the item also gets a visible name
		// overlay and 0.5 transparency.
		RvRFItem newItem = new RvRFItem(m_appState, project);
		if ( bb == null ){
			RvSphereItem sphere = new RvSphereItem(m_appState, project);
			sphere.setRadius(0.15f, false);
			item = sphere;
		} else {
			RvGenericBoxItem box = new RvGenericBoxItem(m_appState, project);
			box.set_DUM(bb);
			item = box;
		}

		newItem.setReference(item);
		newItem.name(name,false);

		newItem.setDisplayOverlayName(true, false, false);
		newItem.setTransparency(0.5f, false);
		newItem.setIsCenterSet_DUM(true);
		newItem.doneCreating_DUM();
		return newItem;
	}

	/**
	 * Builds an item named by the tag number with a box from the tag's bounding box, moves its
	 * translation to the box's center, and appends it to its category's list in groupHolder.
	 * Always returns true; nothing is added to the data environment here.
	 */
	public boolean addRfFromTag(RvTagRecord tag, RvProject project, Map<RvQuantumCategories, List<RvRFItem>> groupHolder){
		RvRFItem item=createNewRFItem(tag.getTagNumber(),project, tag.getTagBoundingBox());
		item.setSourceLocatorName(tag.getBestVisibleLocator(),false);
		Matrices.Mat4f mtx=item.getTransformationMatrix();
		mtx.setTranslation(new Vector3f(tag.getTagBoundingBox().getCenter()));
		item.setTransformationMatrix_DUM(mtx);
		RvQuantumCategories category=RvQuantumCategories.find(tag);
		groupHolder.computeIfAbsent(category, key->new ArrayList<>()).add(item);
		return true;
	}

	/**
	 * Adds every item of the list to a child group of the given node named after the category,
	 * reusing a child with that name when one exists. Returns false and does nothing for a null or
	 * empty list.
	 */
	public boolean addGroupToHold(RvQuantumCategories category, RvGroupStructureNode groupStructureNode, List<RvRFItem> itemList){
		if (RvUtil.isNullOrEmpty(itemList)){
			return false;
		}
		String groupName;
		String name = category.name();
		String description = category.description;
		// The length test leaves out the three-character separator, so an untruncated name can
		// reach 32 characters. Example: a 10-character name and a 25-character description sum to
		// 35, so the 38-character label is cut to its first 30 characters plus "...".
		if(description.length() + name.length() < 30){
			groupName = name + " : " + description;
		}else{
			groupName = name + " : " + description;
			groupName = groupName.substring(0,30)+"...";
		}
		// create group
		RvDE relatedDE = groupStructureNode.getRelatedDE();
		RvGroupStructureNode gp = groupStructureNode.getFirstChildByName(groupName, null);
		// The description becomes the comments only of a newly created group.
		if ( gp == null ) {
			gp = groupStructureNode.structure().createGroupStructureNode(groupName,
					0,
					groupStructureNode.id(), null);
			gp.getItemGroup().setComments(description,false);
		}
		for (RvRFItem item : itemList) {
			relatedDE.processAddItem(item, gp);
		}
		return true;
	}

	/**
	 * Links an RF item to the tag element that represents it from one station; the tag can be
	 * swapped for a larger duplicate while the item stays fixed.
	 */
	private static class PairRfTag {
		private RvRFItem item;
		private RvTagElement tag;

		public PairRfTag(RvRFItem item, RvTagElement tag) {
			this.item = item;
			this.tag = tag;
		}
		
		public void replaceTagElement(RvTagElement elem) {
			tag = elem;
		}
	}
}
