package algo.segmentation;

import algo.gen.RvAlgoConvexHull;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tuples.Points;

import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * A square slab of side size at grid indices (ix, iy), divided into 16 x 16 mosaiks that are each
 * split into four quarters. Every quarter keeps at most one z byte, so a later point in the same
 * quarter overwrites the earlier one. Once compile marks the slab as filled, the cell array is
 * released and every query answers as if all slots were occupied.
 */
public class RvSlab2D_Boolean {

    public static final int nbMosaiksPerAxis = 16;

    /**
     * -1 has every bit set, so all four bytes read 255 and an empty cell decodes as four absent
     * quarters. The per-byte tests and the emptyFlag test therefore agree.
     */
    public static final int emptyFlag = -1;
    /**
     * Each byte is 0x80 = 128, which decodes to z = 0. A filled cell counts as four present points
     * at zero height.
     */
    public static final int filledFlag = 0x80808080;
    /**
     * 16 x 16 mosaiks with 4 quarters each gives 1024 point slots. This must stay equal to
     * nbMosaiksPerAxis^2 * 4, or fill ratios stop being fractions of full occupancy.
     */
    public static final int nbPointsMax = 1024; //doit être cohérent avec le nombre de points maximum : 32x32, cad 1024

    /**
     * One stored z unit is scaleZ = 0.001. Decoding (b - 128) * scaleZ therefore covers only
     * [-0.128, 0.126]. Points outside that range are dropped by addPoint, not clamped.
     */
    private static final float scaleZ = 0.001f;  //pour faciliter le stockage des z, on va les stocker en tant qu'indice
    							   //de millimètres sur un byte, puis reprojecter par la suite, cela implique une perte de précision
    							   //des algos de segmentation
    							   
    private int[] couvertures = null;

    // granularité interne du quadrillage associé à la slab 
    
    private float size = 1;
    /**
     * This is recomputed in the constructor. The initializer value only holds before that.
     */
    private float tinysize = size/ (float) nbMosaiksPerAxis;

    // coordonnées du point de référence de la slab
    
    private float pivotX = 0;
    private float pivotY = 0;

	// indices de la slab dans la grille
	
	private short ix = 0;
	private short iy = 0;
	
	
	private boolean isFilled = false;

    public short ix() {
        return ix;
    }

    public short iy() {
        return iy;
    }

    public RvSlab2D_Boolean(double size, short ix, short iy) {

        // initialisation du quadrillage de la slab
    	
    	
    	this.size = (float) size;
    	this.tinysize = this.size / (float) nbMosaiksPerAxis;
    	this.ix = ix;
        this.iy = iy;
        
        // The pivot is the slab's lower-left corner in local coordinates, so slab (2, -1) with
        // size 0.5 starts at (1.0, -0.5).
        this.pivotX = ix * (float) size;
        this.pivotY = iy * (float) size;

        // toutes les mosaïks sont initialement vides
	
        this.couvertures = new int[nbMosaiksPerAxis*nbMosaiksPerAxis];

        for (int i = 0; i < nbMosaiksPerAxis*nbMosaiksPerAxis; i++) {
            couvertures[i] = emptyFlag;
        }

    }

    /**
     * This writes mosaik indices without any range check. A point outside the slab yields indices
     * outside 0..15, and values beyond the short range wrap on the cast.
     */
    public void getMosaikIndex(double x2D, double y2D, short index[]){
		
        // je passe en coordonnées locales par rapport à l'origine de la tuile courante (cad dans [0, taille_tuile] x [0, taille_tuile])

        float dx = (float) (x2D - pivotX);
        float dy = (float) (y2D - pivotY);

        // Floor, not truncation, so a small negative dx gives -1 and falls outside the slab
        // instead of landing in column 0.
        int indx = (int) Math.floor(nbMosaiksPerAxis * dx / size);
        int indy = (int) Math.floor(nbMosaiksPerAxis * dy / size);

        index[0] = (short) indx;
        index[1] = (short) indy;
        
	}

    public boolean belongsToSlab(double x2D, double y2D){

        // je passe en coordonnées locales par rapport à l'origine de la tuile courante (cad dans [0, taille_tuile] x [0, taille_tuile])

        float dx = (float) (x2D - pivotX);
        float dy = (float) (y2D - pivotY);

        int indx = (int) Math.floor(nbMosaiksPerAxis * dx / size);
        int indy = (int) Math.floor(nbMosaiksPerAxis * dy / size);

        boolean belongsToTheSlabInX = (indx >= 0 && indx < nbMosaiksPerAxis);

        if (!belongsToTheSlabInX) return false;

        boolean belongsToTheSlabInY = (indy >= 0 && indy < nbMosaiksPerAxis);

        if (!belongsToTheSlabInY) return false;

        return true;

    }

