package converter;

import tuples.Points;

public class RvPanoMappingGrid {

	private int mappingGridSizeH;
	private int mappingGridSizeV;
	private Points.Point3i mappingGrid[][] = null;
	private int offsetColDest = 0;
	private int Wdest, Hdest, utilHeightDest, Wsrc, Hsrc;

	public Points.Point3i[][] getMappingGrid() { return mappingGrid; }
	public RvPanoMappingGrid(int gridSizeV,
			int Wdestination, int Hdestination, int utilHeightDestination,
			int Wsource, int Hsource,
			int imAnglesRowIdsInPTX[], int imAnglesColIdsInPTX[], int maskTolerance,
			double maxToleranceInclinaison) {
		
		// calcul du mapping grid 
    	mappingGridSizeV = gridSizeV;
    	// on force la largeur du mapping : il doit correspondre à toute une carte de l'horizon
    	mappingGridSizeH = 2*mappingGridSizeV;
    	
    		// The grid is indexed [horizontal][vertical] and spans 2*gridSizeV columns, so a cell
    		// covers Wdest/(2*gridSizeV) destination columns and Hdest/gridSizeV rows.
    		mappingGrid = new Points.Point3i[mappingGridSizeH][mappingGridSizeV];
    		
    		Wdest = Wdestination;
    		Hdest = Hdestination;
    		utilHeightDest  = utilHeightDestination;
    		Wsrc = Wsource;
    		Hsrc = Hsource;
    		
    		
        	// on cherche un recalage horizontal acceptable de la grille :
            //  - à chaque itération on décale la grille mappingGrid d'un cran horizontal (d'où l'utilisation du modulo mappingGridSizeH)
            //  - tous les sommets sont recalculés pour chaque décalage
            
        	offsetColDest = 0;
        	// on cherche un offset qui donne un mapping grid complet (sans aucun point erroné)
        	boolean bDone = false;
        	while (!bDone) {
	        	boolean bIsValidOrThisIsLastChance = true;
	        	boolean bLastChance = false;
	        	// au dernier décalage possible, on accepte la grille même si certains points sont invalides
	        	if ((offsetColDest + 1) % mappingGridSizeH == 0)
	        		bLastChance = true;
	        	for (int iH = 0 ; iH < mappingGridSizeH ; iH++) {
	            	for (int iV = 0 ; iV < mappingGridSizeV ; iV++) {
	        			int iColDest = (int) gridColumnToDestinationColumn(iH);
	            		int iRowDest = (int) gridRowToDestinationRow(iV);
	            		Points.Point3i originalCoords = 
	            				getOriginalCoords(iRowDest, iColDest,
	                					Wsrc, Hsrc, Wdest, Hdest, utilHeightDest, 
	                					imAnglesRowIdsInPTX, imAnglesColIdsInPTX,
	                					maskTolerance, maxToleranceInclinaison);
	            		// On a rejected offset the grid keeps the points already written. Every
	            		// cell is rewritten on the next pass.
	            		if ((originalCoords == null) && (! bLastChance)) {
	            			bIsValidOrThisIsLastChance = false;
	            			break;
	            		}
	            		mappingGrid[iH][iV] = originalCoords;
	            	}
	            	if (! bIsValidOrThisIsLastChance)
            			break;
	        	}
	        	if (bIsValidOrThisIsLastChance)
	        		bDone = true;
	        	else
	        		offsetColDest++;
        	}
    		
    	
	}
	
	// returns a new approximated mapping position ( in Horizontal mapping range )
	public float  destinationColumnToGridColumn(float destinationColumn) {
			
		float destinationColumnWithOffset =
				destinationColumn + offsetColDest;
				
		// translation de destinationColumn avec offset et modulo
		if (destinationColumnWithOffset < 0)
			destinationColumnWithOffset += Wdest;
		
		// Adding Wdest once only brings values back into range when they are at least -Wdest. The
		// modulo then maps the result into [0, Wdest).
		destinationColumnWithOffset = destinationColumnWithOffset % Wdest;
		
		// coordonnée dans la mappingGrid horizontale
		return  destinationColumnWithOffset * mappingGridSizeH / Wdest;
	}
	public float  destinationRowToGridRow(float destinationRow) {
		return  destinationRow * mappingGridSizeV / Hdest; 		
	}
	public float  gridColumnToDestinationColumn(float gridColumn) {
		// coordonnée dans la destination horizontale
		float destinationColumnWithOffset = gridColumn * Wdest / mappingGridSizeH;
		// translation avec offset et modulo
		float destCol = destinationColumnWithOffset - offsetColDest;
		// Same rule as above: a single +Wdest covers an offset up to Wdest larger than the grid
		// column.
		if (destCol < 0)
			destCol += Wdest;
		destCol = destCol % Wdest;
		return destCol;
	}
	public float  gridRowToDestinationRow(float gridRow) {
		return  gridRow * Hdest / mappingGridSizeV; 		
	}
	
