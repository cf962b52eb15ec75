package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItemEvent;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvDUS;

import pov.RvLocator;
import pov.RvPov;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvEditMode;
import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

public class RvHoleItem extends RvElementGCItem {
    
    //! Hole type: 1 = tremie, 2 = fourreau
    private int m_holeType = 1;
    
    //! Name of the Pov source locator for acquisition on the front side
    private String m_srcLocatorNameFront = null;
    
    //! Name of the Pov source locator for acquisition on the back side
    private String m_srcLocatorNameBack = null;
    
    //! Theoric cylinder
    private RvGenericCylinderItem m_theoricCylinder = null;
    
    //! Theoric box 
    private RvGenericBoxItem m_theoricBox = null;
    
    @Override
    public void onSelected() {
        if(m_theoricCylinder!=null)
            m_theoricCylinder.onSelected();
        if(m_theoricBox!=null)
            m_theoricBox.onSelected();
        super.onSelected();
    }

    @Override
    public void onUnselected() {
        if(m_theoricCylinder!=null)
            m_theoricCylinder.onUnselected();
        if(m_theoricBox!=null)
            m_theoricBox.onUnselected();
        super.onUnselected();
    }
    
    /**
     * Builds detection parameters for one face of the hole. side == 1 means the front, and any
     * other value means the back. Returns null when there is no theoric cartesian, no locator name
     * for that side, or no matching Pov node in the site structure.
     */
    public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager, int side) {
        if(m_theoricCartesian==null)
            return null;
        //-- Determine the source locator name to use depending on the demanded side
        String srcLocatorName = null;
        if(side==1) {
            srcLocatorName = m_srcLocatorNameFront;
        }else {
            srcLocatorName = m_srcLocatorNameBack;
        }
        if(srcLocatorName==null)
            return null;
        
        //-- Retrieve the related Pov source locator
        RvSiteStructure siteStructure = getRelatedSiteStructure();
        // Assumes getRelatedSiteStructure() returns non-null; only the looked-up node is checked
        // for null.
        RvSiteStructurePov sspov = siteStructure.getPovNodeByName(srcLocatorName);
        if(sspov==null)
            return null;
        
        RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
        
        //-- Set the detection algo helper
        RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
        helper.trustTheoricOrientation = true;
        
        // Results and textures go into a directory named after this item's id, under the DE
        // directory.
        Path outputDir = Paths.get( m_project.getDE().DEDirectory() , Long.toString(this.id()) );
        
        helper.algoResultPath = outputDir;
        // The side suffix keeps front and back textures apart, for example
        // "BoundingTextureImage_1" and "BoundingTextureImage_2".
        String sideSuffix = "_" + String.valueOf(side);
        helper.boundingTextureFnNoExtension = "BoundingTextureImage" + sideSuffix;
        helper.textureDirectory = outputDir;
        
        //-- Set the theoric cartesian for the used side
        RvCartesianSystem sideTheoricCartesian = new RvCartesianSystem();
        // The face frame sits at half the theoric length along local Z. The front uses +Z with
        // local X as U. The back uses -Z with U flipped to -X, which keeps the back face frame
        // consistent with viewing it from the other side. V is local Y in both cases.
        if(side==1) {
            Points.Point3f theoricCFront = m_theoricCartesian.localToGlobal(0, 0, (float)(m_theoricLengthN/2.0) );
            Vectors.Vector3f theoricUFront = m_theoricCartesian.localToGlobal_Vector(1, 0, 0);
            Vectors.Vector3f theoricVFront = m_theoricCartesian.localToGlobal_Vector(0, 1, 0);

            sideTheoricCartesian.setAxis(theoricUFront, theoricVFront, false, false);

            sideTheoricCartesian.setOrigin(theoricCFront);
        }else {
            Points.Point3f theoricCBack = m_theoricCartesian.localToGlobal(0, 0, -(float)(m_theoricLengthN/2.0) );
            Vectors.Vector3f theoricUBack = m_theoricCartesian.localToGlobal_Vector(-1, 0, 0);
            Vectors.Vector3f theoricVBack = m_theoricCartesian.localToGlobal_Vector(0, 1, 0);

            sideTheoricCartesian.setAxis(theoricUBack, theoricVBack, false, false);

            sideTheoricCartesian.setOrigin(theoricCBack);
        }
        
        
        // updateTheoricDataManager reads this "SIDE" value back to choose the key suffix, so it
        // must be set on any helper that later goes through that method.
        helper.metadataset.addMetadata("SIDE", Integer.valueOf(side));
        
        //-- Set the presence and innerFields ratios to the used values
        switch(m_holeType) {
            case 2:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
                break;
                
            default:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
                break;
        }
        helper.planeSearchInHistogramStrategy = 2;
        
        return detectionEntryParamManager;
    }
    
    /**
     * Same setup as the per-side version but for both faces at once. It has no locator check, no
     * side suffix on the texture name, no "SIDE" metadata and no plane search strategy.
     */
    public RvConfigurationManager getDetectionEntryParameters_twoSided(String acquisitionKey, RvConfigurationManager paramManager) {
        if(m_theoricCartesian==null)
            return null;
        
        RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
        
        //-- Set the detection algo helper
        RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");
        helper.trustTheoricOrientation = true;
        
        Path outputDir = Paths.get( m_project.getDE().DEDirectory() , Long.toString(this.id()) );
        
        helper.algoResultPath = outputDir;
        helper.boundingTextureFnNoExtension = "BoundingTextureImage";
        helper.textureDirectory = outputDir;
        
        //-- Set the presence and innerFields ratios to the used values
        switch(m_holeType) {
            case 2:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_fourreau);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_fourreau);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_fourreau);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_fourreau);
                break;
                
            default:
                helper.setEmbeddingAreaRatioU(RvDUS.embeddingAreaRatioU_tremie);
                helper.setEmbeddingAreaRatioV(RvDUS.embeddingAreaRatioV_tremie);
                helper.setInnerAreaRatioU(RvDUS.innerAreaRatioU_tremie);
                helper.setInnerAreaRatioV(RvDUS.innerAreaRatioV_tremie);
                break;
        }
        return detectionEntryParamManager;
    }
    
    @Override
    public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper, boolean bFireEvent) {

        //-- Set the new theoric bounding rectangle
        List<Points.Point3d> theoricBoundingRectangle = helper.theoricBoundingRectangle;
        String str = "";
        int nbDecimals = 3;
        double precision = Math.pow(10, nbDecimals); // 10^3 --> 3 décimales
        
        // The cast assumes "SIDE" holds an Integer, which getDetectionEntryParameters adds.
        // Helpers built by getDetectionEntryParameters_twoSided never get this metadata, so this
        // line relies on the metadataset returning something castable to int.
        int side  = (int)helper.metadataset.getMetadata("SIDE");
        
        if(theoricBoundingRectangle!=null) {
            for(Points.Point3d P:theoricBoundingRectangle) {
                // Rounds each coordinate to 3 decimals before storing. For example 1.23456 * 1000
                // = 1234.56, which rounds to 1235, then / 1000 gives 1.235.
                double x = Math.round(P.x * precision) / precision;
                double y = Math.round(P.y * precision) / precision;
                double z = Math.round(P.z * precision) / precision;
                
                //-- Stored as (-x, z, y)
                String strP = (-x) + " " + z + " " + y;
                if(str.equals("")==true)
                    str = strP;
                else
                    str += " " + strP;
            }

            // All keys get the side number as a suffix, so the two sides of the same hole keep
            // separate entries in the theoric data manager.
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE" + side, str);
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U" + side, String.valueOf(helper.boundingRectangleWidth));
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V" + side, String.valueOf(helper.boundingRectangleHeight));
        }
        
        //-- Set the new theoric texture
        if(helper.textureDirectory!=null && helper.boundingTextureFilename!=null) {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE" + side, "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME" + side, helper.boundingTextureFilename);
        }
        
        //-- Set the new theoric point buffer
        if(helper.textureDirectory!=null && helper.boundingPointBufferFilename!=null) {
            m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER" + side, "1");
            m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME" + side, helper.boundingPointBufferFilename);
        }
        
        //-- Set the new theoric cartesian
        RvCartesianSystem theoBoundingCartesian = helper.adjustedPlaneCartesian;
        if(theoBoundingCartesian!=null)
            m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN" + side, theoBoundingCartesian.getAsString() );
        
        // Listeners are notified only when asked. The modification date is updated either way, and
        // bFireEvent is passed on to setDateModified as well.
        if(bFireEvent==true) {
            fireEventSpecificDataModified(false);
        }
        setDateModified(new Date(), bFireEvent);
    }
    
    @Override
    public boolean isLocalized(int iSide) {
        // A side counts as localized only when a bounding rectangle can be rebuilt from the stored
        // theoric data.
        RvBoundingRectangleManager BRMgr = getBoundingRectangleManager(iSide);
        if(BRMgr==null)
            return false;
        if(BRMgr.boundingRectangle==null)
            return false;
        return true;
    }
    
    @Override
    public boolean isLocalized(String side) {
        // Integer.parseInt throws NumberFormatException for a non-numeric side string.
        return isLocalized(Integer.parseInt(side));
    }
    
    @Override
    public String isLocalizedString(String side) {
        return isLocalizedString(Integer.parseInt(side));
    }

    @Override
    public String isLocalizedString(int iSide) {
        if(isLocalized(iSide)==true)
            return "Localisé";
        else
            return "Non localisé";
    }
    
    @Override
    public RvBoundingRectangleManager getBoundingRectangleManager(int iSide) {
        RvConfigurationManager theoricDataMgr = theoricDataManager();
        
        ArrayList<Points.Point3d> theoBoundingRectangle = theoricBoundingRectangle(iSide);
        if(theoBoundingRectangle==null)
            return null;
        
        RvBoundingRectangleManager resultMgr = new RvBoundingRectangleManager();
        resultMgr.boundingRectangle = theoBoundingRectangle;
        
        // Lengths also use the shared fallback keys rather than the side-suffixed ones written by
        // updateTheoricDataManager. A missing length leaves the manager's default value untouched.
        String boundingRectangleLengthUStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH U");
        String boundingRectangleLengthVStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH V");
        
        if(boundingRectangleLengthUStr!=null)
            resultMgr.boundingRectangleLengthU = Double.parseDouble(boundingRectangleLengthUStr);
        if(boundingRectangleLengthVStr!=null)
            resultMgr.boundingRectangleLengthV = Double.parseDouble(boundingRectangleLengthVStr);
        
        // Texture coordinates follow the corner order of the stored rectangle: (0,0), (0,1),
        // (1,1), (1,0).
        ArrayList<Points.Point2f> boundingRectTexCoord = new ArrayList<Points.Point2f>();
        boundingRectTexCoord.add( new Points.Point2f(0, 0) );
        boundingRectTexCoord.add( new Points.Point2f(0, 1) );
        boundingRectTexCoord.add( new Points.Point2f(1, 1) );
        boundingRectTexCoord.add( new Points.Point2f(1, 0) );
        resultMgr.boundingRectangleTextureCoords = boundingRectTexCoord;
        
        setAttachedDataPaths(iSide, resultMgr);
        
        return resultMgr;
    }
    
    @Override
    public ArrayList<Points.Point3d> theoricBoundingRectangle(int iSide) {
        // Reads the shared "BOUNDING RECTANGLE" entry through the fallback helper, not the
        // side-suffixed key "BOUNDING RECTANGLE" + iSide that updateTheoricDataManager writes, so
        // iSide does not pick the entry here.
        String boundingRectangleStr = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE");
        if(boundingRectangleStr==null)
            return null;
        
        ArrayList<Points.Point3d> boundingRectangle = new ArrayList<>();
        // Expects at least twelve space-separated numbers, four corners of three values each.
        // Fewer tokens throw ArrayIndexOutOfBoundsException, and a non-numeric token throws
        // NumberFormatException.
        String[] tmpSplit = boundingRectangleStr.trim().split(" ");
        int ctr=0;
        // Undoes the storage order (-x, z, y): the first token is negated back to x, the third
        // becomes y and the second becomes z. For example "-1.5 3.0 2.0" reads back as (1.5, 2.0,
        // 3.0).
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        boundingRectangle.add(new Points.Point3d( -Double.parseDouble(tmpSplit[ctr].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+2].trim()), 
                                        Double.parseDouble(tmpSplit[ctr+1].trim()) ) );
        ctr+=3;
        
        return boundingRectangle;
    }
    
    @Override
    public boolean withBoundingPointBuffer(int iSide) {
        RvConfigurationManager mgr = theoricDataManager();
        // A missing key means no point buffer. Only the exact value "1" counts as true.
        if(mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER" + iSide)==false)
            return false;
        String str = (String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER" + iSide);
        if(str.equals("1")==true)
            return true;
        else
            return false;
    }
    
    @Override
    public boolean withBoundingTexture(int iSide) {
        RvConfigurationManager mgr = theoricDataManager();
        // A missing key means no texture. Only the exact value "1" counts as true.
        if(mgr.containsConfigurationItem("WITH BOUNDING TEXTURE" + iSide)==false)
            return false;
        String str = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE" + iSide);
        if(str.equals("1")==true)
            return true;
        else
            return false;
    }
    
    @Override
    public String textureDirectory(int iSide) {
        // Returns null when the key is absent. updateTheoricDataManager never writes "TEXTURE
        // DIRECTORY".
        return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY" + iSide);
    }

    @Override
    public String boundingTextureFilename(int iSide) {
        return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME" + iSide);
    }
    
    @Override
    public String boundingPointBufferFilename(int iSide) {
        return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME" + iSide);
    }
    
    @Override
    public RvCartesianSystem theoricBoundingCartesian(int iSide) {
        String str = RvElementGCItemHelper.getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
        if(str==null)
            return null;
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setFromString(str);
        return cartesian;
    }
    
    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
        if(isFullyCreated()==true)
            return false;
        else 
            return true;
    }
    
    /**
     * Dispatches one mouse update. TRANSLATE and ROTATE are handled only outside create mode.
     * Otherwise, an update happens only when the mouse is on a cloud point or creation is
     * finished. The return value says whether a real cloud point was required.
     */
    @Override
    public boolean updateStructure(boolean bClicked,
                                        RvCanvas3D srcCanvas,
                        final RvPanelActionHelper.RvPanelMouseEvent me, 
                        final int mousePosPivotX, 
                        final int mousePosPivotY,
                        final Points.Point3d clickedPoint,
                        final boolean bIsAPointOfTheCloud,
                        boolean bSetGhostMode) {
        // The click is counted before any stage runs, so the creation-complete check further down
        // sees the current click.
        if(bClicked==true)
            m_nbClicks++;
        RvPov pov = null;
        if(srcCanvas!=null)
            pov=srcCanvas.getPointOfView();
        RvLocator locator = null;
        if(pov!=null)
            locator = pov.usedLocator();
        //-- Get the edit context
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        
        //-- Indicates if the current stage does need a real point of the cloud
        boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
        String stageKey = "";
        
        //-- Following the stagekey and the element state, launch the right stage in the update process
        RvEditMode.ActionType actionType = RvEditMode.ActionType.DEFAULT;
        if(editContextManager!=null)
            actionType = editContextManager.actionType;
        
        // When not in create mode, a non-default action type takes priority over vertex, edge and
        // face editing.
        if(editContextManager!=null && editContextManager.createModeIsOn()==false && actionType!=RvEditMode.ActionType.DEFAULT) {
            //-- Depending on the selected action type
            switch(actionType) {
                case TRANSLATE:
                    stageKey = "TRANSLATE";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                    this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
                    break;
                case ROTATE:
                    stageKey = "ROTATE";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                    this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
                    break;
                default:
                    break;
            }
        }else if(bIsAPointOfTheCloud==true || bUpdateRequiresARealPointOfTheCloud==false) { // <-- The mouse is on point, the current element state is ok
            
            this.setDateLastModified_DUM(new Date());
            
            // Selection priority is vertex, then edge, then face. With nothing selected, the
            // update continues creation.
            if(this.getSelectedElements().getVertexIndex()!=-1) {
                stageKey = "MODIFICATION VERTEX";
                updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
            }else if(this.getSelectedElements().getEdgeIndex()!=-1) {
                stageKey = "MODIFICATION EDGE";
                updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
            }else if(this.getSelectedElements().getFaceIndex()!=-1) {
                stageKey = "MODIFICATION FACE";
                updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
            }else {
                // Ghost mode is read before it is overwritten: a ghost vertex already present
                // means the existing vertex is moved rather than a new one created.
                boolean bVertexAlreadyExists = this.ghostMode();
                this.setGhostMode(bSetGhostMode);
                if(bVertexAlreadyExists==true){ // <-- If the vertex already exists
                    stageKey = "CREATE_MODE_MOVE_VERTEX";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                }else { // <-- The vertex does not exist yet
                    stageKey = "CREATE_MODE_CREATE_VERTEX";
                    updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
                }

                // Uses ==, so inner fields are computed only on the exact click that reaches the
                // required count.
                if(this.m_nbClicks==nbClicksNeededForCreation) {
                    this.calculateInnerFields();
                    this.setFullyCreated(true);
                }
            }
            
            this.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
        }
        
        return bUpdateRequiresARealPointOfTheCloud;
    }
    
    private int getConcernedSide() {
        return concernedSide(selectedVertexIndex());
    }
}
