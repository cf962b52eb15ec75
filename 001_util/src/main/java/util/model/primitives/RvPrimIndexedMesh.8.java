package util.model.primitives;
import algo.detection.RvCircleSearchElement;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;

import util.RvDebug;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.RvIndexedFace;

/**
 * Mesh primitive holding its vertices in local coordinates; the search below slices those vertices
 * along three axes and keeps circular sections as cylinder candidates.
 */
public class RvPrimIndexedMesh extends RvPrimitive
{
   /**
    * Indexed by the vertex indices of the faces; separeSommets reads it without bounds checks, so
    * every face index must be in range.
    */
   public Points.Point3d [] tabVerticesLocal; // les sommets, en coordonnees locales !

   ////////////////////////////////////////////////////////////////
   // Identification des primitives
   ////////////////////////////////////////////////////////////////

   private List<Set<Integer>> separeSommets( @NotNull RvIndexedFace face)
   {
      // variables de la face
      List<Integer> vindices = face.vertexIndices;
      // Faces with fewer than 3 indices, or with null indices, give null rather than an empty
      // list.
      if( vindices != null && vindices.size() >= 3)
      {
         //------------------------
         // Reconstruction des aretes
         //------------------------
         List<Points.Point2i> aretes = new ArrayList<>();
         // The modulo closes the polygon: the last edge joins the last vertex back to the first,
         // so an n-gon yields exactly n edges.
         for( int i = 0; i < vindices.size(); i++)
            aretes.add( new Points.Point2i( face.vertexIndices.get(i), face.vertexIndices.get((i+1) % vindices.size())));
         //--------------------------------
         // Calcul des longueurs des aretes
         //--------------------------------
         List<Double> aretesLongueurs = new ArrayList<>();
         // Starting at negative infinity makes the first edge always set the maximum, so a face
         // whose edges all have length zero still has a defined maximum of 0.
         double longueurMax = Double.NEGATIVE_INFINITY;
         for( int i = 0; i < aretes.size(); i++)
         {
            // l'arete
            Points.Point2i arete = aretes.get(i);
            // les points de son extremites
            Points.Point3d P1 = tabVerticesLocal[arete.x];
            Points.Point3d P2 = tabVerticesLocal[arete.y];
            // la longueur
            double longueur = RvUtilGeom.distance( P1, P2);
            aretesLongueurs.add( longueur);
            // leur longueur max
            if( longueur > longueurMax)
               longueurMax = longueur;
         }
         //-----------------------------------------
         // Reunion des points lies par les petits aretes
         //-----------------------------------------
         List<Set<Integer>> groupes = new ArrayList<>();
         Map<Integer,Integer> mapGroupeAppartenance = new HashMap<>();
         // pour tous les aretes
         for( int i = 0; i < aretes.size(); i++)
         {
            // l'i-eme arete
            Points.Point2i arete = aretes.get(i);
            // et sa longueur
            double longueur = aretesLongueurs.get(i);
            //--------------------------------------------
            // teste si elle est petite (sinon rien a faire)
            //--------------------------------------------
            if( longueur < 0.5 * longueurMax)
            {
               // A short edge joins the group of whichever endpoint already has one. When both
               // endpoints belong to different groups, those groups are not merged, so the result
               // depends on the order of the edges.
               if( mapGroupeAppartenance.containsKey( arete.x))
               {
                  int groupIndex = mapGroupeAppartenance.get(arete.x);
                  groupes.get(groupIndex).add(arete.y);
                  mapGroupeAppartenance.put( arete.y, groupIndex);
               }
               else
               if( mapGroupeAppartenance.containsKey( arete.y))
               {
                  int groupIndex = mapGroupeAppartenance.get(arete.y);
                  groupes.get(groupIndex).add(arete.x);
                  mapGroupeAppartenance.put( arete.x, groupIndex);
               }
               else
               {
                  // il n'y a pas encore de groupe => on le cree
                  Set<Integer> newGroup = new HashSet<>();
                  newGroup.add(arete.x);
                  newGroup.add(arete.y);
                  groupes.add( newGroup);
                  int groupIndex = groupes.size() - 1;
                  mapGroupeAppartenance.put( arete.x, groupIndex);
                  mapGroupeAppartenance.put( arete.y, groupIndex);
               }
            }
         }
         //------------------------------------------------------
         // Pour les autres aretes, ajout d'un nouveau groupe
         // s'ils ne sont pas contenus dans un groupe existant.
         //------------------------------------------------------
         for( int i = 0; i < aretes.size(); i++)
         {
            Points.Point2i arete = aretes.get(i);
            double longueur = aretesLongueurs.get(i);
            // This test is strict too, so an edge of exactly half the maximum length is neither
            // short nor long. Its endpoints only get a group through some other edge.
            if( longueur > 0.5 * longueurMax)
            {
               int [] pointIndices = new int[2];
               pointIndices[0] = arete.x;
               pointIndices[1] = arete.y;
               for( int k = 0; k < 2; k++)
               {
                  int vind = pointIndices[k];
                  // A vertex already grouped through a short edge keeps that group. Ungrouped
                  // endpoints of long edges each get a group of their own.
                  if( !mapGroupeAppartenance.containsKey( vind))
                  {
                     Set<Integer> newGroup = new HashSet<>();
                     newGroup.add(vind);
                     groupes.add( newGroup);
                     int groupIndex = groupes.size() - 1;
                     mapGroupeAppartenance.put( vind, groupIndex);
                  }
               }
            }
         }
         //----------------
         // Verif de validite
         //----------------
         if( groupes.size() != 2)
         {
            // Only an exact split into two groups counts as a result. Any other count is logged
            // and null is returned, so callers must handle null.
            Rvlog.errors("WARNING : groupes.size() = " + groupes.size());
            return null;
         }
         //----------------------
         // Le resultat est ici !
         //----------------------
         return groupes;
      }
      return null;
   }