	// la méthode de plus bas niveau pour aller d'un point de la destination
	// vers les coordonnées de l'image source, en cherchant les points valides
	// au-dessus et au-dessous dans la même colonne
	public static Points.Point3i  getOriginalCoords(
			int iRowDest, int iColDest,
			int Wsrc, int Hsrc, int Wdest, int Hdest, int utilHeightDest,
			int imAnglesRowIdsInPTX[], int imAnglesColIdsInPTX[], int maskTolerance,
			double maxToleranceInclinaison) {

		int maxHeight = utilHeightDest;
		int stepPlus = 0;
		int stepMinus = 0;
		boolean bFoundPlus = false;
		boolean bFoundMinus = false;
		// ligne limite haute de la recherche vers le zénith
		int zenithRowThreshold = 100;
							
		// The downward search stays above utilHeightDest. Rows at or past maxHeight-1 skip it, and
		// stepPlus is then 0.
		if (iRowDest < maxHeight - 1) {
			for (stepPlus = 1 ; stepPlus < maxHeight - iRowDest ; stepPlus++) {
				// The angle tables are row-major with width Wdest. A value of -1 means no source
				// point was mapped to that destination pixel.
				if (imAnglesColIdsInPTX[(iRowDest + stepPlus)*Wdest + iColDest] != -1) {
					bFoundPlus = true;
					break;
				}
			}
		}
		// The upward search stops at row zenithRowThreshold, and that row is included. Rows at or
		// above 100 never search upward.
		if (iRowDest > zenithRowThreshold) {
			for (stepMinus = 1 ; stepMinus <= iRowDest - zenithRowThreshold ; stepMinus++) {
				if (imAnglesColIdsInPTX[(iRowDest - stepMinus)*Wdest + iColDest] != -1) {
					bFoundMinus = true;
					break;
				}
			}
		}
		
		// si l'on ne trouve de point d'aucun côté, on invalide le point avec l'original coords à null
		if ((!(bFoundPlus)) && (!(bFoundMinus))) {
			int pivotOriginalCol = imAnglesColIdsInPTX[iRowDest * Wdest + iColDest];
			return null;
		}
		
		int col = -1;
		int row = -1;
		boolean bIsAssimilatedToAPointOfTheCloud = false;
		int assimilatedToAPointOfTheCloudFlag  = 0;
		// si l'on trouve un point des deux côtés, on calcule le barycentre du résultat
		if (bFoundPlus && bFoundMinus) {
			float colFloatPlus = (float) imAnglesColIdsInPTX[(iRowDest + stepPlus)*Wdest + iColDest];
			float colFloatMinus = (float) imAnglesColIdsInPTX[(iRowDest - stepMinus)*Wdest + iColDest];
			float rowFloatPlus = (float) imAnglesRowIdsInPTX[(iRowDest + stepPlus)*Wdest + iColDest];
			float rowFloatMinus = (float) imAnglesRowIdsInPTX[(iRowDest - stepMinus)*Wdest + iColDest];
			// Each side is weighted by the other side's distance, so the nearer point counts more.
			// With stepPlus=1 and stepMinus=3, the result is (minus*1 + plus*3)/4.
			float rowFloat = (rowFloatMinus*stepPlus + rowFloatPlus*stepMinus)
					/ (stepMinus + stepPlus);
			float colFloat;
			// Source columns more than half a width apart are treated as lying across the
			// horizontal seam. With Wsrc=1000, minus=990 and plus=10, plus becomes 1010. With
			// equal steps the average is 1000, which line 174 wraps to 0.
			if ( Math.abs(colFloatPlus - colFloatMinus) > 0.5 * Wsrc) { 
				// on a un effet de seuil, on corrige les problèmes de discontinuité
				if (colFloatMinus < colFloatPlus)
					colFloatMinus += Wsrc;
				else
					colFloatPlus += Wsrc;
			}
			colFloat = (colFloatMinus*stepPlus + colFloatPlus*stepMinus) / (stepMinus + stepPlus);
		
			col = Math.round(colFloat);
			row = Math.round(rowFloat);
			// toujours la sale astuce des discontinuités d'axe
			if (col < 0)
				col = col + Wsrc;
			if (col >= Wsrc)
				col = col - Wsrc;
			// au cas où le row se retrouve out of bounds
			if (row < 0)
				row = 0;
			// The row is clamped into [0, Hsrc-1]. The column is only shifted by one Wsrc, which
			// is enough because both inputs come from [0, Wsrc) before the seam shift.
			if (row >= Hsrc)
				row = Hsrc-1;
	
			// heuristique du nombre de points sur la discontinuité en y
			if ((stepPlus <= maskTolerance) &&
					(stepMinus <= maskTolerance))
				bIsAssimilatedToAPointOfTheCloud = true;
			// Flag 1 is set only when both found points are within maskTolerance rows. The
			// one-sided branches always return 0.
			if (bIsAssimilatedToAPointOfTheCloud)
				assimilatedToAPointOfTheCloudFlag = 1;

			return new Points.Point3i(col, row, assimilatedToAPointOfTheCloudFlag);
		}

		
		// si l'on trouve un point que d'un seul côté, on extrapole son index jusqu'à la frontière de l'image
		float rowFloat; float colFloat;
		if (bFoundPlus) {
			colFloat = (float) imAnglesColIdsInPTX[(iRowDest + stepPlus)*Wdest + iColDest];
			float rowFloatPlus = (float) imAnglesRowIdsInPTX[(iRowDest + stepPlus)*Wdest + iColDest];
			// Extrapolates linearly toward source row 0 at destination row 0. For example,
			// rowPlus=50, iRowDest=20 and stepPlus=5 give 50*20/25 = 40.
			rowFloat = (rowFloatPlus*iRowDest) / (iRowDest + stepPlus); // proportionnel à iRowDest
		}
		else { // bFoundMinus...
			float colFloatMinus = (float) imAnglesColIdsInPTX[(iRowDest - stepMinus)*Wdest + iColDest];
			colFloat = colFloatMinus;
			// The denominator is stepMinus plus the rows left down to maxHeight. At or past
			// maxHeight, the row is scaled directly from iRowDest/maxHeight onto Hsrc.
			if (iRowDest >= maxHeight) {
				// à ou au-delà de maxHeight : on se ramène à la frontière Y = Hsrc
				rowFloat = ((float)Hsrc * iRowDest) / maxHeight; 
			}
			else {
				float rowFloatMinus = (float) imAnglesRowIdsInPTX[(iRowDest - stepMinus)*Wdest + iColDest];
				// interpolation entre le point trouvé au-dessus et la frontière basse Hsrc
				float ratioPivot = ((float)(maxHeight - iRowDest) /
						(stepMinus + maxHeight - iRowDest));
				// The two ratios sum to 1, so the row runs from the found point's row to Hsrc at
				// row maxHeight.
				float ratioBas = (float) stepMinus / (stepMinus + maxHeight - iRowDest);
				rowFloat = ratioPivot * rowFloatMinus + ratioBas * (float) Hsrc; 
			}
		}
		// Unlike the two-sided case, the column is not wrapped here, and the row is only capped at Hsrc-1.
		col = Math.round(colFloat);
		row = Math.round(rowFloat);
		if (row >= Hsrc)
			row = Hsrc-1;
		return new Points.Point3i(col, row, 0);
	}

