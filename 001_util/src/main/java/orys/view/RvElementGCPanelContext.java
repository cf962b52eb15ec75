package orys.view;

import orys.object.RvElementGCItem;
import orys.view.platines.RvElementGCGenericPanel;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

import view.gen.RvCanvas3D;

/**
 * Snapshot of the canvas panel's display settings. The field defaults stay in place when the
 * canvas panel is not an RvElementGCGenericPanel.
 */
public class RvElementGCPanelContext
{
	public int displayMode = 1;
	public int displayModeUp = 2;
	public int displaySide = -1;
	public RvCanvas3D canvas;
	public RvElementGCGenericPanel controlPanelGeneric;
	public RvElementGCPanelContext(RvCanvas3D srcCanvas)
	{
		super();
		canvas = srcCanvas;
		// instanceof is also false for a null panel, so controlPanelGeneric stays null and the
		// defaults remain.
		if (canvas.panel() instanceof RvElementGCGenericPanel)
		{
			controlPanelGeneric = (RvElementGCGenericPanel) canvas.panel();
			displayMode = controlPanelGeneric.displayMode();
			displayModeUp = controlPanelGeneric.getDisplayModeUp();
			displaySide = controlPanelGeneric.displaySide();
		}
	}
	
	public boolean isElementGCPanel()
	{
		if (controlPanelGeneric != null)
			return true;
		return false;
	}
	
	public RvCartesianSystem getViewCartesianSystem(RvElementGCItem forThisItem)
	{
		// Without a generic panel, or when it has no view kind, there is no view to build and null
		// is returned.
		String viewKind = (controlPanelGeneric != null) ? controlPanelGeneric.getViewKind() : null;
		if (viewKind == null)
			return null; // pas d'attente du type de vue de l'objet

		boolean bPreferAsBuiltWhenRelevant = (controlPanelGeneric != null) ? controlPanelGeneric.preferAsBuiltWhenRelevant() : false;

		if (controlPanelGeneric != null)
			return getViewCartesianSystem(forThisItem, viewKind, bPreferAsBuiltWhenRelevant);
		return getViewCartesianSystem(forThisItem, viewKind, bPreferAsBuiltWhenRelevant);
	}

	
	
	/**
	 * Builds a view frame from the item's theoretical axes: U is the horizontal screen axis and V
	 * is the vertical one. Returns null for a null item.
	 */
	private static RvCartesianSystem getTheoricCartesianOrtho(RvElementGCItem item, int displayModeUp)
	{
		if (item == null)
			return null;
		Vector3f axisYf = RvUtilGeom.axisYf();
		Point3d theoricCenter = item.getTheoricCenter();
		Vector3d theoricAxisX = item.getTheoricAxisX();
		Vector3d theoricAxisY = item.getTheoricAxisY();
		Vector3d theoricAxisZ = item.getTheoricAxisZ();
		boolean bItemIsHorizontal = false;
		// Exact float comparison: only a Z axis lying exactly along ±Y counts as horizontal.
		if (Math.abs(theoricAxisZ.y) == 1.0)
			bItemIsHorizontal = true;
		RvCartesianSystem theoricCartesianOrtho = new RvCartesianSystem();
		theoricCartesianOrtho.setOrigin(theoricCenter);
		Vector3f axisU = null;
		Vector3f axisV = null;
		switch (displayModeUp)
		{
		case 1:
			if (bItemIsHorizontal)
			{
				axisU = new Vector3f(theoricAxisX);
				// The check is true only when U is exactly +X. U is then flipped, so every such
				// view looks along the same direction.
				if (Math.abs(axisU.x) == 1F && axisU.x == 1F)
				{
					axisU.set(-axisU.x, -axisU.y, -axisU.z); // uniformisation
																				// du
																				// sens
																				// de
																				// la
																				// vue
				}
				axisV = axisYf;
			}
			else
			{
				axisU = new Vector3f(theoricAxisZ);
				// Records whether U was flipped, so V can be mirrored to match.
				int sign = 1;
				if (Math.abs(axisU.x) == 1F && axisU.x == 1F)
				{
					axisU.set(-axisU.x, -axisU.y, -axisU.z); // uniformisation
																				// du
																				// sens
																				// de
																				// la
																				// vue
					sign = -1;
				}
				// In mode 1, V is -X, or +X after a flip. Example: X=(0,1,0) with no flip gives
				// V=(0,-1,0).
				axisV = new Vector3f((float) (-sign * theoricAxisX.x), (float) (-sign * theoricAxisX.y), (float) (-sign * theoricAxisX.z));
			}
			break;
		case 2:
		default:
			if (bItemIsHorizontal)
			{
				axisU = new Vector3f(theoricAxisY);
				if (Math.abs(axisU.x) == 1F && axisU.x == 1F)
				{
					axisU.set(-axisU.x, -axisU.y, -axisU.z); // uniformisation
																				// du
																				// sens
																				// de
																				// la
																				// vue
				}
				axisV = axisYf;
			}
			else
			{
				axisU = new Vector3f(theoricAxisZ);
				int sign = 1;
				if (Math.abs(axisU.x) == 1F && axisU.x == 1F)
				{
					axisU.set(-axisU.x, -axisU.y, -axisU.z); // uniformisation
																				// du
																				// sens
																				// de
																				// la
																				// vue
					sign = -1;
				}
				// In mode 2, V follows +Y, or -Y after a flip.
				axisV = new Vector3f((float) (sign * theoricAxisY.x), (float) (sign * theoricAxisY.y), (float) (sign * theoricAxisY.z));
			}
			break;
		}
		theoricCartesianOrtho.setAxis(axisU, axisV, false, false);
		return theoricCartesianOrtho;
	}
	
