package orys.orga;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoRectangleDetection;

import app.deitem.RvDEItemEvent;
import app.site.RvSiteStructure;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import octree.RvPointCloudOctreeNode;

import orys.object.RvElementGCItem;
import orys.object.RvHoleItem;
import orys.object.RvSleeveItem;

import pov.RvLocator;

import tasks.RvTask;
import tasks.taskmanager.RvTaskManager;

import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Autodétection des éléments GC (sleeves, trémies, fourreaux, platines d'ancrage, portes, rails, bornes de terre)
 * et recherche des stations (locators) les mieux placées pour voir un item.
 */
public class RvAlgoDAC  {
	
	// Écouteurs des évènements de détection d'élément
	private static List<RvElementGCDetectionListener> s_listeners = new CopyOnWriteArrayList<>();
	
	/**
	 * Each listener is registered at most once; registering it again does nothing.
	 */
	public static void addDetectionListener( RvElementGCDetectionListener listener ) {
		if (!s_listeners.contains(listener)) {
			s_listeners.add(listener);
		}
	}
	
	public static void removeDetectionListener( RvElementGCDetectionListener listener ) {
		if (!s_listeners.contains(listener)) {
			return;
		}
		s_listeners.remove(listener);
	}
	
	/**
	 * Création du gestionnaire de tâches relatif à l'autodétection d'éléments
	 * @param elementsGC				Liste des items <b>à autodétecter éventuellement</b>
	 * 									(c-à-d ceux qui ont présenté quelque chose dans actionsToPerform)
	 * @param actionsToPerform			Configuration - la liste est "parallèle" à celle des items
	 * @param acquisitionKey			Clé de l'acquisition
	 * @param paramManager				Configuration
	 * @param messageMgr				Gestionnaire de message
	 * 
	 * @return		Le gestionnaire de tâches, ou null si aucune action n'est à faire
	 */
	public static RvTaskManager createAutoDetectionTask( List<RvElementGCItem> elementsGC, List<RvConfigurationManager> actionsToPerform, String acquisitionKey, RvConfigurationManager paramManager, RvMessageManager messageMgr ) {
		
		// Une tâche n'est créée que si au moins une action est à faire
		boolean bAtLeastOneItemToProcess = false;
		
		// Items à traiter via le nuage de points global, avec leurs actions respectives
		List<RvElementGCItem> 				itemsToBeProcessedWithGlobalPointCloud					= new ArrayList<RvElementGCItem>();
		List<RvConfigurationManager> 		actionsToPerformForItemsToBeProcessedWithGlobalPointCloud = new ArrayList<RvConfigurationManager>();
		int ctr = 0;
		for (RvElementGCItem item : elementsGC) {
			
			// actionsToPerform must be parallel to elementsGC: entry ctr holds the configuration
			// for item ctr.
			RvConfigurationManager actionsToPerformForThisItem = actionsToPerform.get(ctr);
			boolean 	bGenerateBoundingRectangleDataOneSided = false;
			boolean[] 	bGenerateBoundingRectangleDataTwoSided = new boolean[2];
			for (int iSide=0; iSide < 2; iSide++) {
				bGenerateBoundingRectangleDataTwoSided[iSide] = false;
			}
			boolean 	bSomethingMustBeDone = false;
			
			// S'il s'agit d'un item à 2 faces
			if (item.isTwoSided()) {
				
				// Two-sided items read one flag per face, with keys suffixed " 0" and " 1".
				for (int iSide = 0; iSide < 2; iSide++) {
					bGenerateBoundingRectangleDataTwoSided[iSide] = actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA "+iSide, false);
				}
				
				if (bGenerateBoundingRectangleDataTwoSided[0] || bGenerateBoundingRectangleDataTwoSided[1]) {
					bSomethingMustBeDone = true;
				}
				
			} else {
				
				{
					bGenerateBoundingRectangleDataOneSided = actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
				}
				
				if (bGenerateBoundingRectangleDataOneSided) {
					bSomethingMustBeDone = true;
				}
				
			}

			// AUTODETECT is honoured only for the anchor plate family; for other families the flag
			// is ignored here.
			boolean bAutodetect = item.detailedFamily().equals("PLATINE ANCRAGE") ? actionsToPerformForThisItem.getBoolean("AUTODETECT", false): false;
			// Uniquement pour la platine d'ancrage
			if (bAutodetect)  	bSomethingMustBeDone = true;

			if (bSomethingMustBeDone) {
				bAtLeastOneItemToProcess = true;
				
				itemsToBeProcessedWithGlobalPointCloud.add(item);
				actionsToPerformForItemsToBeProcessedWithGlobalPointCloud.add(actionsToPerformForThisItem);
			}

			ctr++;
		}
		
		// Returns null rather than an empty task manager when no item has an action to perform.
		if (!bAtLeastOneItemToProcess)	return null;
		
		List<RvTask> taskList = new ArrayList<RvTask>();
		List<String> milestoneList = new ArrayList<String>();
		
		
		// Les items pour lesquels il faut effectuer une recherche via le nuage de points global
		if (!RvUtil.isNullOrEmpty(itemsToBeProcessedWithGlobalPointCloud)) {
			
			for (int i=0; i< itemsToBeProcessedWithGlobalPointCloud.size(); i++) {
				
				RvElementGCItem elem = itemsToBeProcessedWithGlobalPointCloud.get(i);
				RvConfigurationManager actionsToPerformForThisItem = actionsToPerformForItemsToBeProcessedWithGlobalPointCloud.get(i);
				
				// Milestone de démarrage de la tâche
				milestoneList.add(elem.getName()+"-GLOBAL SEARCH IN POINT CLOUD");
						
				// Tâche de détection, sans locator particulier
				RvTask task = createDetectionTask(elem, actionsToPerformForThisItem, null, acquisitionKey,paramManager, messageMgr);
				
				if (task != null) {
					
					// The start milestone must equal the name added to milestoneList; a task that
					// is null leaves its milestone in the list anyway.
					task.setStartMilestone(elem.getName()+"-GLOBAL SEARCH IN POINT CLOUD");
					taskList.add(task);
					
				}
				
			}
			
		}
		

		
		// Le nombre de tâches simultanées est limité par le nombre maximum de threads autorisés
		RvTaskManager taskManager =  new RvTaskManager(taskList, milestoneList, RvDUS.nbMaxThreadsAllowed);
		
		return taskManager;
		
	}
	
	/**
	 * Création d'une tache de détection 
	 * @param elem
	 * @param actionsToPerform
	 * @param forThisLocator			Nom du locator concerné, utilisé pour le log (peut être null)
	 * @param acquisitionKey
	 * @param paramManager
	 * @param messageMgr
	 * @return
	 */
	private static RvTask createDetectionTask( RvElementGCItem elem, RvConfigurationManager actionsToPerform, final String forThisLocator, String acquisitionKey, RvConfigurationManager paramManager, RvMessageManager messageMgr) {
		List<RvElementGCItem>			concernedElems		= new ArrayList<RvElementGCItem>();
		concernedElems.add(elem);
		List<RvConfigurationManager> 	concernedActions	= new ArrayList<RvConfigurationManager>();
		concernedActions.add(actionsToPerform);
		return createDetectionTaskMultiElements(concernedElems, concernedActions, forThisLocator, acquisitionKey, paramManager, messageMgr);
	}
	
	/**
	 * Création d'une tache de détection pour plusieurs éléments
	 * @param concernedElems
	 * @param concernedActions
	 * @param forThisLocator			Nom du locator concerné, utilisé pour le log (peut être null)
	 * @param acquisitionKey
	 * @param paramManager
	 * @param messageMgr
	 * @return
	 */
	private static RvTask createDetectionTaskMultiElements (final List<RvElementGCItem> concernedElems, final List<RvConfigurationManager> concernedActions, final String forThisLocator, final String acquisitionKey, final RvConfigurationManager paramManager, final RvMessageManager messageMgr) {	
		// The task processes its elements one after another; progress climbs by equal steps per
		// element whether or not that element's family is handled.
		return new RvTask(null) {
			public Integer doInBackground() {
				super.doInBackground();
				int progress = 0;
				this.publish(progress);
				
				// Libération mémoire si nécessaire
				Rvlog.logger.debug("LOCATOR "+(forThisLocator != null ? forThisLocator : "")+" :: createDetectionTaskMultiElements -> starting ");
				Runtime runtime = Runtime.getRuntime();
		        long maxMemory = runtime.maxMemory();
		        long allocatedMemory = runtime.totalMemory();
		        long freeMemory = runtime.freeMemory();
		        double gcActionThreshold = 0.1;       
		        	
		        // When free heap falls under 10% of the maximum, a collection is requested before
		        // the detection loads octree nodes.
		        if (freeMemory < gcActionThreshold * maxMemory) {
		        	runtime.gc();
		        	Rvlog.logger.debug("Garbage collecting : free memory is now "+runtime.freeMemory());
		        }
				
		        int ctr = 0;
		        long timeStart = Rvlog.setStartTimeStamp();
		        int mask = 0;
		        
		        // Pas de filtrage par masque
		    	boolean bFilteredWithMask = false;
		        
		        for (RvElementGCItem elem : concernedElems){
		        	
			        // concernedActions must be parallel to concernedElems and at least as long, or
			        // get throws.
			        final RvConfigurationManager actionToPerform = concernedActions.get(ctr);
			        
					String family = elem.detailedFamily();
					// Elements with a null family are skipped, but they still count toward
					// progress.
					if (family != null) {
			
						// Liste des helpers utilisés
			        	List<RvAlgoDetectionHelperRectangle2D> helpers = new ArrayList<RvAlgoDetectionHelperRectangle2D>();
			        	// Paramètres d'entrée de la détection, dont l'helper
			        	RvConfigurationManager detectionEntryParamManager = null;
			        	
			        	// Nodes chargés le temps de la détection, déchargés ensuite
			        	Map<RvPointCloudOctreeNode,RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
			        	
				        switch (family) {
				        	
				        	case "SLEEVE":		{
				        		
				        		RvSleeveItem sleeve = (RvSleeveItem) elem;
				        	
				        		detectionEntryParamManager = sleeve.getDetectionEntryParameters(acquisitionKey, paramManager);
				        		
				        		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
		
			        			// Faces demandées : seule la première
				        		boolean[] bGenerateSides = new boolean[2];
				        		bGenerateSides[0] = true;
				        		
				        		// Point imposé pour la première face : le seed point de détection
				        		Point3[] imposedPoints = new Point3[2];
				        		imposedPoints[0] = elem.getDetectionSeedPoint();
				        		
				        			        		
								// Sleeves use a histogram density minimum of 150000, against 5000
								// for holes and the RvDUS value for the plate families.
								int densityMinInHistogramSearch									= 150000;
								double searchThicknessInflateRatio								= 1.5;
								double searchThicknessInflateValueDefault						= 2.0;
								double surfaceThreshold											= 20;
				        			
				        		RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(bFilteredWithMask, mask, temporarilyLoadedNodes, densityMinInHistogramSearch, searchThicknessInflateRatio, searchThicknessInflateValueDefault, true, false, null, 0, surfaceThreshold, RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality ,bGenerateSides, imposedPoints);
									
								// Each face result that is not null updates the theoretical data;
								// the modification date and the specific-data event fire only if
								// at least one face produced something.
								if (results != null) {
									
									boolean bSomethingWasDone = false;
									for (int iSide=0; iSide < 2; iSide++) {
				    					if (results[iSide] != null) {
				    						elem.updateTheoricDataManager(results[iSide],false);
				    						bSomethingWasDone = true;
				    					}
				    				}
				    				if (bSomethingWasDone) {
				    			    	elem.setDateModified(new Date(), true);
				    					elem.fireEventSpecificDataModified(false);
				    				}
								}
								
								// Dans le cas où les données ont changé, il faut redessiner
								elem.makeShapeObsolete();
					        	elem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					        	// Evènement de fin de détection
					    		RvElementGCDetectionEvent event = new RvElementGCDetectionEvent (elem, RvElementGCDetectionEvent.DetectionEventType.DETECTION_FINISHED);
					    		RvAlgoDAC.fireEvent(event);
			        					        			
				        	}
				        		break;
	
				        	case "DOOR":
				        	case "RAIL":
				        	case "EARTHING TERMINAL":
				        	case "PLATINE ANCRAGE":		{
				        		
				        		// Earlier fit data is cleared before anything else, even when
				        		// neither action is set and no detection follows.
				        		elem.removeFitAlgoData_DUM();
				        		boolean bGenerateBoundingData = actionToPerform.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
								boolean bAutodetect = actionToPerform.getBoolean("AUTODETECT", false);
								int densityMinInHistogramSearch = RvDUS.densityMinInHistogramSearch;
								
				        		if (bGenerateBoundingData || bAutodetect) {
				        			
				        			detectionEntryParamManager = elem.getDetectionEntryParameters(acquisitionKey, paramManager);
				        			RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
				        			
									// Autodetect takes precedence: when both flags are set, only
									// the autodetection runs and the bounding-rectangle generation
									// is skipped.
									if (bAutodetect) {
										// Autodétection du rectangle à partir du seed point
										RvAlgoRectangleDetection.autodetect(helper, elem.getDetectionSeedPoint(), temporarilyLoadedNodes, densityMinInHistogramSearch, RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality, messageMgr);										
									} else {
										
				        				// Seule la première face est traitée
										boolean[] bGenerateSides = new boolean[2];
										bGenerateSides[0] = true;		
										// Point imposé pour la première face : le seed point de détection
						        		Point3[] imposedPoints = new Point3[2];
						        		imposedPoints[0] = elem.getDetectionSeedPoint();
			        					
						        		double searchThicknessInflateRatio								= 1.0;
										double searchThicknessInflateValueDefault						= 0.5;
										double surfaceThreshold											= 20;
										boolean bEnableGlobalSearch										= false;

										RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(bFilteredWithMask, mask, temporarilyLoadedNodes, densityMinInHistogramSearch, searchThicknessInflateRatio, searchThicknessInflateValueDefault, false, bEnableGlobalSearch, null, 0, surfaceThreshold, RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality ,bGenerateSides, imposedPoints);

									
										// The helper is filled field by field from the face 0
										// result, so the MBR, fit and theoretical-data steps below
										// read the detected values from the same helper object.
										RvAlgoDetectionHelperRectangle2D result = results[0];
										if (result != null) {
											helper.boundingRectangleDataCalculationStatus	= result.boundingRectangleDataCalculationStatus;
											helper.pointSetResults							= result.pointSetResults;
											helper.adjustedPlaneCartesian					= result.adjustedPlaneCartesian;
											helper.theoricBoundingRectangle					= result.theoricBoundingRectangle;

											helper.boundingRectangleHeight					= result.boundingRectangleHeight;
											helper.boundingRectangleWidth					= result.boundingRectangleWidth;
											helper.boundingRectangleMinSize					= result.boundingRectangleMinSize;
											helper.boundingPointBufferFilename				= result.boundingPointBufferFilename;
											helper.boundingTextureFilename					= result.boundingTextureFilename;
											helper.boundingTextureFnNoExtension				= result.boundingTextureFnNoExtension;
										}
									}
									
									helpers.add(helper);
									// Modification de l'élément selon la détection
									String str="";
									
									RvConfigurationManager fitAlgoDataMgr = elem.fitAlgoDataManager();
									List<Points.Point3d> MBR = helper.minimumBoundingRectangle;
									str="";
									if (MBR != null) {
										
										for (Points.Point3d P : MBR) {
											
											// Coordinates are rounded to 3 decimals, for example
											// 1.23456 becomes 1.235, before being written as text.
											double x = Math.round(P.x*1000)/1000.0;
											double y = Math.round(P.y*1000)/1000.0;
											double z = Math.round(P.z*1000)/1000.0;
											
											// Passage en repère sketch : X inversé, Y et Z permutés
											String strP = (-x)+" "+z+" "+y;
											
											if (str.equals("")) {
												str = strP;
											} 
											else	{
												str += " "+strP;
											}
										}
								
										// MBR and PROCESSED are written only when the helper has a
										// minimum bounding rectangle.
										fitAlgoDataMgr.setConfigurationItem("MBR", str);
										fitAlgoDataMgr.setConfigurationItem("PROCESSED", "1");
									}
		
				        			
									
									// Rectangle détecté par l'autodétection
									if (helper.autodetectStatus) {	
										
										RvCartesianSystem cartesianResultRectangle = helper.detectedRectangleCartesian;
										if(cartesianResultRectangle != null) {

											double finalRectangleW  = helper.detectedRectangleWidth;
											double finalRectangleH = helper.detectedRectangleHeight;

											elem.setCalculatedData_DUM(cartesianResultRectangle, finalRectangleW, finalRectangleH);
										}
										
									}
									
									// Simple application du traitement
									elem.processFitAlgoData_DUM();
						        	elem.updateTheoricDataManager(helper,true);
								
									// Dans le cas où les données ont changé, il faut redessiner
									elem.makeShapeObsolete();
						        	elem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
						        	// Evènement de fin de détection
						    		RvElementGCDetectionEvent event = new RvElementGCDetectionEvent (elem, RvElementGCDetectionEvent.DetectionEventType.DETECTION_FINISHED);
						    		RvAlgoDAC.fireEvent(event);
								}
				        	}
				        
				        		break;
				        	
				        	case "TREMIE":
				        	case "FOURREAU":		{
				        		
				        		RvHoleItem hole = (RvHoleItem) elem;
				    			
				        		detectionEntryParamManager = hole.getDetectionEntryParameters_twoSided(acquisitionKey, paramManager);
				        		
				        		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
		
			        			// Faces demandées : selon les actions à effectuer
				        		boolean[] bGenerateSides = new boolean[2];
				        		bGenerateSides[0] = true;
				        		bGenerateSides[1] = true;
				        		
				        		Point3[] imposedPoints = new Point3[2];			        		
				        		
				        		// When neither face is requested, holes fire no redraw and no
				        		// finished event, unlike sleeves.
				        		boolean bSomethingMustBeDone = false;
				        		for (int iSide = 0; iSide < 2; iSide++) {
				        			bGenerateSides[iSide] = actionToPerform.getBoolean("GENERATE BOUNDING RECTANGLE DATA "+iSide, false);
				        		}
				        		if (bGenerateSides[0] || bGenerateSides[1]) {
				        			bSomethingMustBeDone = true;
				        		}
				        		
				        		if (bSomethingMustBeDone) {
				        		
									int densityMinInHistogramSearch									= 5000;
									double searchThicknessInflateRatio								= 1.5;
									double searchThicknessInflateValueDefault						= 2.0;
									double surfaceThreshold											= 20;
				        			
					        		RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(bFilteredWithMask, mask, temporarilyLoadedNodes, densityMinInHistogramSearch, searchThicknessInflateRatio, searchThicknessInflateValueDefault, true, false, null, 0, surfaceThreshold, RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality ,bGenerateSides, imposedPoints);			        		
					    		
					    		if (results != null) {
					    			
									boolean bSomethingWasDone = false;
									for (int iSide=0; iSide < 2; iSide++) {
					    				if (results[iSide] != null) {
					    					elem.updateTheoricDataManager(results[iSide],false);
					    					bSomethingWasDone = true;
					    				}
					    			}
					    			if (bSomethingWasDone) {
					    				hole.fireEventSpecificDataModified(false);
					    	        	hole.setDateModified(new Date(), true);
					    			}
					    		}
					    		
					    		
								// Dans le cas où les données ont changé, il faut redessiner
								elem.makeShapeObsolete();
					        	elem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
					        	// Evènement de fin de détection
					    		RvElementGCDetectionEvent event = new RvElementGCDetectionEvent (elem, RvElementGCDetectionEvent.DetectionEventType.DETECTION_FINISHED);
					    		RvAlgoDAC.fireEvent(event);
				        		}
			        		
			        	}
				        	break;
				        	
				        }
			        	
						
	            		// Nodes loaded for this element are unloaded once its detection is done,
	            		// before moving on to the next element.
	            		RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
				        
					}
						
			        ctr++;
			        progress = (int) (100.0*ctr/concernedElems.size());
			        this.getNotif().setPercent(Math.min(progress,100));
		        }
		    
		        // Process terminé
	            progress = 100;
	            this.getNotif().setPercent(Math.min(progress,100));
				this.publish(Math.min(progress,100));
				
				String msg = "\nAutodetection finished for ";
				
				// The elements list must not be empty, since a single element is read at index 0.
				if (concernedElems.size() > 1) 		msg+= concernedElems.size()+" elements ";
				else 								msg+= "element "+concernedElems.get(0).getUniqueReference();
				
	            Rvlog.doStamp(msg, timeStart);
				 
				return null;
			}
			
		
		};
		
	}
	
	
	

	/**
	 * Calcul des locators visibles pour un item donné
	 * @param itemKey		Clé
	 * @param anchorPosition
	 * @param anchorNormal
	 * @param listeDesLocaux		Si des locaux sont disponibles, ces derniers sont utilisés
	 * @param nbMaxLocatorsAllowed Nombre de locators visibles maximum
	 * @param structure			StructureSite 
	 * @param messageMgr		GestionnaireMessage
	 * @return					Liste des locators par nom
	 */
	public static ArrayList<String> getBestVisibleLocators(String itemKey, Points.Point3f anchorPosition, Vectors.Vector3f anchorNormal, ArrayList<String> listeDesLocaux,  int nbMaxLocatorsAllowed, RvSiteStructure structure, RvMessageManager messageMgr ) {
				
		Set<RvLocator> allLocators = structure.allLocatorsFlatList();
		
		boolean bCanBeSeenEvenFromFarAway = false;
		
		// On stocke les résultats en 3 degrés, avec comme clé le nom du locator
		RvConfigurationManager mgrVeryGood	= new RvConfigurationManager(); // Distance proche, angle faible
		RvConfigurationManager mgrOk		= new RvConfigurationManager(); // 1 Distance proche, angle proche / 2 Distance moyenne, angle faible
		RvConfigurationManager mgrPoor		= new RvConfigurationManager(); // Très loin
		
		for (RvLocator locator : allLocators) {
			
			boolean bProcess = false;
			
			// 1) On vérifie que le local du Locator est présent dans la liste des locaux transmise si besoin
			String locatorLocalStr = (String)locator.getMetadata("Module");
			ArrayList<String> locatorLocaux= new ArrayList<String>();
			
			// With site areas off, every locator is processed whatever its Module tag.
			if (RvDUS.useSiteAreasInVisibilityCheck) {
			
				// Plusieurs locaux peuvent être présents dans le TAG Module, séparés par "/"
				if (locatorLocalStr != null && ! locatorLocalStr.equals("")) {
					if (locatorLocalStr.contains("/")) {
						String[] tmpSplit = locatorLocalStr.split("/");
						for (String s : tmpSplit) {
							if (!locatorLocaux.contains(s.trim())) {
								locatorLocaux.add(s.trim());
							}
						}
					} else {					
						if (!locatorLocaux.contains(locatorLocalStr)) {
							locatorLocaux.add(locatorLocalStr);
						}
					}
				}
				
				// A locator with no area, or a caller with no area list, is never filtered out.
				if (locatorLocaux != null && locatorLocaux.size() != 0) {
					// Alors, il faut contraindre selon la liste des locaux transmise
					if (listeDesLocaux != null && listeDesLocaux.size()> 0) {
						for (String aLocal : listeDesLocaux)  {
							for (String s: locatorLocaux) {
								// Area names match case-insensitively; one match anywhere is
								// enough to process the locator.
								if (aLocal.equalsIgnoreCase(s)) {
									bProcess = true;
								}
							}
						}
					} else {
						// Pas de filtre lié
						bProcess = true;
					}
				} else {
					// Le locator n'a pas de local : pas de filtre
					bProcess = true;
				}
			} else {
				// Les locaux ne sont pas utilisés dans le contrôle de visibilité
				bProcess = true;
			}
			
			
			// 2) L'item doit être vu de face et dans le cône de latitude du locator
			if (bProcess) {
				
				Points.Point3d C = locator.position();
				// V runs from the locator to the item; d keeps its length before normalizing, and
				// it drives both the distance tier and the ordering.
				Vectors.Vector3d V = new Vectors.Vector3d(anchorPosition.x-C.x,anchorPosition.y-C.y,anchorPosition.z-C.z);
				
				double d = V.length();
				V.normalize();
				
				double scal = RvUtilGeom.produitScalaire(anchorNormal, V);
				// A negative dot product means the item's normal faces toward the locator; items
				// seen from behind are never ranked.
				if (scal < 0) { // Vision de face
				

					double limitLattitude = locator.getLimitLattitude(); // Un angle en radians
					// Axe vertical du locator
				    Vectors.Vector3d up = locator.axisY();
				    double scalNadir = RvUtilGeom.produitScalaire(up, V);
				    // On est bien dans le cône défini
				    if(scalNadir > Math.sin(limitLattitude)) {
						// Set as soon as one locator passes the facing and cone tests, even if its
						// angle then keeps it out of every tier.
						bCanBeSeenEvenFromFarAway = true;
						// Near locators use the looser cosAcceptableShortDistance threshold for
						// the best tier; mid-range ones need cosVeryGood. Both fall back to the Ok
						// tier when the angle still passes cosMax.
						if (d<RvDUS.shortDist) {
							if (scal < -RvDUS.cosAcceptableShortDistance) {
								mgrVeryGood.setConfigurationItem(locator.name(), Math.abs(scal), d);
							} else {
								if (scal< -RvDUS.cosMax) {
									mgrOk.setConfigurationItem(locator.name(), Math.abs(scal), d);
								}
							}
						}
						else if (d<RvDUS.maxDist) {
							if (scal < -RvDUS.cosVeryGood) {
								mgrVeryGood.setConfigurationItem(locator.name(), Math.abs(scal), d);
							} else {
								if (scal< -RvDUS.cosMax) {
									mgrOk.setConfigurationItem(locator.name(), Math.abs(scal), d);
								}
							}
						} else {
							mgrPoor.setConfigurationItem(locator.name(), Math.abs(scal), d);
						}
				    }
				}
			}
			
			
		}
				
		// Only logs a warning; the method still returns its (then empty) list.
		if (!bCanBeSeenEvenFromFarAway) {
			String errMsg = "L'item "+itemKey+" : ne peut être vu d'aucune station, même de loin => Est-il bien orienté ?";
			if (messageMgr != null)					messageMgr.logMessage("VISIBILITE", errMsg);
		}
		
		// On recolle les morceaux, étage par étage
		ArrayList<String> 	bestVisibleLocatorNames	= new ArrayList<String>();
		ArrayList<Double> 	relatedDistances 		= new ArrayList<Double>();
		
		int ctr;
		
		// Tier order sets priority: VeryGood, then Ok, then Poor.
		RvConfigurationManager[] mgrs = new RvConfigurationManager[3];
		mgrs[0] = mgrVeryGood;
		mgrs[1] = mgrOk;
		mgrs[2] = mgrPoor;
		
		for (int iType =0; iType< mgrs.length;iType++) {
			
			// Index where the current tier begins: every name added by earlier tiers stays in
			// front of it.
			ctr = bestVisibleLocatorNames.size(); // Début de l'étage courant dans la liste
			RvConfigurationManager mgr = mgrs[iType];
			for (int i=0; i<mgr.nbConfigurationItems(); i++) {
				
				String key = (String) mgr.configurationItemKey(i);
				
				double d = (Double) mgr.getConfigurationItemArguments(key);
				
				if (bestVisibleLocatorNames.size() != 0) {
					
					// On insère selon les valeurs, ordonnées par ordre croissant de distance
					boolean bInserted = false;
					// Searches only from the start of the current tier, so a locator never moves
					// ahead of a better tier; within a tier names are kept in ascending distance,
					// ties keeping arrival order.
					for (int j=ctr; j<bestVisibleLocatorNames.size(); j++) {
						
						String key2 = bestVisibleLocatorNames.get(j);
						// The distance of an already placed name is read from the current tier's
						// manager; the search starts at this tier's first index, so those names
						// belong to this tier.
						double d2 = (Double) mgr.getConfigurationItemArguments(key2);
						
						if (d < d2) {
							bestVisibleLocatorNames.add(j, key);
							bInserted = true;
							break;
						}
					}
					
					if (!bInserted) {
						bestVisibleLocatorNames.add(key);
					}

					// Arrêt prématuré si l'on a assez de locators
					if (bestVisibleLocatorNames.size() >= nbMaxLocatorsAllowed) {
						return bestVisibleLocatorNames;
					} 
					
				} else {
					// Premier locator : ajouté directement
					bestVisibleLocatorNames.add(key);
					relatedDistances.add(d);
				}
			}
		}
		
		return bestVisibleLocatorNames;
		
	}


	
	
	private static void fireEvent(RvElementGCDetectionEvent event) {
		
		// The listener list is copy-on-write, so listeners can register or unregister while events
		// are fired from the detection threads.
		if (RvUtil.isNullOrEmpty(s_listeners)) return;
		
		for (RvElementGCDetectionListener listener : s_listeners) {		
			listener.onEventDetection(event);
		}
		
	}

}