    /**
     * Points outside this slab or outside the codable z range are ignored silently. After compile
     * has set isFilled, the cell array is null, so the early return has to come first.
     */
    private void addPoint(double x2D, double y2D, double z2D) {

        if (isFilled) return;

        // codage sur un byte des z des points

        int zInt = (int) (z2D / scaleZ);
        // z is stored as zInt+128 in one byte. The upper bound excludes 127 because 127+128 = 255
        // is the "no point" marker. For example, z = 0.05 gives zInt = 50 and is stored as 178; z
        // = 0.2 gives 200 and the point is dropped.
        if(zInt < -128 || zInt >= 127){
        	// le z sort de l'intervalle codable sur un byte
        	return;
        }

        // je passe en coordonnées locales par rapport à l'origine de la tuile courante (cad dans [0, taille_tuile] x [0, taille_tuile])

        float dx = (float) (x2D - pivotX);
        float dy = (float) (y2D - pivotY);

        int indx = (int) Math.floor(nbMosaiksPerAxis * dx / size);
        int indy = (int) Math.floor(nbMosaiksPerAxis * dy / size);

        boolean belongsToTheSlabInX = (indx >= 0 && indx < nbMosaiksPerAxis);

        if (!belongsToTheSlabInX) return;

        boolean belongsToTheSlabInY = (indy >= 0 && indy < nbMosaiksPerAxis);

        if (!belongsToTheSlabInY) return;

        // je calcule sa position relative dans la mosaïk

        float dx_inMosaiq = dx - indx * tinysize;
        float dy_inMosaiq = dy - indy * tinysize;

        // Float rounding can make dx_inMosaiq reach tinysize, which gives 2. Any value other than
        // 0 is treated as the east half, and likewise for north.
        int iix = (int) Math.floor(2.0f * dx_inMosaiq / tinysize);
        int iiy = (int) Math.floor(2.0f * dy_inMosaiq / tinysize);

        // je lis les couvertures et je repositionne le byte correspondant

        int couv = couvertures[indy*nbMosaiksPerAxis+indx];

        // Each mosaik cell packs four 8-bit z samples into one int, one byte per quarter: SW in
        // bits 31-24, SE in 23-16, NE in 15-8, NW in 7-0. A byte of 255 means that quarter has no
        // point.
        int bSW  = (couv >> 24) & 0xff;
        int bSE  = (couv >> 16) & 0xff;
        int bNE  = (couv >>  8) & 0xff;
        int bNW  = (couv ) & 0xff;

        if (iix == 0){
            if (iiy == 0) {
                bSW = zInt+128;
            } else {
                bNW = zInt+128;
            }
        } else {
            if (iiy == 0) {
                bSE = zInt+128;
            } else {
                bNE = zInt+128;
            }

        }

        // je range la couverture à sa place

        couvertures[indy*nbMosaiksPerAxis+indx] = (bSW  << 24) | (bSE << 16) | (bNE << 8) | bNW;

    }

    /**
     * A filled slab reports nbPointsMax without reading the cells, which are null at that point.
     */
    public int nbPoints(){

        if (isFilled) return nbPointsMax;

        int nbPts = 0;

        // je parcours tous les points afin de calculer le nombre de points total de la slab

        for(int indx = 0; indx < nbMosaiksPerAxis; indx++){
            for(int indy = 0; indy < nbMosaiksPerAxis; indy++){

            	nbPts += mosaikNbPoints(indx, indy);
                
            }
        }

        return nbPts;
    }

    public int mosaikNbPoints(int indx, int indy){

        return mosaikNbPoints(couvertures, indx, indy);
    }
    

    /**
     * This counts quarters whose byte is not 255. Indices must lie in 0..15, otherwise the array
     * access goes out of bounds or into another row.
     */
    public static int mosaikNbPoints(int [] couvertures, int indx, int indy){

        int nbPts = 0;
        int couv = couvertures[indy*nbMosaiksPerAxis + indx];

        int bSW  = (couv >> 24) & 0xff;
        if (bSW != 255) nbPts++;
        int bSE  = (couv >> 16) & 0xff;
        if (bSE != 255) nbPts++;
        int bNE  = (couv >>  8) & 0xff;
        if (bNE != 255) nbPts++;
        int bNW  = (couv ) & 0xff;
        if (bNW != 255) nbPts++;

        return nbPts;
    }

    
    /**
     * Empty means all four quarters are absent, which is exactly emptyFlag. A cell with one
     * present quarter is not empty.
     */
    public boolean mosaikIsEmpty(int indx, int indy){

        if (isFilled) return false;

        return mosaikIsEmpty(couvertures, indx, indy);
    }
    
    public static boolean mosaikIsEmpty(int [] couvertures, int indx, int indy){

        if (couvertures[indy*nbMosaiksPerAxis + indx] == emptyFlag) return true;

        return false;

    }
    
    /**
     * Filled means all four quarters are present, whatever their z values.
     */
    public boolean mosaikIsFilled(int indx, int indy){

        if (isFilled) return true;

        return mosaikIsFilled(couvertures, indx, indy);
    }

    public static boolean mosaikIsFilled(int [] couvertures, int indx, int indy){

        int couv    = couvertures[indy*nbMosaiksPerAxis + indx];
        int bSW     = (couv >> 24) & 0xff;
        if (bSW == 255) return false;
        int bSE     = (couv >> 16) & 0xff;
        if (bSE == 255) return false;
        int bNE     = (couv >>  8) & 0xff;
        if (bNE == 255) return false;
        int bNW     = (couv ) & 0xff;
        if (bNW == 255) return false;

        return true;

    }
    
    /**
     * This marks all four quarters present at z = 0 and overwrites any stored heights. It needs
     * the cell array, so it must not be called after compile has set isFilled.
     */
    public void fillMosaik(int indx, int indy){

        couvertures[indy * nbMosaiksPerAxis + indx] = filledFlag;

    }
    