   // TODO Determiner les primitive a partir de tous ces parametres ?!
   public Map<String, List<RvPrimitive>> identifyPrimitives_SIMPLE( Path algoResultPath)
   {
      //-----------------------------------------------------------------------
      // Bounding box dans le systeme de coordonnees du cluster :
      // c-a-d en exprimant tous les points dans ce systeme de coordonnees,
      // on les contient dans cette boite
      //-----------------------------------------------------------------------
      RvBoundingBox bb = new RvBoundingBox();
      // The box is built from the local vertices, so every search axis below starts at its minimum
      // corner.
      bb.add( tabVerticesLocal);
      // An invalid box, for example one with no vertices, makes the method return null instead of
      // a map.
      if( !RvBoundingBox.isValid(bb))
         return null;
      bb.center();
      //-----------------------------------------------------------------------
      // Systemes de coordonnees de la recherche :
      // l'axe Z local de chaque repere est l'axe de recherche
      // (c-a-d l'axe le long duquel l'histogramme sera calcule)
      //-----------------------------------------------------------------------
      RvCartesianSystem [] searchCartesians = new RvCartesianSystem[3];
      // Each system takes a first axis and a second axis. As the lengths below show, the local Z
      // used for the search ends up being Z, X and Y in turn for systems 0, 1 and 2.
      searchCartesians[0] = new RvCartesianSystem( bb.min(), RvUtilGeom.axisX(), RvUtilGeom.axisY(),false,false);
      searchCartesians[1] = new RvCartesianSystem( bb.min(), RvUtilGeom.axisY(), RvUtilGeom.axisZ(),false,false);
      searchCartesians[2] = new RvCartesianSystem( bb.min(), RvUtilGeom.axisZ(), RvUtilGeom.axisX(),false,false);
      //-------------------------------------------------------
      // les longueurs des bounding-box le long des axes de recherche
      //-------------------------------------------------------
      double [] searchLengths = new double[3];
      // Each length must match the local Z of the system with the same index, or the histogram
      // would be sized for the wrong extent.
      searchLengths[0] = bb.lengthZ(); // le long de l'axe Z
      searchLengths[1] = bb.lengthX(); // le long de l'axe X
      searchLengths[2] = bb.lengthY(); // le long de l'axe Y
      //--------------------------------------------
      // Lissage/integration des histogrammes dans la direction de recherche
      //--------------------------------------------
      double histoStep = 0.005; // 5 mm

      // Each pic bin is integrated with its neighbours on either side. With a half range of 1, the
      // window spans 3 bins, which is 15 mm at the 5 mm step.
      int halfIntegralRange = 1;
      int integralRange = 2 * halfIntegralRange + 1;
      // informations concernant les regions (selon l'axe de recherche, les valeurs ou s'integre aux histogrammes)
      Map<Integer,List<Integer>> [] mapSectionPointIndices = new HashMap[3];
      mapSectionPointIndices[0] = new HashMap<>();
      mapSectionPointIndices[1] = new HashMap<>();
      mapSectionPointIndices[2] = new HashMap<>();
      //-------------------------------------------------------
      // debug : indices des sommets proches d'un point pivot
      //-------------------------------------------------------
      List<Integer> testLst = new ArrayList<>();
      // Vertices within 0.1 of this fixed point are only collected for break-point checks. They
      // play no part in the result.
      Points.Point3d pivot = new Points.Point3d( -3224.29, 114.56, 4680.73);
      for( int j = 0; j < tabVerticesLocal.length; j++)
      {
         Points.Point3d P = tabVerticesLocal[j];
         double d = RvUtilGeom.distance(P, pivot);
         if( d < 0.1)
            testLst.add(j);
      }
      for( int i = 0; i < searchCartesians.length; i++)
      {
         RvCartesianSystem searchCartesian = searchCartesians[i];
         double searchLength = searchLengths[i];
         //-------------------------------------------------------
         // Creation de l'histogramme de cet axe :
         // pour chaque "histoVal" donne ; liste les indices des points dont la
         // position selon l'axe de recherche est inscrite dans l'histogramme
         //-------------------------------------------------------
         int histoSize = (int) Math.ceil( searchLength / histoStep) + 5;
         List<Integer> [] pointIndicesPerStep = new List[histoSize];
         for( int j = 0; j < histoSize; j++)
            pointIndicesPerStep[j] = new ArrayList<>();
         RvHistogram histo = new RvHistogram( histoSize, histoStep, 0d);
         for( int j = 0; j < tabVerticesLocal.length; j++)
         {
            if( testLst.contains(j)) RvDebug.doNothing();
            Points.Point3d P = tabVerticesLocal[j];
            // The bin is the local Z measured from the box minimum, divided by the step. A
            // negative return means the value was not recorded, and the vertex is then left out.
            int ind = histo.addRecord( searchCartesian.getLocalZ(P));
            if( ind >= 0) // normalement toujours le cas, puisqu il s'agit de la bounding box
               pointIndicesPerStep[ind].add( j);
         }
         // The return value is discarded.
         histo.getHistoVal( 347);
         //-------------------------------------------------------
         // Identification des orifices de cylindre par detection de pic d'histogramme
         //-------------------------------------------------------
         // Filtrage de l'histogramme par seuil de valeur
         RvHistogram picHisto = histo.getPicHistogram( integralRange, true,
                                                       RvHistogram.PicIdentificationMethod.VALUE_THRESHOLD,
                                                       8.0);

         // ensuite, recherche des rectangles de position non-nulle
         if( picHisto != null)
         {
            if( algoResultPath != null)
            {
               // sauvegarde de l'histogramme complet
               histo.saveHistogram( algoResultPath.resolve( "histo along " + i).toString());
               // sauvegarde du histogramme filtre
               picHisto.saveHistogram( algoResultPath.resolve( "PIC histo along " + i).toString());
            }
            int [] picHistoTab = picHisto.getHistogram();
            // A section gathers the points of the pic bin and of its neighbours within the half
            // range. Points near two pics therefore land in both sections.
            for( int j = 0; j < histoSize; j++)
            {
               // si c'est une section potentielle
               if( picHistoTab[j] != 0)
               {
                  // on ajoute les points dans la tranche concernee
                  List<Integer> concernedPointIndices = new ArrayList<>();
                  // The bounds check drops neighbours that fall outside the histogram at either
                  // end.
                  for( int k = -halfIntegralRange; k <= halfIntegralRange; k++)
                  {
                     int ind = j + k;
                     if( ind >= 0 && ind < histoSize)
                        concernedPointIndices.addAll( pointIndicesPerStep[ind]);
                  }
                  // ensuite on l'ajoute aux sections trouvees
                  mapSectionPointIndices[i].put(j,concernedPointIndices);
               }
            }
         }
      }
      //============================================================================
      //-----------------------------------------------------------------------
      // Table de correspondance entre les differents primitifs du type identifie
      // indexed par une chaine de caractere
      //-----------------------------------------------------------------------
      Map<String, List<RvPrimitive>> mapClusterPrims = new HashMap<>();
      //-----------------------------------------------------------------------
      // -------- Parametres pour l'identification des cercles --------
      //-----------------------------------------------------------------------
      // nombre minimal de points selon un axe et une valeur (i.e. une section)
      // pour commencer la recherche de cercle
      int nbPtsPerSectionMin = 8;
      // taille du cote des cellules de la grille de rasterisation des sections circulaires
      double cellSize = 0.008;
      // rayon min autorise pour un profil circulaire
      double radiusMinAllowed = 0.005; // TODO rendre les parametres de ces algos parametrables
      // rayon max autorise pour un profil circulaire
      double radiusMaxAllowed = 0.1;
      // longueur min entre 2 cercles (proportionnel a leur rayon)
      double ratioLengthOverRadius = 5d;
      // DEBUG: precision avec laquelle la forme est consideree comme circulaire (si le score est inferieur)
      // le score est ici la deviation de la distance du point au contour de la forme, qui doit etre 0
      double circleScoreThreshold = 1e-6;
      //-----------------------------------------------------------------------
      // stockage des cercles trouves selon les differents axes et les numero de tranche / slice
      Map<Integer,List<RvCircleSearchElement>> [] circlesFoundPerAxisPerSlice = new HashMap[3];
      circlesFoundPerAxisPerSlice[0] = new HashMap<>();
      circlesFoundPerAxisPerSlice[1] = new HashMap<>();
      circlesFoundPerAxisPerSlice[2] = new HashMap<>();
      //-----------------------------------------------------------------------
      // Recherche des differents slices :
      // chaque tranche dans les 3 axes representent des sections polygonales
      //-----------------------------------------------------------------------
      // Recherche des circularites pour les differentes sections :
      // elles sont chercher dans chaque axe (et pour chaque histoVal de ces axes).
      for( int iSearch=0; iSearch < searchCartesians.length; iSearch++)
      {
         RvCartesianSystem searchCartesian = searchCartesians[iSearch];
         double searchLength = searchLengths[iSearch];
         // histogramme de cet axe de recherche
         int histoSize = (int)Math.ceil( searchLength / histoStep);
         // informations concernant les regions (selon l'axe de recherche, les valeurs ou s'integre aux histogrammes)
         Map<Integer,List<Integer>> sectionPointIndices = mapSectionPointIndices[iSearch];
         //---------------------------------------------------------
         // pour chaque position possible le long de cet axe
         // (selon un hypothetique histogramme)
         //---------------------------------------------------------
         for( Map.Entry<Integer,List<Integer>> entry : sectionPointIndices.entrySet())
         {
            // la valeur discretisee de la position
            int histoInd = entry.getKey();
            // This line only gives a place to set a break point and has no effect.
            if( iSearch == 2 && histoInd == 2) RvDebug.doNothing();
            //---------------------------------------------------------
            // Recuperation des points entrant dans cette section
            //---------------------------------------------------------
            List<Integer> pointIndices = entry.getValue();
            // s'il n'y a pas assez de points => abandon !
            if( RvUtil.isNullOrEmpty( pointIndices) || pointIndices.size() < nbPtsPerSectionMin)
               continue;
            //---------------------------------------------------------
            // Systeme de coordonnees correspondant a cette section
            //---------------------------------------------------------
            RvCartesianSystem sliceCartesian = new RvCartesianSystem(searchCartesian);
            // On change (translate) l'origine du systeme de coordonnees (le long de cet axe de recherche)
            sliceCartesian.setOrigin( RvUtilGeom.additionne( searchCartesian.getOrigin(), searchCartesian.axisZ_double(), histoInd * histoStep));
            //---------------------------------------------------------
            // identification sous forme de polygones des cercles
            //---------------------------------------------------------
            // copie des points dans un tableau
            Points.Point3d[] sectionVertices = new Points.Point3d[pointIndices.size()];
            // et leurs indices
            Map<Integer,Integer> mapToSrcIndices = new HashMap();
            for( int k = 0; k < pointIndices.size(); k++)
            {
               sectionVertices[k] = tabVerticesLocal[ pointIndices.get(k)]; // coords locales
               // The key is the position inside the section, and the value is the mesh vertex
               // index.
               mapToSrcIndices.put(k, pointIndices.get(k));
            }
            //
            List<Integer> pointsSrcIndices = new ArrayList<>();
            //
            // Exprime tous les points dans le systeme de coordonnees de cette section
            List<IRvSpatialIndexingRecord> pointsCart = new ArrayList<>();
            RvBoundingBox2D bbloc2d = new RvBoundingBox2D();
            for( int k = 0; k < sectionVertices.length; k++)
            {
               // le point en local
               Points.Point3d P = sectionVertices[k];
               // le point en coordonnees de la section
               Points.Point2d pointCart = new Points.Point2d( sliceCartesian.getLocalX( P), sliceCartesian.getLocalY( P)); // pointCart s'exprime suivant les axes X Y de la section
               bbloc2d.add(  pointCart);
               IRvSpatialIndexingRecord ptProj = new IRvSpatialIndexingRecord.SimpleCoord2D( pointCart.x, pointCart.y);
               pointsCart.add( ptProj);
               // recuperation de son correspondant en indices (source)
               pointsSrcIndices.add( k);
            }
            //
            double width = bbloc2d.lengthX();
            double height = bbloc2d.lengthY();
            // determination de la position de la grille dans le plan de la section :
            // tolerance de 1 cellule (cote) de chaque cote
            Points.Point2f min = new Points.Point2f( bbloc2d.min().xf() - (float)cellSize, bbloc2d.min().yf() - (float)cellSize);
            // nombre de cellules necessaires en X et en Y :
            // tolerance de 1 cellule de chaque cote
            int nbCellsX = (int)Math.ceil( width /cellSize) + 3;
            int nbCellsY = (int)Math.ceil( height /cellSize) + 3;
            // => pour l'instant on recree le grid a chaque fois et a tous les coups
            RvGrid2D grid = new RvGrid2D( min, nbCellsX, nbCellsY, cellSize, false);
            grid.setSourceData( pointsCart,1,null,false,true);
            // debug : sauvegarde de la topologie de la grille
            if( algoResultPath != null)
               grid.saveTopologyImage( algoResultPath.resolve( "along axis " + iSearch + " at histoInd " + histoInd), 50);
            //------------------------------------------------------------
            // identification de tous les cercles dans le maillage selectionne :
            // reperes 3d a partir des cercles de la section suivant z (u,v)
            //------------------------------------------------------------
            Map<Integer, List<RvCell2D>> distinctForms = grid.distinctForms();
            // A section with no connected form adds no circle and moves on to the next section.
            if( distinctForms.size() == 0)
               continue;
            // pour chaque forme connexe decouverte
            for( Map.Entry<Integer,List<RvCell2D>> entry2 : distinctForms.entrySet())
            {
               int cellType = entry2.getKey();
               // cellules correspondant a cette forme
               List<RvCell2D> formCells = entry2.getValue();
               List<Integer> formPointIndices = grid.getPointIndices( formCells);
               // ATTENTION : pointIndices sont les indices locaux des sommets du maillage (ils commencent a 0)
               if( !RvUtil.isNullOrEmpty( formPointIndices) && formPointIndices.size() >= nbPtsPerSectionMin)
               {
                  //---------------------------------------------------------
                  // Identification de circles
                  //---------------------------------------------------------
                  //-----------------------------------------------------------------
                  // Contours interieurs => Recuperation des points de cette forme
                  //-----------------------------------------------------------------
                  RvBoundingBox2D bbThisForm = new RvBoundingBox2D();
                  List<IRvSpatialIndexingRecord> pointsDeCetteForme = new ArrayList<>();
                  List<Integer> pointsIndices = new ArrayList<>();
                  for( RvCell2D cell : formCells)
                  {
                     // The cell points index into pointsCart, which has the same order as
                     // sectionVertices.
                     for( Integer localInd : cell.getPoints())
                     {
                        // coordonnees 2d du point en coordonnees de cette section
                        pointsDeCetteForme.add( pointsCart.get( localInd));
                        // agrandissement de la bbox2d pour determiner le centre du profil
                        bbThisForm.add( pointsCart.get( localInd).getCoordsD());
                        // index du point dans la section
                        pointsIndices.add( pointsSrcIndices.get( localInd));
                     }
                  }
                  // Center and radius come from the form's bounding box: the radius is half its
                  // longest side. Example: a 0.04 by 0.03 box gives a radius of 0.02.
                  Points.Point2d circleCenter = bbThisForm.center();
                  double circleRadius = 0.5 * bbThisForm.lengthMax();
                  // rayon hors des limites autorisees
                  if( circleRadius < radiusMinAllowed || circleRadius > radiusMaxAllowed)
                     // trop petit ou trop grand, on jette
                     continue;
                  // recupere le centre et le rayon de ce cercle
                  double cu = circleCenter.x;
                  double cv = circleCenter.y;
                  // calcul de l'erreur par rapport au contour de ce cercle
                  boolean bIsCircle = true;
                  for( IRvSpatialIndexingRecord rec : pointsDeCetteForme)
                  {
                     double u = rec.getXD();
                     double v = rec.getYD();
                     double distToCircle = Math.sqrt((u-cu)*(u-cu)+(v-cv)*(v-cv)) - circleRadius;
                     // A form counts as a circle only if every point lies within 1e-3 of that
                     // radius. The first point outside ends the test, and circleScoreThreshold is
                     // not used here.
                     if( Math.abs(distToCircle) > 1e-3)
                     {
                        bIsCircle = false;
                        break;
                     }
                  }
                  // stockage si c'est bien un cercle
                  if( bIsCircle)
                  {
                     // on stocke le cercle descripteur (avec pour cartesian celui de la section)
                     RvCircleSearchElement circleInfo = new RvCircleSearchElement( sliceCartesian, cu, cv, circleRadius, null, null);
                     // recuperation du conteneur de cercles :
                     List<RvCircleSearchElement> circlesFoundPerAxis = circlesFoundPerAxisPerSlice[iSearch].get(histoInd);
                     if( circlesFoundPerAxis==null)
                     {
                        circlesFoundPerAxis = new ArrayList<>();
                        circlesFoundPerAxisPerSlice[iSearch].put(histoInd,circlesFoundPerAxis);
                     }
                     // ajout du resultat
                     circlesFoundPerAxis.add( circleInfo);
                  }
               }
            }
         }
      }
      //---------------------------------------------------------
      // Association des cercles
      //---------------------------------------------------------
      // rayon : epsilon absolu pour associer 2 cercles entre eux
      double epsilonRad = 0.01; // en metres
      // distance epsilon relative a la longueur de la droite entre centres de cercle (plus elle est longue, plus on tolere)
      double epsilonDist = 0.1;
      // couples de cercle trouves :
      List<Pair<RvCircleSearchElement,RvCircleSearchElement>> associations = new ArrayList<>();
      // liste des cercles deja associes
      Set<RvCircleSearchElement> associatedElements = new HashSet<>();
      // association des cercles de tranches consecutives selon chaque axe
      for( int iSearch=0; iSearch < searchCartesians.length; iSearch++)
      {
         // systeme de coordonnees de la recherce, suivant la grille
         RvCartesianSystem searchCartesian = searchCartesians[iSearch];
         // cercles trouves selon cet axe
         Map<Integer,List<RvCircleSearchElement>> circlesFoundPerSlice = circlesFoundPerAxisPerSlice[iSearch];
         // An axis needs circles in at least two slices to form any pair.
         if( RvUtil.isNullOrEmpty(circlesFoundPerSlice) || circlesFoundPerSlice.size()<=1)
            continue;
         //------------------------------------------------------------------------------
         // On trie les indices de slice en ordre croissant
         //------------------------------------------------------------------------------
         Set<Integer> sliceIndicesNotSorted = circlesFoundPerSlice.keySet();
         List<Integer> sliceIndicesSorted = new ArrayList<>();
         // Insertion sort puts the slice indices in ascending order, since the key order of a
         // HashMap is not defined. Only adjacent slices in this order are paired.
         for( int sliceIndex : sliceIndicesNotSorted)
         {
            // insertion de l'indice dans la liste triee
            int ind = -1;
            for( int k=0; k < sliceIndicesSorted.size(); k++)
               if( sliceIndex < sliceIndicesSorted.get(k))
               {
                  ind = k; break;
               }
            if( ind != -1)
               sliceIndicesSorted.add(ind,sliceIndex);
            else
               sliceIndicesSorted.add(sliceIndex);
         }
         //------------------------------------------------------------------------------
         // On associe les cercles le plus proche
         //------------------------------------------------------------------------------
         // on recherche a chacun des slices
         for( int i = 0; i < sliceIndicesSorted.size()-1; i++)
         {
            // indice de section
            int sliceInd1 = sliceIndicesSorted.get(i);
            int sliceInd2 = sliceIndicesSorted.get(i+1);
            // recupere les cercles de cette tranche #i
            List<RvCircleSearchElement> circlesFound1 = circlesFoundPerSlice.get(sliceInd1);
            List<RvCircleSearchElement> circlesFound2 = circlesFoundPerSlice.get(sliceInd2);
            // on associe chaque cercle au premier cercle compatible de la tranche suivante
            for( int i1 = 0; i1 < circlesFound1.size(); i1++)
            {
               RvCircleSearchElement circle1 = circlesFound1.get( i1);
               // est deja utilise ? => est donc deja associe => saute au suivant
               if( associatedElements.contains(circle1))
                  continue;
               RvCircleSearchElement circleAssociated = null;
               for( int i2 = 0; i2 < circlesFound2.size(); i2++)
               {
                  RvCircleSearchElement circle2 = circlesFound2.get( i2);
                  // est deja utilise ?
                  if( associatedElements.contains(circle2))
                     continue;
                  // Verifie que le rayon de ces cercles est au moins proche
                  // si le rayon different trop => impossible
                  if( Math.abs( circle1.r - circle2.r) > epsilonRad)
                     continue;
                  // Determine si le vecteur entre les centres des cercles est parallele
                  // a l'axe de recherche prejudiciel
                  double d = RvUtilGeom.distance( circle1.getCenter(), circle2.getCenter());
                  // The in-plane offset must stay within 10% of d. Example: with d of 0.5, the
                  // centers may drift apart by at most 0.05 in the plane.
                  if( RvUtilGeom.distance( circle1.cu,circle1.cv,  circle2.cu,circle2.cv) > epsilonDist * d)
                     continue; // c-a-d si l'ecart lateral depasse epsilonDist fois la distance entre centres
                  // ---------------------------------
                  // teste la distance min entre centres de cercles :
                  // trop proches = imposible
                  if( d < ratioLengthOverRadius * circle1.r)
                     continue;
                  // on arrete d'eplorer la liste de cercles (car cercle1 s'associe a cercle2)
                  circleAssociated = circle2;
                  break;
               }
               // si un cercle s'associe au cercle1
               if( circleAssociated != null)
               {
                  associations.add( new Pair( circle1,circleAssociated));
                  associatedElements.add( circle1);
                  associatedElements.add( circleAssociated);
               }
            }
         }
      }
      //---------------------------------------------------------
      // Construction des primitifs selon leurs associations
      //---------------------------------------------------------
      List<RvPrimCylinder> possibleCylinders = new ArrayList<>();
      for( Pair<RvCircleSearchElement,RvCircleSearchElement> association : associations)
      {
         RvCircleSearchElement circle1 = association.getKey();
         RvCircleSearchElement circle2 = association.getValue();
         // Determine la longueur du cylindre
         double d = RvUtilGeom.distance( circle1.getCenter(), circle2.getCenter());
         // Centre et axe du cylindre
         RvCartesianSystem cartCyl = new RvCartesianSystem( circle1.getCartesian());
         // The cylinder sits midway between the two centers. Its axes are those of circle1's
         // slice, so its Z is the search axis.
         cartCyl.setOrigin(RvUtilGeom.centre(circle1.getCenter(), circle2.getCenter()));
         // construction du cylindre :
         // matrice inner ==> local
         Matrices.Mat4d matInnerToLocal = cartCyl.getTransformInnerToParent();
         // creation du cylindre en inner, dans son repere central
         RvPrimCylinder cyl = new RvPrimCylinder(null);
         // modification de la matrice de transformation du cylindre vers local
         cyl.setTransformationMatrix( RvMatrixTransformation.prod( new Matrices.Mat4d[]{ getTransformMatrix(), matInnerToLocal}));
         // The diameter comes from circle1 alone; circle2's radius may differ by up to 0.01.
         cyl.diameter = 2 * circle1.r;
         cyl.height = d;
         // ajout du cylindre
         possibleCylinders.add( cyl);
      }
      //--------------------------------------------------------------------
      // Ajout des cylindres trouves au resultat
      //--------------------------------------------------------------------
      // TODO ranger tout ca, on considere que c'est toujours des cylindres dans ce mesh
      if( !RvUtil.isNullOrEmpty( possibleCylinders))
      {
         //primitifs trouves pour ce cluster
         String key = "CYLINDER";
         List<RvPrimitive> primsOfThisType = mapClusterPrims.get( key);
         if( primsOfThisType == null)
         {
            primsOfThisType = new ArrayList<>();
            mapClusterPrims.put( key, primsOfThisType);
         }
         // ajout des cylindres trouves
         for( RvPrimCylinder cyl : possibleCylinders)
            primsOfThisType.add(cyl);
         // Both return paths give the same map. An empty map means no cylinder was found, while
         // null comes only from an invalid bounding box.
         return mapClusterPrims;
      }
      return mapClusterPrims;
   }


}
