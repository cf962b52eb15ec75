package orys.object;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import java.util.ArrayList;
import java.util.List;

import orys.orga.RvComplianceRequestDUS;
import rv3D.Reflect;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

/**
 * Un item de type Trou.
 *
 */
public class RvHoleItem extends RvElementGCItem
{
	/** Type du trou (1 : tremie, 2 : fourreau). */
	private int m_holeType = 1;
	
	/** Locator name. */
	private String m_srcLocatorNameFront = null;
	private String m_srcLocatorNameBack = null;

	private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
	private ArrayList<String> m_bestVisibleLocatorNamesBack = null;


	/** Clash information. */
	private int m_nbClashPointsInside = 0;
	
	protected int m_nbPoints3DInShape = 0;

	/** Calculated vertices. */
	private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
	private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<Points.Point3f>();

	private RvCartesianSystem m_calculatedCartesianFront = null;
	private RvCartesianSystem m_calculatedCartesianBack = null;

	private RvCartesianSystem m_theoricCartesianFront = null;
	private RvCartesianSystem m_theoricCartesianBack = null;

	/**
	 * Une methode pour voir si la visibilite chargee a change
	 * si il n'y a pas de visibilite chargee alors le changement de visibilite est considere nul
	 */
	@Override
	public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr)
	{
		
		//si on a ne trouve pas la visibilite alors on l'a pas modifie
		if(visibilityResultMgr == null)
			return false;
			
		//------------------------------------
		// Init : read the result  
		//------------------------------------

		ArrayList<String> bestVisibleLocatorNames_Front = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
		ArrayList<String> bestVisibleLocatorNames_Back = (ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS BACK");

		//si on a ne trouve pas la visibilite alors on l'a pas modifie	
		if(bestVisibleLocatorNames_Front == null && bestVisibleLocatorNames_Back == null)	
			return false;
				
		// Compares as sets of the same size. A reordered list is not a change, but duplicates can
		// hide one: [a,a] against stored [a,b] counts as unchanged.
		if(bestVisibleLocatorNames_Front != null)
		{
			//si l'ancienne visibilite n'existe pas ou que la taille a changee
			if(m_bestVisibleLocatorNamesFront == null || m_bestVisibleLocatorNamesFront.size() != bestVisibleLocatorNames_Front.size())
			{
				return true;
			}
			else
			{
				for(String locname : bestVisibleLocatorNames_Front)
				{
					if(!m_bestVisibleLocatorNamesFront.contains(locname))
					{
						return true;
					}
				}
			}
		}

		if(bestVisibleLocatorNames_Back != null)
		{
			//si l'ancienne visibilite n'existe pas ou que la taille a changee
			if(m_bestVisibleLocatorNamesBack == null || m_bestVisibleLocatorNamesBack.size() != bestVisibleLocatorNames_Back.size())
			{
				return true;
			}
			else
			{
				for(String locname : bestVisibleLocatorNames_Back)
				{
					if(!m_bestVisibleLocatorNamesBack.contains(locname))
					{
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * Une methode pour metre a jours les visibilites de l'item en fonction de updateVisibility
	 */
	@Override
	public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility)
	{
		// The parent update runs even when updateVisibility is false. Only the hole-specific face
		// lists are skipped.
		super.updateVisibilities(visibilityManager, updateVisibility);

		//------------------------------------
		// Init : read the result  
		//------------------------------------

		if(!updateVisibility)
			return;

		// Both stored lists are replaced, possibly by null. The source locator names are only
		// overwritten when a non-empty list arrives, so an old source name survives an empty
		// result.
		m_bestVisibleLocatorNamesFront = (ArrayList<String>)visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS FRONT");
		m_bestVisibleLocatorNamesBack = (ArrayList<String>)visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS BACK");

		if(m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
			m_srcLocatorNameFront = m_bestVisibleLocatorNamesFront.get(0);

		if(m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
			m_srcLocatorNameBack = m_bestVisibleLocatorNamesBack.get(0);

	}
	
	/**
	 * Recupere les locators visibles pour Gc Item (if exists)
	 * @param nbMaxLocatorsAllowed le nombre de locateurs autorise 
	 * @param updateVisibilityFlag la ou les faces dont il faut rechercher la visibilite ("YES", "YES_FRONT" ou "YES_BACK")
	 * @param messageMgr le gestionnaire de messages
	 * @return le gestionnaire contenant les locateurs visibles
	 */
	@Override
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr) 
	{
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		
		//------------------------------------
		// Init  
		//------------------------------------

		//recupere la station
		RvSiteStructure structure = this.getRelatedSiteStructure();

		//construit la liste des locaux concernes par la stationX
		ArrayList<String> listeDesLocaux = new ArrayList<String>();

		String local1Str = (String)this.getMetadata("local1");
		String local2Str = (String)this.getMetadata("local2");

		// Both rooms are used when they differ. The comparison is made before trimming, so names
		// differing only in surrounding spaces are both added.
		if (local1Str != null)
			listeDesLocaux.add(local1Str.trim());
		if (local2Str != null && !local2Str.equals(local1Str))
			listeDesLocaux.add(local2Str.trim());

		//------------------------------------
		// Calculation 
		//------------------------------------

		List<String> bestVisibleLocatorNames_Front = new ArrayList<String>();
		List<String> bestVisibleLocatorNames_Back = new ArrayList<String>();
		List<String> bestVisibleLocatorNames = null;

		// Any flag other than the three listed leaves bestVisibleLocatorNames null. Then BEST
		// VISIBLE LOCATORS is set to null and no SRC LOCATOR is written; neither face key is set
		// either.
		switch (updateVisibilityFlag)
		{
		case "YES_FRONT":
			{
				// The front face centre lies half of m_theoricLengthN along +Z from the
				// theoretical origin, and its normal points along +Z. The back face uses -Z for
				// both.
				Points.Point3f theoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,1.0F));

				//recupere la nouvelle visibilite
				bestVisibleLocatorNames_Front = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCFront,
						theoricNFront,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				// Only the front face is recomputed here. The stored back list is passed through
				// unchanged, possibly null, so the result always carries both faces.
				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);
				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", m_bestVisibleLocatorNamesBack);

				// Merges front then back names without duplicates while keeping first-seen order.
				// The first name then becomes SRC LOCATOR, so the front face has priority when
				// both faces are present.
				bestVisibleLocatorNames = new ArrayList<String>();

				if(bestVisibleLocatorNames_Front != null)
				{
					for(String locname : bestVisibleLocatorNames_Front)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

				if(m_bestVisibleLocatorNamesBack != null)
				{
					for(String locname : m_bestVisibleLocatorNamesBack)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}
			}
		break;

		case "YES_BACK":
			{
				Points.Point3f theoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,-m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,-1.0F));

				//recupere la nouvelle visibilite arriere
				bestVisibleLocatorNames_Back = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCBack,
						theoricNBack,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);
				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", m_bestVisibleLocatorNamesFront);

				bestVisibleLocatorNames = new ArrayList<String>();

				if(m_bestVisibleLocatorNamesFront != null)
				{
					for(String locname : m_bestVisibleLocatorNamesFront)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

				if(bestVisibleLocatorNames_Back != null)
				{
					for(String locname : bestVisibleLocatorNames_Back)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}
			}
		break;

		case "YES":
			{
				Points.Point3f theoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,1.0F));

				//recupere la nouvelle visibilite avant
				bestVisibleLocatorNames_Front = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCFront,
						theoricNFront,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS FRONT", bestVisibleLocatorNames_Front);

				Points.Point3f theoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,-m_theoricLengthN/2.0));
				Vectors.Vector3f theoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,-1.0F));

				//recupere la nouvelle visibilite arriere
				bestVisibleLocatorNames_Back = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
						theoricCBack,
						theoricNBack,
						listeDesLocaux,
						nbMaxLocatorsAllowed,
						structure,
						messageMgr);

				resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS BACK", bestVisibleLocatorNames_Back);

				bestVisibleLocatorNames = new ArrayList<String>();

				if(bestVisibleLocatorNames_Front != null)
				{
					for(String locname : bestVisibleLocatorNames_Front)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

				if(bestVisibleLocatorNames_Back != null)
				{
					for(String locname : bestVisibleLocatorNames_Back)
					{
						if(!bestVisibleLocatorNames.contains(locname))
							bestVisibleLocatorNames.add(locname);
					}
				}

			}
		break;
		}

		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS", bestVisibleLocatorNames);
		if(bestVisibleLocatorNames != null && bestVisibleLocatorNames.size() > 0)
			resultMgr.setConfigurationItem("SRC LOCATOR", bestVisibleLocatorNames.get(0));

		return resultMgr;
	}
	
	/**
	 * Calcule les locateurs visibles (if exists) des faces avant et arriere
	 * @param nbMaxLocatorsAllowed le nombre de locateurs autorise
	 * @param messageMgr le gestionnaire de messages
	 * @return la liste sans doublon des locateurs visibles
	 */
	@Override
	public ArrayList<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr)
	{
		//------------------------------------
		// Initial Station Visibility  
		//------------------------------------

		//recupere la station
		RvSiteStructure structure = this.getRelatedSiteStructure();

		//construit la liste des locaux concernes par la stationX
		ArrayList<String> listeDesLocaux = new ArrayList<String>();

		String local1Str = (String)this.getMetadata("local1");
		String local2Str = (String)this.getMetadata("local2");

		if (local1Str != null)
			listeDesLocaux.add(local1Str.trim());
		if (local2Str != null && !local2Str.equals(local1Str))
			listeDesLocaux.add(local2Str.trim());
		
		//------------------------------------
		// Calculation 
		//------------------------------------

		Points.Point3f theoricCFront = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,m_theoricLengthN/2.0));
		Vectors.Vector3f theoricNFront = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,1.0F));

		//recupere la nouvelle visibilite avant
		m_bestVisibleLocatorNamesFront = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
				theoricCFront,
				theoricNFront,
				listeDesLocaux,
				nbMaxLocatorsAllowed,
				structure,
				messageMgr);

		Points.Point3f theoricCBack = new Points.Point3f(m_theoricCartesian.localToGlobal(0.0,0.0,-m_theoricLengthN/2.0));
		Vectors.Vector3f theoricNBack = new Vectors.Vector3f(m_theoricCartesian.localToGlobal_Vector(0.0F,0.0F,-1.0F));

		//recupere la nouvelle visibilite arriere
		m_bestVisibleLocatorNamesBack = orys.orga.RvAlgoDAC.getBestVisibleLocators(this.getName(), 
				theoricCBack,
				theoricNBack,
				listeDesLocaux,
				nbMaxLocatorsAllowed,
				structure,
				messageMgr);
		
		// Front names come first and duplicates are dropped, so a locator seen by both faces
		// appears once.
		ArrayList<String> bestVisibleLocatorNames = new ArrayList<String>();

		if(m_bestVisibleLocatorNamesFront != null)
		{
			for(String locname : m_bestVisibleLocatorNamesFront)
			{
				if(!bestVisibleLocatorNames.contains(locname))
					bestVisibleLocatorNames.add(locname);
			}
		}
		
		if(m_bestVisibleLocatorNamesBack != null)
		{
			for(String locname : m_bestVisibleLocatorNamesBack)
			{
				if(!bestVisibleLocatorNames.contains(locname))
					bestVisibleLocatorNames.add(locname);
			}

			return bestVisibleLocatorNames;
		}
		
		return bestVisibleLocatorNames;
	}


	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument)
	{
		// The argument is a method name, optionally with a string argument, resolved on this item.
		// The @Reflect methods below are the ones meant to be reached this way.
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}

	@Override
	public String getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object attrib = this.getAttribute(methodNameWithPossibleStringArgument);

		// A null result becomes an empty string, never null.
		if (attrib == null)
			return "";
		return attrib.toString();
	}

	@Reflect @Override
	public String detailedFamily()
	{
		String sSubType = "";

		// Any hole type other than 2 reports TREMIE. type() and getTranslatedName() instead fall
		// back to "Trou" for unknown types.
		switch (this.m_holeType)
		{
			case 1: // tremie
				sSubType = "TREMIE";
				break;
			case 2: // fourreau
				sSubType = "FOURREAU";
				break;
			default:
				sSubType = "TREMIE";
				break;
		}

		return sSubType;
	}

	@Reflect
	public String local1GEN()
	{
		return this.getStringMetadata("local1GEN");
	}

	@Reflect
	public String local2GEN()
	{
		return this.getStringMetadata("local2GEN");
	}
	@Reflect
	public String plan()
	{
		return this.getStringMetadata("plan");
	}
	
	@Reflect
	public String demandeur()
	{
		return this.getStringMetadata("demandeur");
	}
	
	@Reflect
	public String orientation()
	{
		return this.getStringMetadata("orientation");
	}
	
	@Reflect
	public String infoLongueur()
	{
		return this.getStringMetadata("infoLongueur");
	}
	
	@Override
	@Reflect
	public String type() {
		
		String sSubType = "";

		switch (this.m_holeType)
		{
			case 1: // tremie
				sSubType = "Tremie";
				break;
			case 2: // fourreau
				sSubType = "Fourreau";
				break;
			default:
				sSubType = "Trou";
				break;
		}
		
		return sSubType;
	}
	
	@Override
	@Reflect
	public String getTranslatedName() {
		
		String sSubType = "";
		
		switch (this.m_holeType)
		{
			case 1: // tremie
				sSubType = RvTranslation.getString("ItemNames.ttc.Tremie");
				break;
			case 2: // fourreau
				sSubType = RvTranslation.getString("ItemNames.ttc.Fourreau");
				break;
			default:
				// The fallback is not translated, unlike the two known types.
				sSubType = "Trou";
				break;
		}
		
		return sSubType;
	}
	
	@Override
	public RvConfigurationManager getPositionComplianceManager()
	{
		// The return value is discarded.
		this.getRelatedSiteStructure();
		
		//------------------------------------
		// Gestion des info project  
		//------------------------------------

		IRvProject myProject = this.getRelatedProject();

		//------------------------------------
		// Init configuration Mgr  
		//------------------------------------

		RvConfigurationManager mgr = new RvConfigurationManager();

		//------------------------------------
		// Collect on RT 
		//------------------------------------

		//collecte des infos
		RvCartesianSystem theoCarts[] = new RvCartesianSystem[2];
		theoCarts[0] = this.m_theoricCartesianFront;
		theoCarts[1] = this.m_theoricCartesianBack;
		
		RvCartesianSystem calculatedCarts[] = new RvCartesianSystem[2];
		calculatedCarts[0] = this.m_calculatedCartesianFront;
		calculatedCarts[1] = this.m_calculatedCartesianBack;
		
		//face avant, face arriere
		int sides[] = new int[2];
		sides[0] = 1;
		sides[1] = 2;
		
		Object calculatedVertexLsts[] = new Object[2];
		calculatedVertexLsts[0] = this.m_calculatedVerticesFront;
		calculatedVertexLsts[1] = this.m_calculatedVerticesBack;
		
		//compliance
		 for(int i=0 ; i<2 ; i++)
		 {
			int iSide = sides[i];
			RvCartesianSystem theoCart =  theoCarts[i];
			RvCartesianSystem calculatedCart =  calculatedCarts[i];
			List<Points.Point3f> calculatedVertices = (List<Points.Point3f>)calculatedVertexLsts[i];
			
			//check
			if(theoCart == null)
				 continue;
			
			//views
			Vectors.Vector3d theoricN = new Vectors.Vector3d(theoCart.axisZ()); 
			Vectors.Vector3d theoricU = new Vectors.Vector3d(theoCart.axisX());
			Points.Point3d theoricCenter = new Points.Point3d(theoCart.origin());
			
			//conversion d'unite.
			Points.Point3d realCoordsTheo = myProject.getCopyDataToNatif(theoricCenter, true);
			
			//keys theo
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X", iSide ,-1 ,true ,false ,false, false, false), realCoordsTheo.x);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y", iSide ,-1 ,true ,false ,false, false, false), realCoordsTheo.y);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z", iSide ,-1 ,true ,false ,false, false, false), realCoordsTheo.z);

			//------------------------------------
			// Collect on calculated 
			//------------------------------------

			if(calculatedCart != null)
			{

				//--------
				// compute deltas
				//--------

				//views
				Vectors.Vector3d calculatedN = new Vectors.Vector3d(calculatedCart.axisZ());
				Vectors.Vector3d calculatedU = new Vectors.Vector3d(calculatedCart.axisX());
				Points.Point3d calculatedCenter = new Points.Point3d(calculatedCart.origin());

				//angle
				double thetaN = Math.acos(RvUtilGeom.produitScalaire(calculatedN, theoricN));
				double thetaU = Math.acos(RvUtilGeom.produitScalaire(calculatedU, theoricU));
				
				//fourreau
				if(m_holeType == 2)
				   thetaU = 0;
					
				//delta
				Vectors.Vector3d offset = new Vectors.Vector3d(calculatedCenter.x-theoricCenter.x, calculatedCenter.y-theoricCenter.y, calculatedCenter.z-theoricCenter.z);
				// The offset is expressed in the theoretical face frame: U and V lie in the face
				// plane and N is along its normal. For example, a centre moved 3 along axis X and
				// 4 along axis Y gives deltaU 3, deltaV 4 and DELTA_UV 5.
				double deltaU = theoCart.getLocalX_Vector(offset.x, offset.y, offset.z);
				double deltaV = theoCart.getLocalY_Vector(offset.x, offset.y, offset.z);
				double deltaN = theoCart.getLocalZ_Vector(offset.x, offset.y, offset.z);

				//--------
				// output
				//--------
				
				//conversion d'unite.
				Points.Point3d realCoordsMes = myProject.getCopyDataToNatif(calculatedCenter, true);
				
				//keys mes 
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X", iSide ,-1 ,false , false ,false, false, false), realCoordsMes.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y", iSide ,-1 ,false ,false ,false, false, false), realCoordsMes.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z", iSide ,-1 ,false ,false ,false, false, false), realCoordsMes.z);
				
				//keys delta 3D
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_X", iSide ,-1 ,false , false, false, false, false), realCoordsMes.x-realCoordsTheo.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Y", iSide ,-1 ,false , false ,false, false, false), realCoordsMes.y-realCoordsTheo.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Z", iSide ,-1 ,false , false ,false, false, false), realCoordsMes.z-realCoordsTheo.z);
				
				//keys delta local
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_U", iSide, -1 ,false ,false , false, false, false), deltaU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_V", iSide, -1 ,false , false, false, false, false), deltaV);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_UV", iSide, -1 ,false , false, false, false, false), Math.sqrt(deltaU*deltaU+deltaV*deltaV));
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_N", iSide, -1 ,false , false, false, false, false), deltaN); 
				
				//keys Angle
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_N", iSide, -1 , false, false, false, false, false), thetaN); 
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_UV", iSide, -1 , false, false, false, false, false), thetaU); 
				
				//keys lengths
				//theo
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U", iSide, -1 , true, false, false, false, false), Double.valueOf(m_theoricLengthU));
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V", iSide, -1 , true, false, false, false, false), Double.valueOf(m_theoricLengthV));
				//calculated
				double calculatedLengthU = RvUtilGeom.distance(calculatedVertices.get(0), calculatedVertices.get(1));
				double calculatedLengthV = RvUtilGeom.distance(calculatedVertices.get(1), calculatedVertices.get(2));
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U", iSide, -1 , false, false, false, false, false), calculatedLengthU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V", iSide, -1 , false, false, false, false, false), calculatedLengthV);
				//calculated delta
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U", iSide, -1 , false, false, false, false, false), calculatedLengthU-m_theoricLengthU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V", iSide, -1 , false, false, false, false, false), calculatedLengthV-m_theoricLengthV);
				
			}
		 }

		return mgr;
	}
	
//####################################################################
// Clash algorithms 
//####################################################################
	
	/**
	 * @return the NbPoints3DHR
	 */
	@Override
	public int nbPoints3DHR()
	{
		// Reports the number of clash points found inside, not m_nbPoints3DInShape.
		return this.m_nbClashPointsInside;
	}
	/**
	 * @return the nbTriangles3DHR
	 */
	@Override
	public int nbTriangles3DHR()
	{
		// Holes carry no triangles, so both triangle counts are always zero.
		return 0;
	}

	@Override
	public int nbPoints3DInShape() {
		
		return m_nbPoints3DInShape;
		}

	@Override
	public int nbTriangles3DInShape() {
		
		return 0;
	}
}