    /**
     * The point is transformed into the local frame of cartesian, then stored in the slab keyed
     * "ix#iy" in slabMgr, which is created on first use. It returns null when the slab index lies
     * outside the allowed inclusive range. The last three temporaries are overwritten on each
     * call.
     */
    public static RvSlab2D_Boolean processPoint( double x, double y, double z
            , RvCartesianSystem cartesian, double size, RvConfigurationManager slabMgr
            //  utilisés uniquement pour éviter des réallocations
            , RvBoundingBox2D BB2D, Points.Point3d pt_cart_tmp, short [] index_tmp
            , short slab_ixmin_allowed, short slab_ixmax_allowed
            , short slab_iymin_allowed, short slab_iymax_allowed
    ){
         // calcul des coordonnées dans le repère associé à la bounding box considérée
        cartesian.globalToLocal(x, y, z, pt_cart_tmp);

        // calcul de l'indice de la slab
        RvSlab2D_Boolean.getSlabIndex(pt_cart_tmp.x, pt_cart_tmp.y, size, index_tmp);

        short x0 = index_tmp[0];
        short y0 = index_tmp[1];

        // check des bornes
        if(   x0 < slab_ixmin_allowed || x0 > slab_ixmax_allowed
                || y0 < slab_iymin_allowed || y0 > slab_iymax_allowed )
        {
            return null;
        }

        // This key format must match whatever other code reads slabMgr; getPoints(ArrayList)
        // iterates these entries and casts each value to this class.
        String slabKey = x0 + "#" + y0;
        RvSlab2D_Boolean slab = (RvSlab2D_Boolean) slabMgr.getConfigurationItem(slabKey);

        // on sait si elle existe ou pas
        if (slab == null) {
            slab = new RvSlab2D_Boolean(size, x0, y0);
            slabMgr.setConfigurationItem(slabKey, slab);
        }

        // on ajoute le point dans la slab

        slab.addPoint(pt_cart_tmp.x, pt_cart_tmp.y, pt_cart_tmp.z);

        // on met à jour la bb2D
        BB2D.add(x0,y0);

        return slab;

    }


    // fonctions qui assurent l'appariement 3D <-> 2.5 D. Toutes les méthodes sont surchargées afin d'offrir le maximum de souplesse

    public static short [] getSlabIndex(double x_cart, double y_cart, double size){

        short [] index = new short[2];

        getSlabIndex(x_cart, y_cart, size, index);

        return index;

    }
    
    public static short [] getSlabIndex(double x, double y, double z, RvCartesianSystem cartesian, double size){

        short [] index = new short[2];

        getSlabIndex(x, y, z, cartesian, size, index);

        return index;

    }

    public static void getSlabIndex(double x, double y, double z
            , RvCartesianSystem cartesian, double size
            , short [] index
    ){

        // passage en coordonnées cartésiennes
        getSlabIndex(cartesian.getLocalX(x,y,z), cartesian.getLocalY(x,y,z), size, index);

    }

    /**
     * Floor makes negative coordinates map to negative indices: x = -0.1 with size 1 gives -1, not
     * 0. The short cast wraps when x/size goes beyond the short range.
     */
    public static void getSlabIndex(
            double x_cart, double y_cart, double size
            , short [] index
    ){

        index[0] = (short) Math.floor(x_cart / size);
        index[1] = (short) Math.floor(y_cart / size);

    }

    /**
     * Hull candidates are the corners of each mosaik: a present quarter contributes the mosaik
     * corner on its side, and in a filled slab every mosaik contributes all four. It returns null
     * when the hull has fewer than 3 vertices, for example when the slab is empty.
     */
    public List<Points.Point3f> getConvexHull(RvCartesianSystem inThisCartesian){

        List<Points.Point2d> lesPoints2D = new ArrayList<Points.Point2d>();

        // The offset is half a mosaik, so x ± offset are the mosaik edges, not the quarter centres
        // used by getPoints.
        float offset = 0.5f * tinysize;

        for(int indx = 0; indx < nbMosaiksPerAxis; indx++){
            float x =  pivotX + (indx + 0.5f) * tinysize;

            for(int indy = 0; indy < nbMosaiksPerAxis; indy++){
                float y =  pivotY + (indy + 0.5f) * tinysize;

                if (isFilled) {
                    lesPoints2D.add(new Points.Point2d(x - offset, y - offset));
                    lesPoints2D.add(new Points.Point2d(x + offset, y - offset));
                    lesPoints2D.add(new Points.Point2d(x + offset, y + offset));
                    lesPoints2D.add(new Points.Point2d(x - offset, y + offset));
                }
                else {
                    int couv = couvertures[indy * nbMosaiksPerAxis + indx];

                    int bSW = (couv >> 24) & 0xff;
                    if (bSW != 255) {
                        lesPoints2D.add(new Points.Point2d(x - offset, y - offset));
                    }
                    int bSE = (couv >> 16) & 0xff;
                    if (bSE != 255) {
                        lesPoints2D.add(new Points.Point2d(x + offset, y - offset));
                    }
                    int bNE = (couv >> 8) & 0xff;
                    if (bNE != 255) {
                        lesPoints2D.add(new Points.Point2d(x + offset, y + offset));
                    }
                    int bNW = (couv) & 0xff;
                    if (bNW != 255) {
                        lesPoints2D.add(new Points.Point2d(x - offset, y + offset));
                    }
                }

            }
        }

        List<Integer> convexHull = RvAlgoConvexHull.getConvexHullJarvisOptim_Point2d(lesPoints2D);

        // The hull returns indices into lesPoints2D, so that list must not be reordered before the
        // lookup below.
        if (convexHull == null || convexHull.size() < 3) return null;

        List<Points.Point3f> lEnveloppe = new ArrayList<Points.Point3f>();

        for (Integer ind : convexHull) {

            Points.Point2d P2d = lesPoints2D.get(ind);
            lEnveloppe.add ((inThisCartesian != null)?
                    new Points.Point3f(inThisCartesian.localToGlobal(P2d.x, P2d.y, 0.0))
                    : new Points.Point3f((float)P2d.x, (float)P2d.y, 0)
            );
        }

        return lEnveloppe;

    }

