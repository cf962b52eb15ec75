/*
 * Builds circular-torus primitives and uses them as elbow joints between pairs of cylinder items
 * that meet end to end. createJunctions tests every ordered pair of cylinders through
 * getPossibleJunction, which checks tube compatibility, picks the nearest end of each cylinder to
 * the crossing of their axes, and asks createJunctionUnit for the torus geometry. Each cylinder
 * keeps at most one junction per end, chosen by getBestJunctions as the shortest end-to-end
 * distance under a threshold. The junction managers built in the first pass are shared state: the
 * second pass prunes them, and the optional third pass moves cylinder ends onto the torus tangent
 * points. createDEItem_ turns one primitive into a displayable torus item.
 */
package util.model.primitives;

import algo.detection.RvAlgoTubeDetection;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * Holds the torus parameters as public fields, so createJunctionUnit sets them directly after
 * building the primitive with a null message manager.
 */
public class RvPrimCircularTorus extends RvPrimitive
{
    private static final double ratioRayonVirtuelSurDiametreTore = 1.3;

    /** rayon interieur du tore */
    public double insideRadius = 0.0;

    /** rayon exterieur du tore */
    public double outsideRadius = 0.0;

    /** angle balaye par le tore */
    public double angle = 0.0;
    
    /*************************************************************************
    *    CONSTRUCTORS
    **************************************************************************/ //region
    public RvPrimCircularTorus(RvMessageManager messageMgr)
    {  
        // The string is the primitive type label handed to the base class.
        super("CIRCULAR TORUS", messageMgr);    
    }    
    //endregion CONST.
    /************************************************************************/
    /*	CORE
    /***********************************************************************/ //region
    @Override
    protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project,
                                     boolean bCompleteCreation, boolean bTryToOptimize)
    {
        // Stays null if the item constructor throws, which is what callers then receive.
        RvCircularTorusItem deItem = null;

        try
        {
            // creation de l'item
            deItem = new RvCircularTorusItem(appState, project);
            // The setter calls must follow construction and come before doneCreating_DUM, so the
            // item is finished only after radii, angle and placement matrix are all in place.
            deItem.setWithSections_DUM(true);
            deItem.setInsideRadius_DUM(insideRadius); 
            deItem.setOutsideRadius_DUM(outsideRadius);
            deItem.setAngle_DUM(angle);
            // The primitive's own transform places and orients the item; the torus plane is the
            // local frame built in createJunctionUnit.
            deItem.setTransformationMatrix_DUM(this.getTransformMatrix());

            // fin de creation
            if (bCompleteCreation)
                deItem.doneCreating_DUM(true); 
        }
        catch (Exception e)
        {
            // Failures are logged and not rethrown. If the exception comes after construction, the
            // partly set item is still returned below.
            Rvlog.logger.error("Unable to create item of type RvCircularTorusItem "); 
            Rvlog.logger.error(Rvlog.toString(e));
        }

        // With bCompleteCreation false, the caller gets an item that has not been completed and
        // must finish it itself.
        return deItem;
    }
    /**
     * Cree les coudes (tores) reliant les cylindres deux a deux ; pour chaque extremite
     * d'un cylindre on ne garde que la jonction la plus proche.
     * Si bAllowModifyCylinders, les extremites des cylindres sont ajustees sur la jonction.
     */
    public static List<RvPrimCircularTorus> createJunctions(List<RvGenericCylinderItem> cylinders,
                                                            double elbowAngularThresholdCos, 
                                                            double ratioToleranceDeltaRadius,
                                                            double ratioToleranceDesaxage,
                                                            double ratioToleranceDiametreSurRayonDeCourbure, 
                                                            boolean bAllowModifyCylinders,
                                                            double distanceThresholdBetweenCylinders
                                                            )
    {
        // Starts empty; an empty or null cylinder list returns it unchanged.
        List<RvPrimCircularTorus> lesJonctions = new ArrayList<RvPrimCircularTorus>();

        if (RvUtil.isNullOrEmpty(cylinders))
            return lesJonctions;

        int nbCylinders = cylinders.size();
        // Symmetric n by n matrix flattened row by row: for 3 cylinders the pair (1,2) sets
        // indices 1*3+2=5 and 2*3+1=7.
        boolean[] flags = new boolean[nbCylinders*nbCylinders];
        for (int i=0; i< flags.length; i++)
            flags[i]=false;

        RvGenericCylinderItem cyl, cylOther;
        int indexCyl1 ;
        int indexCyl2 ;

        // liste des jonctions de chaque cylindre       
        RvCylinderJunctionUnitManager[] junctionMgrs = new RvCylinderJunctionUnitManager[nbCylinders];
        // One manager per cylinder index. The same unit object is added to the managers of both
        // cylinders it joins, so later removals affect both sides.
        for (int i=0; i< junctionMgrs.length; i++)
            junctionMgrs[i] = new RvCylinderJunctionUnitManager();

        
        for (int i=0; i<nbCylinders; i++) 
        {
            cyl = cylinders.get(i);

            // la jonction coude possible pour le cylindre
            RvCylinderJunctionUnit junctionCandidates[] = new RvCylinderJunctionUnit[2];

            // parcours des autres cylindre pour trouver s'il ya au moins un coude possible
            for (int j=0; j<nbCylinders; j++)
            {
                if (j==i)
                    continue;

                cylOther = cylinders.get(j);
                // Called with cyl first, so in the returned unit cylinder1 and
                // junctionKeyCylinder1 always refer to cylinder i.
                RvCylinderJunctionUnit possibleJunctionUnit = getPossibleJunction(cyl,  
                                                                                  cylOther,
                                                                                  elbowAngularThresholdCos, 
                                                                                  ratioToleranceDeltaRadius, 
                                                                                  ratioToleranceDesaxage, 
                                                                                  ratioToleranceDiametreSurRayonDeCourbure
                                                                                 );

                if (possibleJunctionUnit!=null)
                {
                    // infos qui seront utilise ensuite
                    possibleJunctionUnit.idCylinder1 = i;
                    possibleJunctionUnit.idCylinder2 = j;
                    
                    // Any key other than "C1" is taken as the C2 end.
                    int iSide = (possibleJunctionUnit.junctionKeyCylinder1.equalsIgnoreCase("C1")) ? 0 : 1;
                    if (junctionCandidates[iSide]==null)
                        junctionCandidates[iSide] = possibleJunctionUnit;
                    else if (possibleJunctionUnit.distanceBetweenCylinders < junctionCandidates[iSide].distanceBetweenCylinders)
                        junctionCandidates[iSide] = possibleJunctionUnit;
                }
            }

            // mise Ã  jour jonctions possibles
            for (int iSide=0; iSide<2; iSide++)
            {
                RvCylinderJunctionUnit junctionCandidate = junctionCandidates[iSide];
                if (junctionCandidate!=null)
                {
                    // memorise l'existence de la jonction
                    indexCyl1 = junctionCandidate.idCylinder1;
                    indexCyl2 = junctionCandidate.idCylinder2;
                    // Pair j to i found from the other side is a separate unit object; both may
                    // end up in the managers.
                    flags[indexCyl1*(cylinders.size()) + indexCyl2] = true;
                    flags[indexCyl2*(cylinders.size()) + indexCyl1] = true;

                    // stocke les correspondances de jonctions par cylindre
                    junctionMgrs[indexCyl1].junctionUnits.add(junctionCandidate);
                    junctionMgrs[indexCyl2].junctionUnits.add(junctionCandidate);                   
                }
            } 
        }

        // ne garder que la meilleure jonction de chaque extremite de chaque cylindre
        for (int i=0; i < nbCylinders; i++)
        {
            RvGenericCylinderItem thisCylinder = cylinders.get(i);
            RvCylinderJunctionUnitManager junctionMgr = junctionMgrs[i];

            if (junctionMgr==null)
                continue;

            List<RvCylinderJunctionUnit> junctionUnits = junctionMgr.junctionUnits;
            if (RvUtil.isNullOrEmpty(junctionUnits))
                continue;

            // Indices point into this cylinder's own list; -1 on a side means no candidate on that
            // end is closer than the threshold.
            int[] indBestJunction = getBestJunctions(junctionUnits, thisCylinder, distanceThresholdBetweenCylinders);
            RvCylinderJunctionUnit[] bestJunction = new RvCylinderJunctionUnit[2];
            for (int iSide=0; iSide<2; iSide++)
                bestJunction[iSide] = (indBestJunction[iSide]!=-1) ? junctionMgr.junctionUnits.get(indBestJunction[iSide]) : null;

            // retire les autres jonctions de la liste de l'autre cylindre
            // Non-best units are removed from the other cylinder's list, so a cylinder
            // processed later no longer sees them. This makes the result depend on the order
            // of the cylinders.
            for (int iJunction=0; iJunction<junctionUnits.size(); iJunction++)
            {
                if (iJunction==indBestJunction[0] || iJunction==indBestJunction[1])
                    continue;

                RvCylinderJunctionUnit junctionUnit = junctionUnits.get(iJunction);
                RvGenericCylinderItem cyl1 = junctionUnit.cylinder1;
                RvGenericCylinderItem cyl2 = junctionUnit.cylinder2;
                // Units hold references to the cylinders, so the other one is found by identity
                // and its index looked up again in the input list.
                RvGenericCylinderItem theOtherCylinder = (cyl1==thisCylinder) ? cyl2 : cyl1;
                if (theOtherCylinder==null)
                    continue;

                int ind = cylinders.indexOf(theOtherCylinder);
                RvCylinderJunctionUnitManager junctionMgrOther = junctionMgrs[ind];
                // Removal uses the unit object itself, so only this exact unit leaves the other
                // cylinder's list.
                junctionMgrOther.junctionUnits.remove(junctionUnit);
            }

            // After this the list holds at most two units, the best for C1 then the best for C2.
            junctionUnits.clear();
            for (int iSide=0; iSide<2; iSide++)
            {
                if (bestJunction[iSide]!=null)
                {
                    junctionUnits.add(bestJunction[iSide]);
                    // Two cylinders that picked each other's unit share one torus, so it is added
                    // once. A pair found from both directions gives two different torus objects.
                    if (!lesJonctions.contains(bestJunction[iSide].junction))
                        lesJonctions.add(bestJunction[iSide].junction);
                }
            }
        }

		// Without permission the cylinders stay untouched and only the tori are returned.
		if (!bAllowModifyCylinders)
			return lesJonctions;

        // ajuster les centres des cylindres selon le centre equi-tangent de la jonction
        for (int i=0; i < nbCylinders; i++)
        {
            RvCylinderJunctionUnitManager junctionMgr = junctionMgrs[i];

            if (junctionMgr==null)
                continue;

            List<RvCylinderJunctionUnit> junctionUnits = junctionMgr.junctionUnits;
            if (RvUtil.isNullOrEmpty(junctionUnits))
                continue;

            // A unit kept by both of its cylinders is seen twice here; both passes write the same
            // points, so the result does not change.
            for (RvCylinderJunctionUnit junctionUnit : junctionUnits)
            {
                cyl= junctionUnit.cylinder1;
                Points.Point3d equiP= junctionUnit.equiP_cylinder1;
                String junctionKey = junctionUnit.junctionKeyCylinder1;
                // Maps the end key to the center index used by setCenter_DUM: "C1" is 0, anything
                // else is 1.
                int concernedJunctionIndex = (junctionKey.equalsIgnoreCase("C1")) ? 0 : 1;

                // Moves that end of the cylinder onto the torus tangent point, so the cylinder
                // ends where the elbow starts. The three calls after it mark the shape stale and
                // notify listeners so the geometry is rebuilt.
                cyl.setCenter_DUM(concernedJunctionIndex, equiP);
                cyl.makeShapeObsolete();
                cyl.fireEventSpecificDataModified(false);
                cyl.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

                cyl= junctionUnit.cylinder2;
                equiP= junctionUnit.equiP_cylinder2;
                junctionKey = junctionUnit.junctionKeyCylinder2;
                concernedJunctionIndex  = (junctionKey.equalsIgnoreCase("C1")) ? 0 : 1;

                cyl.setCenter_DUM(concernedJunctionIndex, equiP);
                cyl.makeShapeObsolete();
                cyl.fireEventSpecificDataModified(false);
                cyl.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
            } 
        }

        return lesJonctions;
    }
    /**
     * Picks, for each end of thisCylinder, the unit with the smallest end-to-end distance. The
     * result is read back as indices into the same list.
     */
    private static int[] getBestJunctions(List<RvCylinderJunctionUnit> junctionUnits, 
                                          RvGenericCylinderItem thisCylinder,
                                          double distanceThresholdBetweenCylinders)
    {
        // -1 means no end found; the caller turns it into null.
        int [] indBestJunction = new int[2];
        indBestJunction[0]=-1; // C1
        indBestJunction[1]=-1; // C2
        
        double[] dmin = new double[2];
        dmin[0]=Double.POSITIVE_INFINITY; // C1
        dmin[1]=Double.POSITIVE_INFINITY; // C2
        
        RvCylinderJunctionUnit junctionUnit;
        RvGenericCylinderItem cyl1, cyl2;
        String junctionKey; int concernedJunctionIndex; double d;
        for (int i=0; i < junctionUnits.size(); i++)
        {  
            junctionUnit = junctionUnits.get(i);

            cyl1 = junctionUnit.cylinder1;
            cyl2 = junctionUnit.cylinder2;
            // Checks by reference which side of the unit is thisCylinder; units that involve it on
            // neither side are skipped.
            junctionKey = (thisCylinder==cyl1) ?
                           junctionUnit.junctionKeyCylinder1
                          : (thisCylinder==cyl2) ? junctionUnit.junctionKeyCylinder2 : null ;

            if (junctionKey==null)
                continue;

             concernedJunctionIndex = (junctionKey.equalsIgnoreCase("C1")) ? 0 : 1;

            d = junctionUnit.distanceBetweenCylinders; 
            // Strict test: with a threshold of 0.5, a unit at exactly 0.5 is rejected. Among the
            // units kept, the lowest distance wins and ties keep the earlier index.
            if (d<distanceThresholdBetweenCylinders)
            {
                if (d < dmin[concernedJunctionIndex])
                {
                    dmin[concernedJunctionIndex] = d;
                    indBestJunction[concernedJunctionIndex] = i;
                }
            }
        } 
        
        return indBestJunction;
    }
    /**
     * Builds the torus that joins two cylinder ends C1 and C2 turning about pivot I, the point
     * where their axes cross. Returns null when the bend center cannot be found or the torus would
     * be too thin for its bend.
     */
    public static RvCylinderJunctionUnit createJunctionUnit(Points.Point3d C1, 
                                                            Points.Point3d C2,
                                                            Points.Point3d I,
                                                            double rayonRetenu,
                                                            double ratioToleranceDiametreSurRayonDeCourbure)
    {
        // repere du coude : directions des deux cylindres depuis le pivot I, normale n au plan du coude
        Vectors.Vector3d v1 = RvUtilGeom.vecteur(I,C1);
        v1.normalize();
        
        Vectors.Vector3d v2 = RvUtilGeom.vecteur(I,C2);
        v2.normalize();
        
        // n is the normal of the plane holding both directions. u = n×v2 and w1 = v1×n are the
        // in-plane directions perpendicular to the second and the first cylinder.
        Vectors.Vector3d n = RvUtilGeom.produitVectoriel(v1, v2);
        n.normalize();
        
        Vectors.Vector3d u = RvUtilGeom.produitVectoriel(n,v2);
        u.normalize();
        
        // v completes u and n into the right-handed frame that orients the torus.
        Vectors.Vector3d v = RvUtilGeom.produitVectoriel(n,u);
        v.normalize();
        
        Vectors.Vector3d w1 = RvUtilGeom.produitVectoriel(v1,n);
        w1.normalize();
        
        // The bend radius is fixed at 2.6 times the kept tube radius: a radius of 0.1 gives a bend
        // radius of 0.26.
        double lambda= 2.6 * rayonRetenu; // constante virtuelle
        
        Vectors.Vector3d V2moinsV1 = new Vectors.Vector3d(v2.x - v1.x, v2.y - v1.y, v2.z - v1.z);
        Vectors.Vector3d UmoinsW1  = new Vectors.Vector3d(u.x - w1.x, u.y - w1.y, u.z - w1.z);  
        double V2moinsV1_SCAL_V2moinsV1 = RvUtilGeom.produitScalaire(V2moinsV1, V2moinsV1);
        double UmoinsW1_SCAL_V2moinsV1 = RvUtilGeom.produitScalaire(UmoinsW1, V2moinsV1);
        // mu is the distance from I, the same along both directions, at which the tangent points
        // P1 and P2 are placed. It comes from projecting lambda·(u − w1) onto v2 − v1.
        double mu = lambda*UmoinsW1_SCAL_V2moinsV1/V2moinsV1_SCAL_V2moinsV1;
        
        Points.Point3d P1 = RvUtilGeom.additionne(I, v1, mu);       
        Points.Point3d P2 = RvUtilGeom.additionne(I, v2, mu);
        
        // The bend center is where the perpendicular to the first cylinder through P1 meets the
        // perpendicular to the second through P2. No meeting point means no junction.
        Points.Point3d O = RvUtilGeom.intersectionDroiteDroite(P1, w1, P2, u, false);
        if (O==null)
            return null;
        
        // With lambda = 2.6r this is 1.6r, so it is positive whenever the kept radius is positive.
        // A zero radius leads to null.
        double insideRadius = lambda - rayonRetenu;
        if (insideRadius<=0) // rayon nul ou negatif
            return null;
        
        // cas isole du torus
        double outsideRadius = lambda + rayonRetenu;
        // Worked through, the tube diameter is 2r and the bend radius is lambda = 2.6r. For r =
        // 0.1 that gives 0.2 < ratio·0.26, so the torus is rejected for any ratio above about
        // 0.77, whatever the radius.
        double diametreDuTube= outsideRadius - insideRadius; 
        double rayonDeCourbure = insideRadius + 0.5*diametreDuTube;
          
        if (diametreDuTube< ratioToleranceDiametreSurRayonDeCourbure*rayonDeCourbure)
            return null;
        
        // The swept angle is the angle between the two perpendiculars. It is flipped to 2π − θ
        // when u×w1 points against n, so a dot product of 0 gives π/2, or 3π/2 when flipped.
        double theta = Math.acos(RvUtilGeom.produitScalaire(w1,u));
        Vectors.Vector3d prodVect = RvUtilGeom.produitVectoriel(u, w1);
        if (RvUtilGeom.produitScalaire(prodVect, n)<0)
            theta = 2.0*Math.PI - theta;
        
        // The frame origin is the bend center, so the torus axis lies along n.
        Matrices.Mat4d mtx = RvMatrixTransformation.getTransformationMatrix(new Points.Point3d(O),
                                                                   new Vectors.Vector3d(u), 
                                                                   new Vectors.Vector3d(v), 
                                                                    new Vectors.Vector3d(n)
                                                                   );
        
        // A null message manager is passed, so this primitive is built with no message handling.
        RvPrimCircularTorus torus = new RvPrimCircularTorus(null);
        torus.setTransformationMatrix(mtx);
        torus.angle = theta;
        torus.insideRadius = insideRadius;
        torus.outsideRadius = outsideRadius;
        
        RvCylinderJunctionUnit junctionUnit = new RvCylinderJunctionUnit();
        junctionUnit.junction = torus;
        junctionUnit.C_cylinder1 = C1;
        junctionUnit.C_cylinder2 = C2;
        junctionUnit.equiP_cylinder1 = P1;
        junctionUnit.equiP_cylinder2 = P2;
        junctionUnit.pivot = I;
        
        // Distance between the two cylinder ends being joined. createJunctions and
        // getBestJunctions rank candidates by this value, not by the tangent-point distances.
        junctionUnit.distanceBetweenCylinders = RvUtilGeom.distance(junctionUnit.C_cylinder1, junctionUnit.C_cylinder2);
        
        return junctionUnit;
    }
    /**
     * Tests whether cyl and cylOther can be joined by an elbow and, if so, returns the unit with
     * cylinder1 set to cyl. Returns null when the tube test fails or no torus can be built.
     */
    public static RvCylinderJunctionUnit getPossibleJunction(RvGenericCylinderItem cyl, 
                                                             RvGenericCylinderItem cylOther, 
                                                             double elbowAngularThresholdCos, 
                                                             double ratioToleranceDeltaRadius, 
                                                             double ratioToleranceDesaxage,
                                                             double ratioToleranceDiametreSurRayonDeCourbure)
    {  
        // premier cylindre
        Vectors.Vector3d axis = cyl.getAxis_double(false);
        Points.Point3d C1 = cyl.getCenter_double(0, false);
        Points.Point3d C2 = cyl.getCenter_double(1, false);
        double radius = 0.5 * cyl.getDiameter(false);
        double length = cyl.getHeight(false);

        // autre cylindre
        Vectors.Vector3d axisOther = cylOther.getAxis_double(false);      
        Points.Point3d C1Other = cylOther.getCenter_double(0, false);
        Points.Point3d C2Other = cylOther.getCenter_double(1, false);
        double radiusOther = 0.5 * cylOther.getDiameter(false);
        double lengthOther = cylOther.getHeight(false);

        // Only the first center of each cylinder is passed along with axes, radii and lengths. The
        // angle, radius-difference and misalignment tolerances are all applied inside this call.
        boolean bOk = RvAlgoTubeDetection.cylindersAreTubeCompliant(C1, C1Other, 
                                                                     axis, axisOther,
                                                                     radius, radiusOther,
                                                                     length, lengthOther, 
                                                                     elbowAngularThresholdCos, 
                                                                     ratioToleranceDeltaRadius,
                                                                     ratioToleranceDesaxage
                                                                    );
        if (!bOk)
            return null;

        // ou se trouve la jonction ?
        Points.Point3d inter = RvUtilGeom.intersectionDroiteDroite(C1, axis, C1Other, axisOther, false);
        // Both tubes are fitted with the mean radius: radii 0.1 and 0.12 give a torus tube radius
        // of 0.11.
        double rayonRetenu = 0.5 * (radius + radiusOther) ;

        // trouve l'extrémité la plus proche du centre d'intersection sur le premier cylindre
        Points.Point3d closestP = null;
        String junctionKey ="";
        double d2Min = Double.POSITIVE_INFINITY ;
        double d2;
        
        // Of the two ends, the one nearer the pivot is chosen, compared on squared distance to
        // avoid square roots. With equal distances C1 is kept because the test is strict.
        d2 = RvUtilGeom.distanceCarree(C1, inter);
        if (d2<d2Min)
        {
            d2Min=d2;
            closestP=C1;
            junctionKey="C1";
        }
        d2 = RvUtilGeom.distanceCarree(C2, inter);
        if (d2<d2Min)
        {
            d2Min=d2;
            closestP=C2;
            junctionKey="C2";
        }  
        // Square root of the winning squared distance, stored in the unit as the distance from
        // this cylinder's end to the pivot.
        double distanceToInter = Math.sqrt(d2Min);

        // trouve l'extrémité la plus proche du centre d'intersection sur le 2ème cylindre
        Points.Point3d closestPOther = null;
        String junctionKeyOther ="";
        d2Min = Double.POSITIVE_INFINITY ;

        // Same nearest-end choice for the other cylinder, with the running minimum reset first.
        d2 = RvUtilGeom.distanceCarree(C1Other, inter);
        if (d2<d2Min)
        {
            d2Min=d2;
            closestPOther=C1Other;
            junctionKeyOther="C1";
        }
        d2 = RvUtilGeom.distanceCarree(C2Other, inter);
        if (d2<d2Min)
        {
            d2Min=d2;
            closestPOther=C2Other;
            junctionKeyOther="C2";
        } 
        double distanceToInterOther = Math.sqrt(d2Min);

        // créer la jonction
        RvCylinderJunctionUnit junctionUnit = createJunctionUnit(closestP, closestPOther, inter, rayonRetenu, ratioToleranceDiametreSurRayonDeCourbure);
        if (junctionUnit==null)
            return null;

        // completer les informations de connexions
        junctionUnit.cylinder1 = cyl;
        junctionUnit.junctionKeyCylinder1 = junctionKey;
        junctionUnit.cylinder2 = cylOther;
        junctionUnit.junctionKeyCylinder2 = junctionKeyOther;

        // The elbow name joins both cylinder names so that the junction's source can be traced.
        junctionUnit.junction.name = "ELBOW " + cyl.getName() + "-" + cylOther.getName();
        junctionUnit.distanceToPivotCylinder1 = distanceToInter;
        junctionUnit.distanceToPivotCylinder2 = distanceToInterOther;

        return junctionUnit;
    }
    //endregion CORE
    /************************************************************************/
}