	public Points.Point3i  getExtrapolatedCoords(int iRowDest, int iColDest) {

		float iHFloat = destinationColumnToGridColumn(iColDest);
		float iVFloat = destinationRowToGridRow(iRowDest);
		// The integer parts select the cell. Fractions of the grid coordinates become the
		// interpolation weights h and v.
		int iH = (int) iHFloat;
		int iV = (int) iVFloat;

		// There is no row below the last grid row. Horizontally, the right neighbour wraps through
		// the modulo instead.
		if (iV + 1 >= mappingGridSizeV)
			// cas où c'est sur la dernière ligne et qu'il n'y a pas d'en-dessous
			return null;
		
		// ici on interpole entre les sommets de la maille

		Points.Point3i pivotHautGauche = mappingGrid[iH][iV];
		Points.Point3i pivotHautDroite = mappingGrid[(iH + 1) % mappingGridSizeH][iV];
		Points.Point3i pivotBasGauche = mappingGrid[iH][iV + 1];
		Points.Point3i pivotBasDroite = mappingGrid[(iH + 1) % mappingGridSizeH][iV + 1];
		
		if ((pivotHautGauche == null) || (pivotBasGauche == null) ||
				(pivotHautDroite == null) || (pivotBasDroite == null))
			return null;

		// coefficient de répartition (barycentre) dans la maille
		float h = iHFloat - (float) iH;
		float v = iVFloat - (float) iV;

		float Rd_haut = pivotHautDroite.y;
		float Rd_bas = pivotBasDroite.y;
		float Rg_haut = pivotHautGauche.y;		
		float Rg_bas = pivotBasGauche.y;
		float Rd_v = Rd_haut + v * (Rd_bas - Rd_haut);
		float Rg_v = Rg_haut + v * (Rg_bas - Rg_haut);

		// on corrige le cas où les colonnes id se retrouvent switchées
		// (effet de seuil sur la discontinuité d'axe)
		float Ch_gauche = pivotHautGauche.x;
		float Ch_droite = pivotHautDroite.x;
		float Cb_gauche = pivotBasGauche.x;
		float Cb_droite = pivotBasDroite.x;
		boolean bMustAdjustHaut = false;
		// The code expects the left corner's source column to be greater than the right one. Left
		// < right is handled as a crossing of the source seam.
		if (Ch_gauche < Ch_droite)
			bMustAdjustHaut = true;
		boolean bMustAdjustBas = false;
		if (Cb_gauche < Cb_droite)
			bMustAdjustBas = true;

		float deltaGauche = Math.abs(Ch_gauche - Cb_gauche);
		float deltaDroite = Math.abs(Ch_droite - Cb_droite);
		// When both rows are flipped, both left corners are shifted by Wsrc, which restores left >
		// right on each row.
		if (bMustAdjustHaut && bMustAdjustBas) {
			// dans ce cas on prend comme référence un couple de point par colonne et on les
			// réaligne pour que les deux couples reflètent vraiment les bords extérieurs
			Ch_gauche += Wsrc;
			Cb_gauche += Wsrc;
			// à ce stade la résultante de la colonne est bien la moyenne
			// des deux couples de points réalignés
		}
		else if (bMustAdjustHaut) { // ici la ligne basse est parfaite mais on a un flip dans la ligne haute
			// on sait que l'une des deux données concorde avec la ligne basse
			if (deltaDroite < deltaGauche) {
				Ch_gauche += Wsrc;
			}
			else
				Ch_droite -= Wsrc;
			
		}
		else if (bMustAdjustBas) { // ici la ligne haute est parfaite mais on a un flip dans la ligne basse
			// on sait que l'une des deux données concorde avec la ligne haute
			if (deltaDroite < deltaGauche) {
				Cb_gauche += Wsrc; 
			}
			else
				Cb_droite -= Wsrc;
			
		}
		
		// à ce stade, les colonnes seront présentées clairement croissantes...
		
		// écart trop grand entre haut et bas d'un même côté : on aligne sur la ligne la plus cohérente
		float deltaC_gauche = Ch_gauche - Cb_gauche;
		float deltaC_droite = Ch_droite - Cb_droite;
		float deltaC_haut = Ch_gauche - Ch_droite;
		float deltaC_bas = Cb_gauche - Cb_droite;
		// Beyond 20 source columns between top and bottom on one side, that side is flattened to a
		// single value. This keeps the vertical blend from averaging across a seam. Only the left
		// side is corrected if both exceed the limit.
		float deltaC_acceptable = 20; // limite le cas d'effet de seuil avec le barycentre!
		if (Math.abs(deltaC_gauche) > deltaC_acceptable)	{
			if (Math.abs(deltaC_haut) > Math.abs(deltaC_bas))
				Ch_gauche = Cb_gauche;
			else
				Cb_gauche = Ch_gauche;			
		}		
		else if (Math.abs(deltaC_droite) > deltaC_acceptable) {
			if (Math.abs(deltaC_haut) > Math.abs(deltaC_bas))
				Ch_droite = Cb_droite;
			else
				Cb_droite = Ch_droite;			
		}
						
		
		float Cb_h = Cb_gauche + h * (Cb_droite - Cb_gauche);
		float Ch_h = Ch_gauche + h * (Ch_droite - Ch_gauche);
		
		// The column is blended bottom/top by v, and the row is blended right/left by h. The
		// result is truncated, not rounded, and the column is wrapped back into [0, Wsrc).
		float C = v * Cb_h + (1.0f - v) * Ch_h;		
				
		float R = h  * Rd_v + (1.0f - h)  * Rg_v;
		int col = Math.floorMod((int) C, Wsrc);
			
		return new Points.Point3i(col, (int)R, 0);
	}
	