    /**
     * Each present quarter yields its centre, a quarter mosaik from the mosaik centre, with
     * decoded z = (b - 128) * scaleZ. For example, byte 178 decodes to 0.05. Filled slabs yield
     * all 1024 centres at z = 0. With a null frame the points stay in slab-local coordinates.
     */
    public List<Points.Point3f> getPoints(RvCartesianSystem inThisCartesian){

        List<Points.Point3f> lesPoints = new ArrayList<Points.Point3f>();

        float tinyoffset = 0.25f * tinysize;

        for(int indx = 0; indx < nbMosaiksPerAxis; indx++){
            float x =  pivotX + (indx + 0.5f) * tinysize;

            for(int indy = 0; indy < nbMosaiksPerAxis; indy++){
                float y =  pivotY + (indy + 0.5f) * tinysize;

                if (isFilled){
                    lesPoints.add( (inThisCartesian != null)?
                            new Points.Point3f(inThisCartesian.localToGlobal(x - tinyoffset, y - tinyoffset, 0.0f)) : new Points.Point3f(x - tinyoffset, y - tinyoffset, 0) );
                    lesPoints.add( (inThisCartesian != null)?
                            new Points.Point3f(inThisCartesian.localToGlobal(x + tinyoffset, y - tinyoffset, 0.0f)) : new Points.Point3f(x + tinyoffset, y - tinyoffset, 0) );
                    lesPoints.add( (inThisCartesian != null)?
                            new Points.Point3f(inThisCartesian.localToGlobal(x + tinyoffset, y + tinyoffset, 0.0f)) : new Points.Point3f(x + tinyoffset, y + tinyoffset, 0) );
                    lesPoints.add( (inThisCartesian != null)?
                            new Points.Point3f(inThisCartesian.localToGlobal(x - tinyoffset, y + tinyoffset, 0.0f)) : new Points.Point3f(x - tinyoffset, y + tinyoffset, 0) );
                }
                else {
                    int couv = couvertures[indy * nbMosaiksPerAxis + indx];
                    int bSW  = (couv >> 24) & 0xff;
                    if (bSW != 255) {
                        lesPoints.add( (inThisCartesian != null)?
                                new Points.Point3f(inThisCartesian.localToGlobal(x - tinyoffset, y - tinyoffset, (bSW - 128) * (double) scaleZ)) : new Points.Point3f(x - tinyoffset, y - tinyoffset, (bSW - 128) * scaleZ) );
                    }
                    int bSE  = (couv >> 16) & 0xff;
                    if (bSE != 255) {
                        lesPoints.add( (inThisCartesian != null)?
                                new Points.Point3f(inThisCartesian.localToGlobal(x + tinyoffset, y - tinyoffset, (bSE - 128) * (double) scaleZ)) : new Points.Point3f(x + tinyoffset, y - tinyoffset, (bSE - 128) * scaleZ) );
                    }
                    int bNE  = (couv >>  8) & 0xff;
                    if (bNE != 255) {
                        lesPoints.add( (inThisCartesian != null)?
                                new Points.Point3f(inThisCartesian.localToGlobal(x + tinyoffset, y + tinyoffset, (bNE - 128) * (double) scaleZ)) : new Points.Point3f(x + tinyoffset, y + tinyoffset, (bNE - 128) * scaleZ) );
                    }
                    int bNW  = (couv) & 0xff;
                    if (bNW != 255) {
                        lesPoints.add( (inThisCartesian != null) ?
                                new Points.Point3f(inThisCartesian.localToGlobal(x - tinyoffset, y + tinyoffset, (bNW - 128) * (double) scaleZ)) : new Points.Point3f(x - tinyoffset, y + tinyoffset, (bNW - 128) * scaleZ) );
                    }
                }

            }
        }

        return lesPoints;

    }

    /**
     * Each entry must hold a "SLAB MANAGER" whose values are all slabs of this class, and a
     * "CARTESIAN" used to map them back to global coordinates.
     */
    public static List<Points.Point3f> getPoints(ArrayList<RvConfigurationManager> slabsAndCartesians){

        List<Points.Point3f> tousLesPoints = new ArrayList<Points.Point3f>();

        for (RvConfigurationManager res : slabsAndCartesians) {

            RvConfigurationManager mgr = (RvConfigurationManager) res.getConfigurationItem("SLAB MANAGER");
            RvCartesianSystem cart = (RvCartesianSystem) res.getConfigurationItem("CARTESIAN");

            Set<Map.Entry<Object, Object>> set = mgr.getiterableSet();
            for (Map.Entry<Object, Object> entry : set) {

                String slabKey = (String) entry.getKey();

                RvSlab2D_Boolean slabtmp = (RvSlab2D_Boolean) entry.getValue();

                List<Points.Point3f> tmplst = slabtmp.getPoints(cart);

                if (tmplst != null) tousLesPoints.addAll(tmplst);

            }
        }

        return tousLesPoints;

    }