	/**
	 * Same construction as getTheoricCartesianOrtho, but based on the item's bounding frame.
	 * Returns null if the item or its frame is null.
	 */
	private static RvCartesianSystem getTheoricBoundingCartesianOrtho(RvElementGCItem item, int displayModeUp)
	{
		if (item == null)
			return null;
		Vector3f axisYf = RvUtilGeom.axisYf();
		RvCartesianSystem theoBoundingCartesian = item.theoricBoundingCartesian();
		if (theoBoundingCartesian == null)
			return null; 
		Point3d boundingCenter = theoBoundingCartesian.getOrigin();
		Vector3d boundingAxisX = theoBoundingCartesian.axisX_double();
		Vector3d boundingAxisY = theoBoundingCartesian.axisY_double();
		Vector3d boundingAxisZ = theoBoundingCartesian.axisZ_double();
		boolean bItemIsHorizontal = false;
		// Uses a tolerance rather than exact equality, so axes within 0.001 of unit still count as
		// aligned.
		double almostOne = 0.999;
		if (Math.abs(boundingAxisZ.y) > almostOne)
			bItemIsHorizontal = true;
		RvCartesianSystem boundingCartesianOrtho = new RvCartesianSystem();
		boundingCartesianOrtho.setOrigin(boundingCenter);
		Vector3f axisU = null;
		Vector3f axisV = null;
		switch (displayModeUp)
		{
		case 1:
			if (bItemIsHorizontal)
			{
				axisU = new Vector3f(boundingAxisX);
				if (Math.abs(axisU.x) > almostOne && axisU.x > almostOne)
				{
					axisU.negate();
				}
				axisV = axisYf;
			}
			else
			{
				axisU = new Vector3f(boundingAxisZ);
				int sign = 1;
				if (Math.abs(axisU.x) > almostOne && axisU.x > almostOne)
				{
					axisU.negate();
					sign = -1;
				}
				axisV = new Vector3f((float) (-sign * boundingAxisX.x), (float) (-sign * boundingAxisX.y), (float) (-sign * boundingAxisX.z));
			}
			break;
		case 2:
		default:
			if (bItemIsHorizontal)
			{
				axisU = new Vector3f(boundingAxisY);
				if (Math.abs(axisU.x) > almostOne && axisU.x > almostOne)
				{
					axisU.negate();
				}
				axisV = axisYf;
			}
			else
			{
				axisU = new Vector3f(boundingAxisZ);
				int sign = 1;
				if (Math.abs(axisU.x) > almostOne && axisU.x > almostOne)
				{
					axisU.negate();
					sign = -1;
				}
				axisV = new Vector3f((float) (sign * boundingAxisY.x), (float) (sign * boundingAxisY.y), (float) (sign * boundingAxisY.z));
			}
			break;
		}
		boundingCartesianOrtho.setAxis(axisU, axisV, true, true);
		return boundingCartesianOrtho;
	}
	
	
	/**
	 * Switching on a null view kind throws NullPointerException. Unknown kinds return null.
	 */
	public static RvCartesianSystem getViewCartesianSystem(RvElementGCItem item, String forWhichKindOfView,
	      boolean bPreferAsBuiltWhenRelevant)
	{
		if (item == null)
			return null;
		
		RvCartesianSystem cartesian = null;
		switch (forWhichKindOfView)
		{
		case "FRONT":
		case "BACK":
			// FRONT maps to side 1 and BACK to side 2, matching theoricBoundingCartesian(int).
			int displaySide = forWhichKindOfView.equals("FRONT") ? 1 : 2;
			RvCartesianSystem theoBoundingCartesian = item.theoricBoundingCartesian(displaySide);
			if (theoBoundingCartesian == null)
				return null;
			
			cartesian = new RvCartesianSystem();
			
			if (displaySide == 1)
			{
				cartesian.set(theoBoundingCartesian);
			}
			else
			{
				// On ajoute une vue par l'autre cote, pour cela, on retournene la cartesian_arriere, donc on retoune selon l'axe Y
				cartesian.setOrigin(theoBoundingCartesian.origin());
				Vector3f u = theoBoundingCartesian.axisX();
				Vector3f axisX = new Vector3f(u);
				// Negating X while keeping Y mirrors the frame, so the back face is seen from
				// behind.
				axisX.negate();
				cartesian.setAxis(axisX, item.theoricBoundingCartesian(displaySide).axisY(), false, false);
			}
			
			double scalThreshold = 0.99;
			// Z is not near vertical. The frame is turned in its own plane so that V ends up
			// pointing upward.
			if (Math.abs(cartesian.axisZ().y) < scalThreshold)
			{
				// en fonction de l'axe y(de la cart boundingCartesian_avant)
				// certaines vue ne sont pas toutes alignee avec
				// ex: la garde est en avant, il faut faire une rotation de 180 pour avoir la vue
				// de la rotation, on permet de garder ou de ne pas garder la cartesian
				
				//---------,
				//| xxx    , | par exemple :  xxx = axisX de la rotation, et yyy = axisY de la rotation
				//| yy    ,  |
				//| y    ,   |
				//|y ____ ,  | par exemple :  - xxx = axisY de l'orientation
				// --------   et             - yyy = axisX de l'orientation
				// on specifie la rotation vu depuis ce sens
				// on admet donc que les axes de la cartesian d'origine sont boudingCartesian de garde
				Vector3d u = new Vector3d(cartesian.axisX());
				Vector3d v = new Vector3d(cartesian.axisY());
				
        int rotType = 0;
        int signeRot = 0;
        // U is nearly vertical, so a quarter turn is needed. signeRot records whether U points up
        // or down.
        if (Math.abs(u.y) > scalThreshold)
        {
          rotType = 1;
          signeRot = (u.y > 0) ? 1 : -1;
        }
        else if (Math.abs(v.y) > scalThreshold && v.y < 0)
        {
          // V points down, so a half turn fixes it. In every other case (rotType 0), the frame is
          // kept as is.
          rotType = 2;
        }
        
        //On ne garde pas l'orientation de la cartesian_arriere mais on renvoie seulement
        // les nouveaux axes de la cartessian qui ont la bonne
        // orientation
        switch (rotType)
        {
          case 1: //axis rot
          {
            Vector3d urot;
            Vector3d vrot;
            if (signeRot == 1)
            { ///le sens trigo est defini comme la facon normale de pivoter un plan
              // Example: u=(0,1,0), v=(1,0,0) gives urot=(-1,0,0), vrot=(0,1,0), so V now points
              // up.
              urot = new Vector3d(-v.x, -v.y, -v.z);
              vrot = new Vector3d(u);
            }
            else
            { // moins facilement
              // Example: u=(0,-1,0), v=(1,0,0) gives urot=(1,0,0), vrot=(0,1,0).
              urot = new Vector3d(v);
              vrot = new Vector3d(-u.x, -u.y, -u.z);
            }
            cartesian.setAxis(urot, vrot, false, false);
            break;
          }
          case 2:
          {
            // on admet que la cartessian est dans le bon sens si v est apres u (comme dans la defenition du trigo)
            // faut aussi voir que la boundingCartesian est bien cale aligne
            u.negate();
            v.negate();
            cartesian.setAxis(u, v, false, false);
            break;
          }
        }
			}
			else
			{
				Vector3d u = new Vector3d(cartesian.axisX());
				Vector3d v = new Vector3d(cartesian.axisY());
				// Z is near vertical. A half turn makes V point toward +Z.
				if (v.z < 0)
         {
           // on admet que la cartessian est dans le bon sens si v est apres u (comme dans la defenition du trigo)
           u.negate();
           v.negate();
           cartesian.setAxis(u, v, false, false);
         }
			}
			break;
		case "SLICEPANE_UP_IS_U":
		case "SLICEPANE_UP_IS_V":
			int displayModeUp = forWhichKindOfView.equals("SLICEPANE_UP_IS_U") ? 1 : 2;
			cartesian = null;
			// Tries the bounding frame first and falls back to the theoretical frame when the
			// bounding frame is null.
			if (bPreferAsBuiltWhenRelevant)
				cartesian = getTheoricBoundingCartesianOrtho(item, displayModeUp);
			if (cartesian == null)
				cartesian = getTheoricCartesianOrtho(item, displayModeUp);
			break;
		}
		return cartesian;
	}
}