	public void adjustMappingGrid(int imWidthInPTX) {
		
		// cette méthode corrige les points dont la colonne source s'écarte trop
		// de la valeur la plus représentée dans leur colonne de la mapping grid,
		// en les recopiant depuis leurs voisins fiables ou depuis cette valeur

		// écart maximal accepté (en colonnes source) autour de la valeur la plus représentée
		final int ecartAcceptable = 50; 
		
		int [] valeursLesPlusRepresentees = new int [mappingGridSizeH];
		int [] nbRepresentationsMax = new int [mappingGridSizeH];
		//
		//  - boucler sur chaque Horizontal de la mapping grid 
		//  - pour chacun calculer l'histogramme des colonnes source (les points null sont ignorés)
		//  - en retenir la valeur la plus représentée
		
		for (int iH = 0 ; iH < mappingGridSizeH ; iH++) {
			// Every stored x must lie in [0, imWidthInPTX), or the histogram index is out of
			// range.
			int[] histo = new int[imWidthInPTX];
			for (int k = 0 ; k < histo.length ; k++)
				histo[k] = 0;			
			for (int iV = 0 ; iV < mappingGridSizeV ; iV++) {
					Points.Point3i originalCoords = mappingGrid[iH][iV];
	            	if (originalCoords != null)
	            		histo[originalCoords.x] ++;
	            }			
			valeursLesPlusRepresentees[iH] = -1;
			nbRepresentationsMax[iH] = 0;
			for (int k = 0 ; k < histo.length ; k++) {
				if (histo[k] == 0)
					continue;
				// The strict > keeps the lowest column on ties. A grid column with no points keeps
				// the value -1 and count 0.
				if (histo[k] > nbRepresentationsMax[iH]) {
					valeursLesPlusRepresentees[iH] = k;
					nbRepresentationsMax[iH] = histo[k];
					continue;
				}			
			}
		}
		
		// dans un premier temps on déclare les points proches des "valeurs les plus représentées" comme
		// fiables
		boolean[][] originalCoordsQualityFlag = new boolean[mappingGridSizeH][mappingGridSizeV];		
		// All quality flags are computed before any point is changed, so a correction never makes
		// a neighbour count as reliable.
		for (int iH = 0 ; iH < mappingGridSizeH ; iH++) {
			for (int iV = 0 ; iV < mappingGridSizeV ; iV++) {
				originalCoordsQualityFlag[iH][iV] = false;
			}		
		}
		for (int iH = 0 ; iH < mappingGridSizeH ; iH++) {
			for (int iV = 0 ; iV < mappingGridSizeV ; iV++) {
				Points.Point3i originalCoords = mappingGrid[iH][iV];
            	if (originalCoords != null) {
					int ecart = (originalCoords.x - valeursLesPlusRepresentees[iH]);
					if (Math.abs(ecart) <= ecartAcceptable)
						originalCoordsQualityFlag[iH][iV] = true;
            	}
			}
		}
		
		// 
		//	- puis boucler à nouveau sur la mappingGrid et dès qu'un point est hors seuil de valeurs
		//	  les plus représentées
		//			- si les voisins de gauche et de droite sont considérés de confiance
		//				=> recopie de la moyenne de leurs colonnes
		//          - sinon recopier depuis les valeurs les plus représentées
		for (int iH = 0 ; iH < mappingGridSizeH ; iH++) {
			for (int iV = 0 ; iV < mappingGridSizeV ; iV++) {
				Points.Point3i originalCoords = mappingGrid[iH][iV];
				if (originalCoords != null) {
					int ecart = (originalCoords.x - valeursLesPlusRepresentees[iH]);
					if (Math.abs(ecart) > ecartAcceptable) {
						
						// Neighbours wrap horizontally, so the first and last grid columns are
						// neighbours of each other.
						if (originalCoordsQualityFlag [(iH - 1 + mappingGridSizeH) % mappingGridSizeH]  [iV] ==  true   &&
							originalCoordsQualityFlag [(iH + 1) % mappingGridSizeH]  [iV] ==  true )	{
							Points.Point3i originalCoordsLetf =
									mappingGrid [(iH - 1 + mappingGridSizeH) % mappingGridSizeH]  [iV];
							Points.Point3i originalCoordsRight =
									mappingGrid [(iH + 1) % mappingGridSizeH]  [iV];
							int colIndexLeft = originalCoordsLetf.x;
							int colIndexRight = originalCoordsRight.x;
							// The same ordering rule as above: left < right means the pair spans
							// the seam. With a width of 1000, left=5 and right=995 give
							// (1005+995)/2 = 1000, which wraps to 0.
							if (colIndexLeft < colIndexRight)
								colIndexLeft += imWidthInPTX;
							
							// Only x is replaced. The row and the flag of the point are left
							// unchanged, and the Point3i held in the grid is modified in place.
							originalCoords.x = (int) (0.5 * (colIndexLeft + colIndexRight)) % imWidthInPTX;							
							
						}
						else			              
							originalCoords.x = valeursLesPlusRepresentees[iH];
					}
				}
			}
		}				
	}

}