    public static List<Points.Point3f> getPoints(List<RvSlab2D_Boolean> slabs, RvCartesianSystem cartesian){

        List<Points.Point3f> tousLesPoints = new ArrayList<Points.Point3f>();

        for (RvSlab2D_Boolean slab : slabs) {

            List<Points.Point3f> tmplst = slab.getPoints(cartesian);

            if (tmplst != null) tousLesPoints.addAll(tmplst);

        }

        return tousLesPoints;

    }

    public static int nbPoints(RvConfigurationManager slabMgr){

        int nb = 0;

        Set<Map.Entry<Object, Object>> set = slabMgr.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {

            String slabKey = (String) entry.getKey();

            RvSlab2D_Boolean slabtmp = (RvSlab2D_Boolean) entry.getValue();

            nb += slabtmp.nbPoints();

        }

        return nb;
    }

    public boolean isFilled(float fillRatio){

        int nbPts = nbPoints();

        // The comparison is strict, so a ratio of 1.0 can never be exceeded and never fills a
        // slab; 0.5 needs more than 512 points.
        if (nbPts > fillRatio * (float)nbPointsMax ) return true;
        return false;
    }

    /**
     * This is one-way. Once filled, cells are freed and per-quarter z values are lost; later calls
     * to addPoint, smudge and fillMosaik either return early or must not be used.
     */
    public void compile(float fillRatio){

        if (isFilled) return;

    	if (isFilled(fillRatio)){

            isFilled = true;

            // je peux libérer de la mémoire maintenant

            couvertures = null;

            Rvlog.logger.debug("compile: IS FILLED!");

        }

    }

    // adoucissement de la couverture de la slab afin de limiter les trous : on complète les points manquants
    // le long des axes passant par les extremums, puis on remplit les mosaïks entourées de matière

    public void smudge() {

        // Quarters map to a 32 x 32 bitmap: the quarter of mosaik (ix, iy) sits at (2ix + dx, 2iy
        // + dy), with dx and dy set to 1 for east and north.
        if (isFilled) return;

        // bitmap des points occupés de la slab
        short nbPointsPerAxis = (short) (2 * nbMosaiksPerAxis);
        BitSet mask = new BitSet(nbPointsPerAxis * nbPointsPerAxis);
        // The bounds start as sentinels at the short extremes, so any present quarter replaces
        // them.
        short xmin = (short) 0x7FFF;
        short ymin = (short) 0x7FFF;
        short xmax = (short) 0x8000;
        short ymax = (short) 0x8000;

        short ix, iy;
        for (ix = 0; ix < nbMosaiksPerAxis; ix++) {
            for (iy = 0; iy < nbMosaiksPerAxis; iy++) {

                int couv = couvertures[iy * nbMosaiksPerAxis + ix];

                // sud ouest

                int bSW = (couv >> 24) & 0xff;
                if (bSW != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * ix);
                    short y = (short) (2 * iy);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
                // sud est

                int bSE = (couv >> 16) & 0xff;
                if (bSE != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * ix + 1);
                    short y = (short) (2 * iy);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
                // nord est

                int bNE = (couv >> 8) & 0xff;
                if (bNE != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * ix + 1);
                    short y = (short) (2 * iy + 1);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
                // nord ouest

                int bNW = (couv) & 0xff;
                if (bNW != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * ix);
                    short y = (short) (2 * iy + 1);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
            }
        }

        // If no quarter is present, the extremes stay at their sentinels and there is nothing to
        // smooth.
        if (xmin == 0x7FFF || ymin == 0x7FFF || xmax == (short) 0x8000 || ymax == (short) 0x8000) return;

        // cela fait, je vais lisser le contour des objets en m'appuyant sur les extremums

        // je commence par les axes x = cst, en traitant successivement xmin et xmax

        short [] pivotX_tab = new short[2];
        pivotX_tab[0] = xmin;
        pivotX_tab[1] = xmax;
        for( short k = 0; k<2; k++) {

            short startX = pivotX_tab[k];

            // je recherche la valeur y pour laquelle la projection est sur la composante {occupée} du mask

            short startY = -1;

            // This takes the lowest occupied y on the extreme column. The column holds an extreme,
            // so at least one bit is set and startY is never -1 here.
            for (short y = 0; y < nbPointsPerAxis; y++) {
                if (mask.get(y * nbPointsPerAxis + startX)) {
                    startY = y;
                    break;
                }
            }

            // Axis 1 walks along y from the pivot, in both directions.
            smudgeAxisPart(mask, startX, startY, 1, true);
            smudgeAxisPart(mask, startX, startY, 1, false);
        }

        // puis les axes y = cst, en traitant successivement ymin et ymax

        short [] pivotY_tab = new short[2];
        pivotY_tab[0] = ymin;
        pivotY_tab[1] = ymax;

        for(int k = 0; k<2; k++){

            short startY = pivotY_tab[k];

            // je recherche la valeur x pour laquelle la projection est sur la composante {occupée} du mask

            short startX = -1;

            for(short x = 0; x < nbPointsPerAxis; x++) {
                if (mask.get(startY * nbPointsPerAxis + x)) {
                    startX = x;
                    break;
                }
            }

            // Axis 0 walks along x from the pivot, in both directions.
            smudgeAxisPart(mask, startX, startY, 0, true);    // sens marche
            smudgeAxisPart(mask, startX, startY, 0, false);    // sens arrière

        }
        
        // deuxième passe : je remplis les mosaïks entourées de matière

        // on va faire ça par rapport à une copie de la couche 2D (que je garde de côté)

        int[] couvertures_copy = new int[nbMosaiksPerAxis * nbMosaiksPerAxis];
        for (int i = 0; i < nbMosaiksPerAxis*nbMosaiksPerAxis; i++) {
            
        	couvertures_copy[i] = couvertures[i];
        
        }
        
        int searchHalfSize = 1;
        
        // The border ring is skipped, which keeps every 3 x 3 neighbourhood inside the 16 x 16
        // grid.
        for(int indx = searchHalfSize; indx < nbMosaiksPerAxis - searchHalfSize; indx++) {
            
        	for (int indy = searchHalfSize; indy < nbMosaiksPerAxis - searchHalfSize; indy++) {

                if (!mosaikIsFilled(couvertures_copy, indx, indy)) {

                	// je suis entouré de matière ssi aucun voisin n'est vide

                	boolean bSurroundedByMatter = true;
                	
                	// A mosaik is filled only when none of its 8 neighbours is completely empty. A
                	// neighbour with a single present quarter is enough.
                	for(int dx = -searchHalfSize; dx <= searchHalfSize; dx++){
                        
                		for(int dy = -searchHalfSize; dy <= searchHalfSize; dy++){
                        
                			// pas le carreau en question lui-même
            
                            if (dx == 0 && dy == 0) continue;
                            
                			int ix_voisin = indx + dx;
                            int iy_voisin = indy + dy;
                            
                            // fausse pour le moment
                            
                			bSurroundedByMatter = false;
                            
                			// test du voisin à la recherche d'un vide
                            
            				if ( mosaikIsEmpty(couvertures_copy, ix_voisin, iy_voisin) ) break;
                            
            				// tout va bien, je suis toujours entouré de matière
                        
            				bSurroundedByMatter = true;
                
            			}
        			
            			if(!bSurroundedByMatter) break;
                	
        			}

                	// s'il n'y a pas de voisin vide, je lisse (en remplissant le couv courant)

                    if (bSurroundedByMatter) fillMosaik(indx, indy);
                	
            	}
            	
                
            }
            
        }

    }

