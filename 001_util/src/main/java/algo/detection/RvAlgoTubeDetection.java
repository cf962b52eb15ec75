package algo.detection;

import app.deitem.RvDEItemEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.debug.StopWatch;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public class RvAlgoTubeDetection{

	
	
	/**
	 * Tests whether two finite cylinders can form consecutive pieces of one constant-section tube
	 * meeting at an elbow. The tests run from cheapest to costliest and stop at the first failure:
	 * radii, then axis angle, then offset of the axes, then where the axes cross along each
	 * cylinder. Length is measured along the axis from C1, so the axis is presumably unit length.
	 */
	public static boolean cylindersAreTubeCompliant(Points.Point3d C1, Points.Point3d C1Other, Vectors.Vector3d axis, Vectors.Vector3d axisOther,
            											double radius, double radiusOther,
            											double length, double lengthOther,
            											double elbowAngularThresholdCos, double ratioToleranceDeltaRadius, double ratioToleranceDesaxage) {
		
		
		// les deux cercles participant au potentiel tube doivent être sensiblement de même rayon, sinon il ne s'agit pas d'un tube de section constante
		if (!RvAlgoCircleDetection.withinTolerance(radius, radiusOther, ratioToleranceDeltaRadius)) {
			return false;
		}
		
		// les deux axes ne doivent pas être trop parallèles entre eux
		if (RvUtilGeom.areSimilar(axis, axisOther, elbowAngularThresholdCos, false)) {
			return false;
		}
		
		// on calcule le point de l'espace réputé être l'intersection des deux axes par leur position et direction respectives.
		Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(C1, axis, C1Other, axisOther, false);
		
		// Le désaxage toléré est un ratio basé sur le rayon du premier cylindre (les deux rayons ont été vérifiés
		// proches l'un de l'autre)
		double toleranceDesaxage = ratioToleranceDesaxage * radius;
		
		// on calcule la distance perpendiculaire entre le point que l'on parie être l'intersection et l'axe du premier cylindre.
		// Si on a fait une erreur de calcul de l'axe du 1er cylindre, ou une mauvaise mesure des points, la distance va être supérieure
		// au désaxage toléré.
		double d1 = RvUtilGeom.distanceALaDroite(inter, C1, axis);
		
		// idem pour le second cylindre
		double d1Other = RvUtilGeom.distanceALaDroite(inter, C1Other, axisOther);
		
		// on applique maintenant le critère : la pseudo intersection entre les deux cylindres doit être à une proximité autorisée par le désaxage
		// sur les deux cylindres
		boolean bDesaxageCriteriaOk = ((d1 < toleranceDesaxage) && (d1Other < toleranceDesaxage));
		if (!bDesaxageCriteriaOk) {
			return false;
		}
		
		// le point d'intersection ne doit pas se trouver à l'intérieur de la longueur du premier cylindre
		double inter_scal = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1, inter), axis);
		// A projection strictly between 0 and the length puts the bend inside the first cylinder,
		// so the two pieces would overlap rather than meet at an elbow; a value of exactly 0 or
		// exactly the length is accepted.
		if (inter_scal > 0 && inter_scal < length) {
			return false;
		}
		// idem pour le second cylindre
		double inter_scalOther = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(C1Other, inter), axisOther);
		if (inter_scalOther > 0 && inter_scalOther < lengthOther) {
			return false;
		}
		
		
		return true;
	}
	
	
	/**
	 * Same checks as cylindersAreTubeCompliant, but with no length test, because infinite
	 * cylinders have no ends. A crossing point anywhere along either axis is accepted.
	 */
	public static boolean infiniteCylindersAreTubeCompliant(Point3 C1, Point3 C1Other, Vector3 axis, Vector3 axisOther,
															   double radius, double radiusOther,
															   double elbowAngularThresholdCos, double ratioToleranceDeltaRadius, double ratioToleranceDesaxage) {

		// les deux cercles participant au potentiel raccord doivent être sensiblement de même rayon, sinon il ne s'agit pas d'un tube de section constante
		if (!RvAlgoCircleDetection.withinTolerance(radius, radiusOther, ratioToleranceDeltaRadius)) {
			return false;
		}

		// les deux axes ne doivent pas être trop parallèles entre eux (alignement de cylindres les uns à la suite des autres
		// par opposition à un véritable coude)
		if (RvUtilGeom.areSimilar(axis, axisOther, elbowAngularThresholdCos, false)) {
			return false;
		}
		
		// on calcule le point de l'espace réputé être l'intersection des deux axes par leur position et direction respectives.
		Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(C1, axis, C1Other, axisOther, false);

		// le désaxage toléré est un ratio du rayon du premier cylindre
		double toleranceDesaxage = ratioToleranceDesaxage * radius;
		
		// on calcule la distance perpendiculaire entre le point que l'on parie être l'intersection et l'axe du premier cylindre.
		// Si on a fait une erreur de calcul de l'axe du 1er cylindre, ou une mauvaise mesure des points, la distance va être supérieure
		// au désaxage toléré.
		double d1 = RvUtilGeom.distanceALaDroite(inter, C1, axis);
		
		// idem pour le second cylindre
		double d1Other = RvUtilGeom.distanceALaDroite(inter, C1Other, axisOther);
		
		// on applique maintenant le critère : la pseudo intersection entre les deux cylindres doit être à proximité sur les deux cylindres..
		boolean bDesaxageCriteriaOk = ((d1 < toleranceDesaxage) && (d1Other < toleranceDesaxage));
		if (!bDesaxageCriteriaOk) {
			return false;
		}
		
		return true;
	}

	

	
	/**
	 * Propage un tube partiellement modélisé en cherchant, de chaque côté demandé, des extensions (coudes ou prolongements
	 * droits), jusqu'à ce qu'aucune nouvelle extension ne soit acceptée.
	 * 	
	 * @param helper				L'algorithme chapeau, permettant d'avoir la main sur les données d'index, mask, etc. et de tracer les résultats intermédiaires
	 * @param theTube				L'objet préalablement identifié partiellement.
	 * @param outsideTheseVolumes	Des volumes à l'intérieur desquels la méthode ne cherche pas d'extension
	 * 								(typiquement le tube déjà modélisé)
	 * @param bUpdateDEOnTheFly		Si true, un event est envoyé au DE à chaque extension acceptée.
	 * @param bPropagateSide1		Si true, on propage du côté du premier sommet.
	 * @param bPropagateSide2		Si true, on propage du côté du dernier sommet.
	 * @return	le nombre d'extensions du tube trouvées et acceptées (donc ajoutées au tube). -1 si interruption
	 */
	public static int propagateTubeItem(@NotNull RvAlgoDetectionHelperCylinder helper,
										   @NotNull RvGenericTubeItem theTube,
										   List<RegionContainer> outsideTheseVolumes,
										   boolean bFilteredWithMask, int mask,
										   Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
										   boolean bUpdateDEOnTheFly,
										   boolean bPropagateSide1, boolean bPropagateSide2,
										   @NotNull String logMessagePrefix){
		
		final RvProject destProject = theTube.getRelatedProject();
		RvGroupStructureNode parentGsNode = (theTube.getGroup() != null) ? theTube.getGroup().getGroupStructureNode() : null;
				
		boolean bDonePropagate = false;
		float knownRadius = theTube.getRadiusTube(false);
		List<RegionContainer> outsideTheseVolumesUpdated = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(outsideTheseVolumes)) {
			outsideTheseVolumesUpdated.addAll(outsideTheseVolumes);
		}
		
		///////////////////////////////////////
		// préférer un tableau (parcours  0 / 1)
		///////////////////////////////////////
		Points.Point3d C1 = new Points.Point3d(theTube.getCopyCalculatedVertex(0, false));
		Points.Point3d C2 = new Points.Point3d(theTube.getCopyCalculatedVertex(1, false));
		Points.Point3d C3 = (theTube.nbCalculatedVertices() > 2) ? new Points.Point3d(theTube.getCopyCalculatedVertex(theTube.nbCalculatedVertices()-2, false)) : null;
		Points.Point3d C4 = (theTube.nbCalculatedVertices() > 2) ? new Points.Point3d(theTube.getCopyCalculatedVertex(theTube.nbCalculatedVertices()-1, false)) : null;
		
		// Masquage : le premier tronçon existant, dans un volume légèrement surdimensionné, est exclu de la
		// recherche d'extensions.
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, destProject);
		// The mask is made a little wider than the tube so that its own surface points are
		// excluded too and are not found again as a new extension.
		double inflatedRadius = RvAlgoSettings.radiusInflateRatio * theTube.getRadiusTube(false);
		cyl.set_DUM(C1, C2, inflatedRadius);
		cyl.doneCreating_DUM();
		outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		
		// idem pour le dernier tronçon
		if ((C3 != null) && (C4 != null)) {
			cyl = new RvGenericCylinderItem(null, destProject);
			cyl.set_DUM(C3, C4, inflatedRadius);
			cyl.doneCreating_DUM();
			outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		}
		
		// Index 0 counts side 1 (first vertex) and index 1 counts side 2 (last vertex); each count
		// sets the number in the result folder name.
		int[] nbExtensionsFoundPerSide = new int[2];
		int nbExtensionsFound = 0;
		

		// Ceci permet de retrouver les résultats intermédiaires en fonction du côté et de l'ordre de propagation
		Path extentSearchPath = (helper.algoResultPath != null) ? helper.algoResultPath.resolve("elbowSearch") : null;
		int nbSearchesForExtension = 0;
		long totalTimeSpentOnExtensionSearch = 0;
		
		
		// Passes repeat while at least one side gained an extension. Each accepted extension adds
		// a mask, so the next search looks further out. The loop ends only when a whole pass
		// accepts nothing or the helper is terminated.
		while (!bDonePropagate) {
			
			if (helper.isTerminated()) {
				return -1;
			}
			
			boolean bFoundAtLeastOneExtension = false;
			
			// à chaque passe, on recherche une extension de chaque côté demandé
			for (int iSide=0; iSide<2; iSide++) {

				if (helper.isTerminated()) {
					return -1;
				}
				
				if ((iSide == 0) && !bPropagateSide1) {
					continue;
				}
				if ((iSide == 1) && !bPropagateSide2) {
					continue;
				}
				// Vertex indices are read again on every pass because an accepted extension
				// changes the vertex count on side 2.
				int indC1 = (iSide == 0) ? 0 : theTube.nbCalculatedVertices()-1;
				int indC2 = (iSide == 0) ? 1 : theTube.nbCalculatedVertices()-2;
				Points.Point3d pivot = new Points.Point3d(theTube.getCopyCalculatedVertex(indC1, false));

				///////////////////////////////////////
				// préférer un tableau (parcours  0 / 1)
				///////////////////////////////////////
				Points.Point3d interior = new Points.Point3d(theTube.getCopyCalculatedVertex(indC2, false));

				// The result is not kept. Only pivot and interior are passed on.
				RvUtilGeom.vecteurUnitaire(interior, pivot);

				StopWatch stopWatch = new StopWatch();
				// The number is one-based: the first try on a side goes to Extension_1, and after
				// two accepted extensions the next try goes to Extension_3.
				int extensionTryIndex = nbExtensionsFoundPerSide[iSide] + 1;
 
				Path sideExtensionResultPath = (extentSearchPath != null) ? extentSearchPath.resolve("side_"+iSide).resolve("Extension_"+extensionTryIndex) : null;
				RvGenericCylinderItem extension = RvAlgoCylinderDetection.findExistingTubeExtension(pivot, interior, knownRadius,
						destProject, parentGsNode, helper,
						outsideTheseVolumesUpdated,
						bFilteredWithMask, mask,
						temporarilyLoadedOctreeNodes, iSide,
						sideExtensionResultPath, logMessagePrefix);
				
				long elapsed = stopWatch.getElapsed();
				helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Extension search on side "+iSide+" took "+Rvlog.durationMilli(elapsed), true);

				totalTimeSpentOnExtensionSearch += elapsed;
				nbSearchesForExtension++;
				
				if (extension != null) {
					helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Found new extension towards "+RvUtil.getStringCoordinatesNoUnit(extension.getAxis(false), " ")+" (elbow or straight extension following a local perturbation). Will now try to apply this extension and stretch along this path (side "+iSide+", extension "+extensionTryIndex+")", true);
					
					boolean bExtensionAccepted = considerPossibleExtension(helper, theTube, extension, iSide,
							outsideTheseVolumesUpdated,
							bFilteredWithMask, mask,
							bUpdateDEOnTheFly,
							sideExtensionResultPath,
							logMessagePrefix);
					
					if (!bExtensionAccepted) {
						helper.messageManager.logMessage("DETECTION", logMessagePrefix+"This proposition of extension has finally been rejected", true);
					}
					else {
						nbExtensionsFoundPerSide[iSide]++;
						nbExtensionsFound++;
						bFoundAtLeastOneExtension = true;
					}
				}
				else {
					helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Didn't find any extension", true);
				}
			}
			
			if (!bFoundAtLeastOneExtension) {
				bDonePropagate = true;
			}
			
		}
		
		helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Number of searches for extension performed: "+nbSearchesForExtension+", total time spent on extension search: "+Rvlog.durationMilli(totalTimeSpentOnExtensionSearch), true);
		

		
		return nbExtensionsFound;
		
	}
	
	
	
	/**
	 * Turns a candidate cylinder into a real tube extension. It extends the end vertices,
	 * stretches the new piece along the data, then updates the tube, adds a mask for the next
	 * search and reports progress. It returns false and leaves the tube unchanged if the extension
	 * or the stretch fails.
	 */
	private static boolean considerPossibleExtension(@NotNull RvAlgoDetectionHelperCylinder helper,
											  @NotNull RvGenericTubeItem theTube,
											  RvGenericCylinderItem extension,
											  int iSide,
											  List<RegionContainer> outsideTheseVolumesUpdated,
											  boolean bFilteredWithMask, int mask,
											  boolean bUpdateDEOnTheFly,
											  Path sideExtensionResultPath,
											  @NotNull String logMessagePrefix) {
		
		
		List<Points.Point3f> extendedVertices = RvGenericTubeItem.extendsToWhenPossible(theTube.getCopyCalculatedVertices(false), iSide, 
				new Points.Point3d(extension.getCenter(0, false)), new Points.Point3d(extension.getCenter(1, false)), theTube.getRadiusTube(false),
				(helper != null) ? helper.messageManager : null, "DETECTION", logMessagePrefix+"\t");
		if (extendedVertices == null) {
			return false;
		}
		
		RvGenericCylinderItem extensionToConsider = new RvGenericCylinderItem(null, theTube.getRelatedProject());

		// endIndex is the new end vertex; startP is its neighbour further inside the tube, so the
		// piece to stretch runs outward.
		int endIndex = (iSide == 0) ? 0 : extendedVertices.size()-1;

		Points.Point3f startP = extendedVertices.get((iSide == 0) ? 1 : extendedVertices.size()-2);
		Points.Point3f endP = extendedVertices.get(endIndex);
		

		
		extensionToConsider.set_DUM(new Points.Point3d(startP), new Points.Point3d(endP), theTube.getRadiusTube(false));
		extensionToConsider.doneCreating_DUM();
		
		StopWatch stopWatch = new StopWatch();
		Path sideStretchResultPath = (sideExtensionResultPath != null) ? sideExtensionResultPath.resolve("Stretch") : null;
		boolean bSomeStretch = RvAlgoCylinderDetection.doStretchIncremental_NEW(1, extensionToConsider,
				outsideTheseVolumesUpdated,
				helper.getSpatialIndexingHelper(),
				bFilteredWithMask, mask,
				false, sideStretchResultPath,
				helper, logMessagePrefix+"\t");

		if (!bSomeStretch) {
			return false; // Nothing to do anymore
		}

		// Only the outer end is replaced by the stretched end; the inner vertex stays fixed so the
		// tube remains joined.
		extendedVertices.set(endIndex, extensionToConsider.getCenter(1, false));

		if (helper.messageManager != null) {
			helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Done stretching. Last point : "+RvUtil.getStringCoordinatesNoUnit(extendedVertices.get(endIndex), " "), true);
			helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Stretching along the path took "+Rvlog.durationMilli(stopWatch.getElapsed()), true);
		}
		
		
		stopWatch = new StopWatch(); 

		// il reste à l'ajouter à l'objet tube.
		theTube.setGeometry_DUM(extendedVertices, theTube.getRadiusTube(false));
		theTube.doneCreating_DUM();
		
		// notification du DE
		if (bUpdateDEOnTheFly) {
			// The second argument is always false here, because this call only runs when
			// bUpdateDEOnTheFly is true.
			theTube.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, !bUpdateDEOnTheFly);
		}
		
		// Masquage dans l'optique de la prochaine itération de recherche
		int indPivot = (iSide == 0) ? 0 : theTube.nbCalculatedVertices()-1;
		int indInside = (iSide == 0) ? 1 : theTube.nbCalculatedVertices()-2;
		Points.Point3d C1 = new Points.Point3d(theTube.getCopyCalculatedVertex(indPivot, false));

		///////////////////////////////////////
		// préférer un tableau (parcours  0 / 1)
		///////////////////////////////////////
		Points.Point3d C2 = new Points.Point3d(theTube.getCopyCalculatedVertex(indInside, false));

		
		RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, theTube.getRelatedProject());
		double inflatedRadius = RvAlgoSettings.radiusInflateRatio * theTube.getRadiusTube(false);
		cyl.set_DUM(C1, C2, inflatedRadius);
		cyl.doneCreating_DUM();
		outsideTheseVolumesUpdated.add(new ClippingContainer(cyl, RvClippingManager.ClippingState.EXCLUDE));
		
		// notification de la progression de la détection
		RvDetectionProgressInfoTube progressInfo = new RvDetectionProgressInfoTube(helper.job);
		progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.DETECT);
		progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
		progressInfo.setUserData(theTube);
		progressInfo.setLength(theTube.getTotalLength());
		// A tube with n vertices has n-1 pieces.
		progressInfo.setNbPipes(theTube.nbCalculatedVertices()-1);
		RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));

		
		helper.messageManager.logMessage("DETECTION", logMessagePrefix+"Adding this extension (new section or simple extension) to the primitive object (now has "+(theTube.nbCalculatedVertices()-1)+" sections) took "+Rvlog.durationMilli(stopWatch.getElapsed()), true);


		return true;
	}
	
}