    // version qui exploite le mask

    private void smudgeAxisPart(BitSet mask, short startX, short startY, int axisIndexToSmudge, boolean bForward){

        // BitSet.size() reports allocated bits, rounded up to a multiple of 64. For 32 x 32 = 1024
        // that matches exactly, but another grid size could make this check return without doing
        // anything.
        short nbPointsPerAxis = (short) (2 * RvSlab2D_Boolean.nbMosaiksPerAxis);
        if(mask.size() != (nbPointsPerAxis * nbPointsPerAxis)) return;
        int sign = bForward? 1 : -1;

        // je vérifie que je n'ai pas les pieds sur la dernière case dans la direction de parcours

        int startIndexOnAxisToSmudge = (axisIndexToSmudge == 1)? (int) startY : (int) startX;
        // Nothing is done when the next step would already leave the grid in the walking
        // direction.
        if( bForward && ((short)(startIndexOnAxisToSmudge + sign) >= nbPointsPerAxis)) return;
        if( !bForward && ((short)(startIndexOnAxisToSmudge + sign) <= 0)) return;

        // pas le point en lui-même mais le suivant
        short indx = (short) (startX + ((axisIndexToSmudge == 0)? sign : 0));
        short indy = (short) (startY + ((axisIndexToSmudge == 1)? sign : 0));

        // je boucle pour lisser jusqu'à rencontrer un bord

        boolean bDone = false;

        while(!bDone){

            // je teste les bornes
            if (indx < 0 || indx >= nbPointsPerAxis || indy < 0 || indy >= nbPointsPerAxis) {
                bDone = true;
                break;
            }

            // je teste si le point est inoccupé
            if (! mask.get(indy * nbPointsPerAxis + indx)) {
                // je teste les voisins précédent et suivant sur l'axe
                try {

                    boolean previousIsOnTheLine = true;
                    boolean nextIsOnTheLine = true;
                    if (axisIndexToSmudge == 1) {
                        // voisins en y

                        previousIsOnTheLine = (indy - 1 >= 0) ? mask.get((indy-1) * nbPointsPerAxis + indx) : true;
                        nextIsOnTheLine = (indy + 1 < nbPointsPerAxis) ? mask.get((indy + 1) * nbPointsPerAxis + indx) : true;

                    } else {
                        // voisins en x

                        previousIsOnTheLine = (indx - 1 >= 0) ? mask.get(indy * nbPointsPerAxis + indx - 1) : true;
                        nextIsOnTheLine = (indx + 1 < nbPointsPerAxis) ? mask.get(indy * nbPointsPerAxis + indx + 1) : true;
                    }

                    if (previousIsOnTheLine && nextIsOnTheLine) {
                        mask.set(indy * nbPointsPerAxis + indx);
                        // The quarter gets z = 0, so any height it had is lost.
                        fillMosaikPart(indx, indy);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            indx += (axisIndexToSmudge == 0)? sign : 0;
            indy += (axisIndexToSmudge == 1)? sign : 0;

        }

    }

    // version qui fait tout dans la boucle

    public void smudge_NOT_SURE_IS_WORKING_GREAT() {

        if (isFilled) return;

        // bitmap des points occupés de la slab
        short nbPointsPerAxis = (short) (2 * nbMosaiksPerAxis);
        BitSet mask = new BitSet(nbPointsPerAxis * nbPointsPerAxis);
        short xmin = (short) 0x7FFF;
        short ymin = (short) 0x7FFF;
        short xmax = (short) 0x8000;
        short ymax = (short) 0x8000;

        for (short indx = 0; indx < nbMosaiksPerAxis; indx++) {
            for (short indy = 0; indy < nbMosaiksPerAxis; indy++) {

                int couv = couvertures[indy * nbMosaiksPerAxis + indx];

                // sud ouest

                int bSW = (couv >> 24) & 0xff;
                if (bSW != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * indx);
                    short y = (short) (2 * indy);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
                // sud est

                int bSE = (couv >> 16) & 0xff;
                if (bSE != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * indx + 1);
                    short y = (short) (2 * indy);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
                // nord est

                int bNE = (couv >> 8) & 0xff;
                if (bNE != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * indx + 1);
                    short y = (short) (2 * indy + 1);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
                // nord ouest

                int bNW = (couv) & 0xff;
                if (bNW != 255) {
                    // je cherche la bonne position dans le mask suivant l'indice du mosaik
                    short x = (short) (2 * indx);
                    short y = (short) (2 * indy + 1);
                    mask.set(nbPointsPerAxis * y + x);
                    if (x < xmin) xmin = x;
                    if (x > xmax) xmax = x;
                    if (y < ymin) ymin = y;
                    if (y > ymax) ymax = y;
                }
            }
        }

        if (xmin == 0x7FFF || ymin == 0x7FFF || xmax == (short) 0x8000 || ymax == (short) 0x8000) return;

        // cela fait, je vais lisser le contour des objets en m'appuyant sur les extremums

        // je commence par les axes x = cst, en traitant successivement xmin et xmax

        short [] pivotX_tab = new short[2];
        pivotX_tab[0] = xmin;
        pivotX_tab[1] = xmax;
        for( short k = 0; k<2; k++) {

            short pivotX = pivotX_tab[k];

            for(short y = 0; y < nbPointsPerAxis; y++) {

                // pivotY doit être un point occupé
                short pivotY = -1;
                if (mask.get(y * nbPointsPerAxis + pivotX)) { pivotY = y; break;}

                // je parcours les couverts dans une direction / sens
                for(short indy = (short) (pivotY + 1); indy < nbPointsPerAxis; indy++){

                    if (! mask.get(indy * nbPointsPerAxis + pivotX)){
                        // je teste les voisins précédent et suivant sur l'axe

                        boolean previousIsOnTheLine = (indy-1 >= 0) ? mask.get((indy-1) * nbPointsPerAxis + pivotX) : true;
                        boolean nextIsOnTheLine = true;
                        try {
                            nextIsOnTheLine = (indy + 1 < nbPointsPerAxis) ? mask.get((indy + 1) * nbPointsPerAxis + pivotX) : true;
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        if(previousIsOnTheLine && nextIsOnTheLine){
                            mask.set(indy * nbPointsPerAxis + pivotX);
                            fillMosaikPart(pivotX, indy);
                        }

                    }

                }

                // je parcours les couverts dans l'autre direction / sens

                for(short indy = (short) (pivotY - 1); indy >= 0; indy--){

                    if (! mask.get(indy * nbPointsPerAxis + pivotX)){
                        // je teste les voisins précédent et suivant sur l'axe

                        boolean previousIsOnTheLine = (indy-1 >= 0) ? mask.get((indy-1) * nbPointsPerAxis + pivotX) : true;
                        boolean nextIsOnTheLine = (indy + 1 < nbPointsPerAxis) ? mask.get((indy + 1) * nbPointsPerAxis + pivotX) : true;

                        if(previousIsOnTheLine && nextIsOnTheLine){
                            mask.set(indy * nbPointsPerAxis + pivotX);
                            fillMosaikPart(pivotX, indy);
                        }

                    }

                }

            }

        }

        // puis les axes y = cst, en traitant successivement ymin et ymax

        short [] pivotY_tab = new short[2];
        pivotY_tab[0] = ymin;
        pivotY_tab[1] = ymax;

        for(int k = 0; k<2; k++){

            int pivotY = pivotY_tab[k];

            for(int x = 0; x < nbPointsPerAxis; x++) {

                // pivotX doit être un point occupé
                int pivotX = -1;
                if (mask.get(pivotY * nbPointsPerAxis + x)) { pivotX = x; break;}

                // je parcours les couverts dans une direction / sens
                for(int indx = pivotX + 1; indx < nbPointsPerAxis; indx++){

                    if (! mask.get(pivotY * nbPointsPerAxis + indx)){
                        // je teste les voisins précédent et suivant sur l'axe

                        boolean previousIsOnTheLine = (indx-1 >= 0) ? mask.get(pivotY * nbPointsPerAxis + indx - 1) : true;
                        boolean nextIsOnTheLine = (indx + 1 < 16) ? mask.get(pivotY * nbPointsPerAxis + indx + 1) : true;

                        if(previousIsOnTheLine && nextIsOnTheLine){
                            mask.set(pivotY * nbPointsPerAxis + indx);
                            fillMosaikPart(indx, pivotY);
                        }

                    }

                }

                // je parcours les couverts dans l'autre direction / sens

                for(int indx = pivotX - 1; indx >= 0; indx--){

                    if (! mask.get(pivotY * nbPointsPerAxis + indx)){
                        // je teste les voisins précédent et suivant sur l'axe

                        boolean previousIsOnTheLine = (indx-1 >= 0) ? mask.get(pivotY * nbPointsPerAxis + indx - 1) : true;
                        boolean nextIsOnTheLine = (indx + 1 < 16) ? mask.get(pivotY * nbPointsPerAxis + indx + 1) : true;

                        if(previousIsOnTheLine && nextIsOnTheLine){
                            mask.set(pivotY * nbPointsPerAxis + indx);
                            fillMosaikPart(indx, pivotY);
                        }

                    }

                }

            }

        }

        // deuxième passe : je remplis les mosaïks entourées de matière

        // on va faire ça par rapport à une copie de la couche 2D (que je garde de côté)

        int[] couvertures_copy = new int[nbMosaiksPerAxis * nbMosaiksPerAxis];
        for (int i = 0; i < nbMosaiksPerAxis*nbMosaiksPerAxis; i++) {

            couvertures_copy[i] = couvertures[i];

        }

        int searchHalfSize = 1;

        for(int indx = searchHalfSize; indx < nbMosaiksPerAxis - searchHalfSize; indx++) {

            for (int indy = searchHalfSize; indy < nbMosaiksPerAxis - searchHalfSize; indy++) {

                if (!mosaikIsFilled(couvertures_copy, indx, indy)) {

                    // je suis entouré de matière ssi aucun voisin n'est vide

                    boolean bSurroundedByMatter = true;

                    for(int dx = -searchHalfSize; dx <= searchHalfSize; dx++){

                        for(int dy = -searchHalfSize; dy <= searchHalfSize; dy++){

                            // pas le carreau en question lui-même

                            if (dx == 0 && dy == 0) continue;

                            int ix_voisin = indx + dx;
                            int iy_voisin = indy + dy;

                            // fausse pour le moment

                            bSurroundedByMatter = false;

                            // test du voisin à la recherche d'un vide

                            if ( mosaikIsEmpty(couvertures_copy, ix_voisin, iy_voisin) ) break;

                            // tout va bien, je suis toujours entouré de matière

                            bSurroundedByMatter = true;

                        }

                        if(!bSurroundedByMatter) break;

                    }

                    // s'il n'y a pas de voisin vide, je lisse (en remplissant le couv courant)

                    if (bSurroundedByMatter) fillMosaik(indx, indy);

                }


            }

        }

    }

    /**
     * The arguments are 32 x 32 bitmap coordinates. The mosaik is the coordinate halved, and the
     * remainder picks the quarter, so (5, 2) is the SE quarter of mosaik (2, 1), stored as byte
     * 128 for z = 0.
     */
    public void fillMosaikPart(int ix_mosaikPart, int iy_mosaikPart){

        int ix2 = ix_mosaikPart / 2;
        int iy2 = iy_mosaikPart / 2;

        // le point ajouté est toujours codé avec une altitude 2D de 0

        // je lis les couvertures et je repositionne le byte correspondant

        int couv = couvertures[iy2 * nbMosaiksPerAxis + ix2];

        int bSW  = (couv >> 24) & 0xff;
        int bSE  = (couv >> 16) & 0xff;
        int bNE  = (couv >>  8) & 0xff;
        int bNW  = (couv ) & 0xff;

        int z2D = 0;

        int iix = ix_mosaikPart - 2 * ix2;
        int iiy = iy_mosaikPart - 2 * iy2;

        if (iix == 0){
            if (iiy == 0) {
                bSW = z2D+128;
            } else {
                bNW = z2D+128;
            }
        } else {
            if (iiy == 0) {
                bSE = z2D+128;
            } else {
                bNE = z2D+128;
            }

        }

        // et je range

        couvertures[iy2 * nbMosaiksPerAxis + ix2] = (bSW  << 24) | (bSE << 16) | (bNE << 8) | bNW;

    }

    // bord ouest = 1, bord est = 2, bord nord = 3, bord sud = 4
    
    public boolean isConnectedToBorder(int borderIndex){

        switch(borderIndex){

            case 0:

            break;

            case 1:
            {
                int indx = 0;
                for (int indy = 0; indy < nbMosaiksPerAxis; indy++) {

                    if (!mosaikIsEmpty(indx, indy)) return true;

                }

                return false;
            }

            case 2:
            {
                int indx = nbMosaiksPerAxis - 1;
                for (int indy = 0; indy < nbMosaiksPerAxis; indy++) {

                    if (!mosaikIsEmpty(indx, indy)) return true;

                }
                return false;
            }

            case 3:
            {
                int indy = nbMosaiksPerAxis -1;
                for (int indx = 0; indx < nbMosaiksPerAxis; indx++) {

                    if (!mosaikIsEmpty(indx, indy)) return true;

                }

                return false;
            }

            case 4:
            {
                int indy = 0;
                for (int indx = 0; indx < nbMosaiksPerAxis; indx++) {

                    if (!mosaikIsEmpty(indx, indy)) return true;

                }

                return false;
            }

            default:
                break;
        }

        return false;
    }

    /**
     * For a filled slab this is always 1.0.
     */
    public float getFillRatio() {

        int nbPts = nbPoints();

        return (((float)nbPts) / (float)nbPointsMax);

    }

}
