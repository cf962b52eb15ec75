/*
 * Shows one site structure node, either in an ortho panel for 2D nodes or by loading the node's
 * HTML file into an HTML pane, and remembers which one is current in m_cmpMain.
 * displayLevelAndCenterView picks the node, moves the image-path observer from the old node to the
 * new one and fills the matching panel, while goToSiteLevel only sends a message to the
 * application state. Both paths share m_siteStructureNode, which a failed HTML load or a direct
 * file attachment resets to null. Site structure events repaint the ortho panel when it shows the
 * changed node, and readXML/writeXML store the status, panel type, ortho scale, translation and
 * acquisition key.
 */
package view.sitelevel;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.text.html.HTMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.html.RvPanelSiteLevelHTML;
import view.ortho.RvPanelOrtho;

/**
 * Container for the singular site level panel.
 * The container handles the ortho canvas that is usually used along with navigation.
 * It also handles the window parts concerning the HTML context, its URL, its status (opened, closed).
 *
 */
public class RvSiteNodeContainer implements RvSiteStructureListener {
    /**
     * Written to XML as "opened" or "closed" and read back from the same status element.
     */
    private boolean m_bIsShown = false;
    @NotNull
    private RvAppState m_appState;
    /**
     * Null until a node is displayed, and set back to null when the node's HTML file cannot be
     * loaded or a file is attached directly by path.
     */
    @Nullable
    private RvSiteStructureNode m_siteStructureNode;

    /**
     * HTML content for non 2D nodes
     */
    @NotNull
    private RvPanelSiteLevelHTML m_panelHTML = null;
    /**
     * 2D content for 2D nodes
     */
    @NotNull
    private view.ortho.RvPanelOrtho m_panelSiteLevel = null;

    /**
     * Points to one of the two panels or is null; isOrtho, isHTML, redraw and writeXML all decide
     * from its runtime type.
     */
    @Nullable
    private JComponent m_cmpMain = null;

    @Nullable
    private URL m_urlCurrent = null;
    /**
     * Kept in a field so that the same observer instance is given to both observeProperty and
     * stopObservingParameter; each evaluation of a method reference makes a new object.
     */
    private Observer m_listenerImagePath = this::onImagePathChanged;



    //--------------------------------------------------------------------------------------------------
    //--------------------Getter / Setters
    //--------------------------------------------------------------------------------------------------
    public void setShown(boolean val) {
        m_bIsShown = val;
    }

    public boolean isShown() {
        return m_bIsShown;
    }

    @NotNull
    public RvAppState appState() {
        return m_appState;
    }

    @Nullable
    public RvSiteStructureNode siteStructureNode() {
        return m_siteStructureNode;
    }

    //--------------------------------------------------------------------------------------------------
    //--------------------Image path management
    //--------------------------------------------------------------------------------------------------
    private void onImagePathChanged(Observable o, Object arg) {
        // Single site view
        m_panelSiteLevel.applySiteLevel(m_siteStructureNode, null, null );
    }

    @Nullable
    public JComponent getMainComponent() {return m_cmpMain;}
    /**
     * Never null: with no URL an empty string is returned.
     */
    @NotNull
    public String currentUrl() {return m_urlCurrent == null ? "" : m_urlCurrent.toString();}
    protected void setCurrentUrl(@Nullable URL strUrl) { m_urlCurrent = strUrl; }

    /**
     * Both isOrtho and isHTML are false until a node has been displayed, because m_cmpMain starts
     * out null.
     */
    public boolean isOrtho() {return m_cmpMain instanceof RvPanelOrtho;}
    public boolean isHTML() {return m_cmpMain instanceof RvPanelSiteLevelHTML;}
    @NotNull

    public view.ortho.RvPanelOrtho panelOrtho() {return m_panelSiteLevel;}
    @NotNull
    public RvPanelSiteLevelHTML paneHTML() {return m_panelHTML;}

    /**
     * Re-reads the current node's HTML with refresh set; a current node must exist, since the
     * node's filename is read without a null check.
     */
    public void refreshPage() {
        applyFileAttachment(true);
    }

    //--------------------------------------------------------------------------------------------------
    public RvSiteNodeContainer(@Nullable URL sitePartUrl, @NotNull RvAppState appState) {
        // The HTML pane and the ortho panel are both built up front, so panelOrtho() and
        // paneHTML() are usable before any node is displayed.
        m_appState = Objects.requireNonNull(appState, "RvSiteNodeContainer requires AppState.");
        m_urlCurrent = sitePartUrl;
        m_panelHTML = new RvPanelSiteLevelHTML(this);
        m_panelHTML.setDoubleBuffered(true);
        //Creation of ortho panel
        m_panelSiteLevel = new view.ortho.RvPanelOrtho(m_appState, RvAppState.PanelContentMode.AUTOMATIC, "" );
        // The ortho panel is registered with the application state as a listener and as a panel,
        // plugged in, and marked shown before any node is applied to it.
        m_panelSiteLevel.setCustomKey("MAIN_ORTHO_VIEW");
        m_panelSiteLevel.setCustomName("VUE ORTHO PRINCIPALE");
        m_appState.addDEItemListener(m_panelSiteLevel);
        m_appState.registerPanel(m_panelSiteLevel);
        m_panelSiteLevel.canvas().plugMeToApp();
        m_panelSiteLevel.setShown(true);
        m_panelSiteLevel.setMinimumSize(new Dimension(20, 20));
    }
    //--------------------------------------------------------------------------------------------------

    /**
     * Displays the node or simply centers the view of it if it is the same called twice in a row
     *
     * @param centerInCommonSystem : center of the POV in the project at the node's level
     */
    public void displayLevelAndCenterView(@Nullable IRvProject ssNodeProject, @Nullable RvSiteStructureNode ssNode,
                                          @Nullable Points.Point3d centerInCommonSystem) {

        // A null project leaves the current node, observer and panels as they were.
        if (ssNodeProject == null) {
            Rvlog.logger.warn("RvSiteNodeContainer : can't go to a node when given project is null");
            return;
        }

        // restore in case it's already the node
        if (m_siteStructureNode == ssNode) {
            // Also taken when both the current and the given node are null; then only the view is
            // recentred, and the image-path observer is not touched.
            if (centerInCommonSystem != null) {
                panelOrtho().centerTo(centerInCommonSystem, null, -1.0);
            }
            return;
        }

        // The old node is unobserved first, so later image-path changes on it no longer re-apply a
        // level to the ortho panel.
        if (m_siteStructureNode != null) {
            m_siteStructureNode.stopObservingParameter(RvSiteStructureNode.SiteStructureNodeProperty.IMAGE_PATH, m_listenerImagePath);
        }

        // Validate node relationship. We only allow members of the given project
        if (RvProjectManager.belongToTheSameProject(ssNodeProject, ssNode)) {
            // A node from another project is dropped here and replaced by the project's default
            // node below.
            m_siteStructureNode = ssNode;
        } else {
            m_siteStructureNode = null;
        }

        // If no site structure node we choose to show the given project's operational root
        if (m_siteStructureNode == null) {
            // Falls back to the project's operational root, or to its only child when it has
            // exactly one child; with two or more children the root itself is used.
            RvSiteStructureNode chosenNode = ssNodeProject.getSiteStructure().operationalRoot();
            if (chosenNode.children().size() == 1)
            {
                chosenNode = chosenNode.children().get(0);
            }
            m_siteStructureNode = chosenNode;
        }

        if (m_siteStructureNode == null) {
            // This should never happen
            Rvlog.logger.error("Null siteStructureNode!");
        } else if (m_siteStructureNode.isSiteLevel2D()) {
            // 2D nodes go to the ortho panel with the requested centre, and that panel becomes the
            // main component.
            m_panelSiteLevel.applySiteLevel(m_siteStructureNode, centerInCommonSystem, null);
            m_cmpMain = m_panelSiteLevel;
            panelOrtho().setHighlightedLocatorIndex(-1);
        } else {
            // Non-2D nodes load their HTML file; on failure the node is cleared, so the observer
            // below is not attached.
            applyFileAttachment(false);
        }

        if (m_siteStructureNode != null) {
            // The new node's image path is watched so that onImagePathChanged applies it again to
            // the ortho panel when it changes.
            m_siteStructureNode.observeProperty(RvSiteStructureNode.SiteStructureNodeProperty.IMAGE_PATH, m_listenerImagePath);
        } //even when we refresh the panel, we listen again
    }



    private boolean applyFileAttachment(boolean bRefresh) {
        // With no filename nothing is loaded and false is returned; the node and main component
        // keep their values.
        if (RvUtil.isNullOrEmpty(m_siteStructureNode.filename())) {
            return false;
        }
        // The file sits in the node's directory, e.g. path "/site/a" and filename "index.html"
        // give "/site/a/index.html".
        Path pathIndexHTML = m_siteStructureNode.path().resolve(m_siteStructureNode.filename());
        boolean bSuccess = applyFileAttachment(pathIndexHTML, bRefresh);
        // A failed load drops the current node, so later code sees no node for the HTML pane.
        if (!bSuccess)
            m_siteStructureNode = null;
        return bSuccess;
    }

    private boolean applyFileAttachment(Path pathIndexHTML, boolean bRefresh) {
        // The HTML pane becomes the main component before the file is checked, so it stays current
        // even when the file is missing.
        m_cmpMain = paneHTML();

        var file = pathIndexHTML.toFile();
        // A missing path or a directory makes this return false without reading anything.
        if (!file.exists() || file.isDirectory()) {
            return false;
        }
        try {
            URI uriNew = file.toURI();
            // Only when refreshing the page already shown in the pane is the document's "stream"
            // property cleared before reading again.
            if (bRefresh && paneHTML().getPage() != null && uriNew.equals(paneHTML().getPage().toURI())) {
                HTMLDocument document = (HTMLDocument) paneHTML().getDocument();
                // Force re-load by removing document properties
                document.putProperty("stream", null);
            }
            // The file is always decoded as windows-1252, whatever charset the HTML declares.
            String strFileEncoding = "windows-1252";

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), strFileEncoding))) {
                // The file's URL is passed along as the description of the stream being read;
                // afterwards the highlight is reset and the layout is revalidated.
                paneHTML().read(reader, uriNew.toURL());
                paneHTML().setHighlightedLocatorIndex(-1);
                paneHTML().revalidate();
            } catch (IOException e) {
                Rvlog.logger.error(Rvlog.toString(e));
                return false;
            }

        } catch (Exception ex) {
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;
        }

        return true;
    }

    /**
     * Clears the current node first, so the HTML shown here is tied to no site structure node, and
     * always reads with refresh set.
     */
    public boolean applyFileAttachment(Path pathIndexHTML) {
        m_siteStructureNode = null;
        boolean bSuccess = applyFileAttachment(pathIndexHTML, true);
        return bSuccess;
    }

    //--------------------------------------------------------------------------------------------------
    //--------------------Message sending
    //--------------------------------------------------------------------------------------------------

    /**
     * Sends a message to the application state to go to a certain site structure node.
     *
     * @param ssNode associated site structure of which we want to go to
     */
    public boolean goToSiteLevel(@Nullable RvSiteStructureNode ssNode, Points.Point3d center,
                                 IRvProject centerRefProject, boolean performNodeSelection) {
        // Determine node to go to

        RvSiteStructureNode ssNodeToGoTo = determineNodeToGo(ssNode);
        // Null comes back when no node was given and the main project or its operational root is
        // missing.
        if (ssNodeToGoTo == null) {
            Rvlog.logger.error("Unable to find a level corresponding to the node we want to go!");
            return false;
        }
        // Rv - create mess
        RvSiteLevelMessage mess = new RvSiteLevelMessage(this, ssNodeToGoTo, ssNodeToGoTo.getRelatedProject(),
                performNodeSelection, center, centerRefProject);
        // Rv- send message
        appState().processChangeInApplication(RvAppState.OperationType.APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL, mess);
        // True only means the message was sent, not that the node was displayed.
        return true;
    }

    /**
     * Determines the node to display (the given node if possible, or the main one).
     * By default, the property "operationalRoot" of the site structure is played. But is is different on touchscreens.
     *
     * @param ssNode the node the original function wants to go
     * @return node to go to
     */
    public static RvSiteStructureNode determineNodeToGo(@Nullable RvSiteStructureNode ssNode) {
        // A given node is returned unchanged; only a null node triggers the fallback to the main
        // project.
        RvSiteStructureNode ssNodeToGoTo = null;
        if (ssNode != null) {
            ssNodeToGoTo = ssNode;
        } else { // We take by default the operational root of the main project's site structure
            IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
            if (mainProject == null) {
                Rvlog.logger.info("Unable to find main project");
                return null;
            }
            RvSiteStructure siteStructure = mainProject.getSiteStructure();
            if (siteStructure == null || siteStructure.operationalRoot() == null) {
                Rvlog.logger.error("SiteStructure or operational root of the main project is null!");
                return null;
            }

            // on touch screens, the first child of the operational root is used instead
            RvSiteStructureNode operationalRoot = siteStructure.operationalRoot();
            // With the touch screen feature, the operational root's first child is used instead of
            // the root itself.
            ssNodeToGoTo = Feature.TOUCH_SCREEN.isAvailable() ? operationalRoot.getFirstChild() : operationalRoot;
        }
        return ssNodeToGoTo;
    }

    //--------------------------------------------------------------------------------------------------
    //--------------------General utilities
    //--------------------------------------------------------------------------------------------------

    public void redraw() {
        // Before any display there is no main component, so nothing is redrawn.
        if (getMainComponent() == null) return;
        getMainComponent().revalidate();
        getMainComponent().repaint();
    }

    //refresh panel site level the concerned node is supposed to be already displayed as panel site level
    private void refreshPanelSiteLevelAfterNodeModification(RvSiteStructureNode concernedNode) {
        if(m_panelSiteLevel == null) return;
        // Events for nodes other than the one shown in the ortho panel are ignored.
        if (m_panelSiteLevel.siteStructureNode() == concernedNode) {
            m_panelSiteLevel.acknowledgeRepaint();
        }
    }

    //On delegation through siteStructureListener
    @Override
    public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {
        // Each node-level event is cast to a site structure node and handled the same way.
        refreshPanelSiteLevelAfterNodeModification((RvSiteStructureNode) e.node());

    }

    @Override
    public void siteStructureNodePovAdded(RvSiteStructureEvent e) {
        refreshPanelSiteLevelAfterNodeModification((RvSiteStructureNode) e.node());
    }

    @Override
    public void siteStructureNodePovRemoved(RvSiteStructureEvent e) {
        refreshPanelSiteLevelAfterNodeModification((RvSiteStructureNode) e.node());
    }

    @Override
    public void siteStructurePovModified(RvSiteStructureEvent e) {
        refreshPanelSiteLevelAfterNodeModification((RvSiteStructureNode) e.node());
    }

    @Override
    public void siteStructureNodeModified(RvSiteStructureEvent e) {
        refreshPanelSiteLevelAfterNodeModification((RvSiteStructureNode) e.node());
    }

    /**
     * The remaining listener events need no action from this container.
     */
    @Override
    public void structureModified(RvSiteStructureEvent e) {

    }

    @Override
    public void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemAdded(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemRemoved(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemModified(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemGroupModified(RvSiteStructureEvent e) {

    }

    @Override
    public void DEItemSourceLocatorModified(RvSiteStructureEvent e) {

    }

    @Override
    public void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {

    }

    @Override
    public void siteStructureNodeAdded(RvSiteStructureEvent e) {

    }

    @Override
    public void siteStructureNodeRemoved(RvSiteStructureEvent e) {

    }

    @Override
    public void metadataSetModified(RvSiteStructureEvent e) {

    }

    @Override
    public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {

    }

    @Override
    public void octreeContextSelectionModified(RvSiteStructureEvent e) {

    }

    @Override
    public void transientDataManagerSelectionModified(RvSiteStructureEvent e) {

    }

    @Override
    public void transientDataSelectionModified(RvSiteStructureEvent e) {

    }

    //--------------------------------------------------------------------------------------------------
    //--------------------XML
    //--------------------------------------------------------------------------------------------------

    /**
     * read XML Properties and set properties
     *
     * @param xml_elem element holding the site level view properties
     */
    public void readXML(Element xml_elem) {
        if (xml_elem == null) {
            return;
        }

        // Both values are expected to match what writeXML stores: a panel class name and "opened"
        // or "closed".
        String type = RvXmlHelper.getTextValue(xml_elem, "type");   // RvPanelOrtho, RvPanelSiteLevelHTML
        String status = RvXmlHelper.getTextValue(xml_elem, "status");  // "opened" or "closed"
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("SITE LEVEL COMPONENT", this);
        RvSiteStructureNode ssnode = RvProjectManager.getCurrent().readSiteStructureNode(xml_elem);
        if (ssnode != null) {
            // Navigation goes through the application-state message with node selection requested,
            // not through displayLevelAndCenterView directly.
            goToSiteLevel(ssnode, null, null, true);

            if ("RvPanelOrtho".equals(type) && panelOrtho() instanceof RvPanelOrtho) {
                // read from xml
                float scale = Float.parseFloat(RvXmlHelper.getTextValue(xml_elem, "scale"));
                String translationTxt = RvXmlHelper.getTextValue(xml_elem, "translation");
                // The translation holds three space-separated numbers as written by writeXML, e.g.
                // "1.5 2.0 0.0" gives x=1.5, y=2.0, z=0.0.
                String[] tmpSplit = translationTxt.split(" ");
                double tx = Double.parseDouble(tmpSplit[0].trim());
                double ty = Double.parseDouble(tmpSplit[1].trim());
                double tz = Double.parseDouble(tmpSplit[2].trim());

                // scheduleCenterPosAndScale
                panelOrtho().scheduleCenterPosAndScale(new Points.Point3d(tx, ty, tz), null, scale);

            }
        }

        // acquisitionKey
        String str = RvXmlHelper.getTextValue(xml_elem, "acquisitionKey");
        // Without an acquisitionKey element the application state's key is left unchanged.
        if (str != null) {
            m_appState.setCurrentAcquisitionKeySiteLevelPanel(str, true);
        }

        // The status element is required; any value other than "opened" marks the container
        // hidden.
        setShown(status.equals("opened"));
    }

    /**
     * write XML Properties
     *
     * @param doc            - parent doc
     * @param xml_parentElem - parent element
     */
    public void writeXML(Document doc, Element xml_parentElem) {
        Element xml_sitelevelview = doc.createElement("sitelevelview");
        xml_parentElem.appendChild(xml_sitelevelview);
        String str;

        // path of selected node
        RvSiteStructureNode structureNode = siteStructureNode();
        {
            // The node path is written even when no node is current.
            RvProjectManager.getCurrent().writeSiteStructureNodePath(xml_sitelevelview, structureNode);
        }

        // status
        str = isShown() ? "opened" : "closed";
        Element xmlSiteLevelViewStatus = doc.createElement("status");
        xmlSiteLevelViewStatus.appendChild(doc.createTextNode(str));
        xml_sitelevelview.appendChild(xmlSiteLevelViewStatus);

        //  type displayed :  RvPanelOrtho,  or RvPanelSiteLevelHTML
        if (getMainComponent() instanceof RvPanelOrtho) {
            str = "RvPanelOrtho";
        } else {
            str = "RvPanelSiteLevelHTML";
        }
        Element xmlSiteLevelViewType = doc.createElement("type");
        xmlSiteLevelViewType.appendChild(doc.createTextNode(str));
        xml_sitelevelview.appendChild(xmlSiteLevelViewType);

        //  canvas coords
        if ((getMainComponent() instanceof RvPanelOrtho)) {
            RvPanelOrtho currPanel = (RvPanelOrtho) getMainComponent();
            // Values are rounded to three decimals, e.g. 12.34567 becomes round(12345.67)/1000 =
            // 12346/1000 = 12.346.
            float scale = Math.round(currPanel.getCurrentScale() * 1000.0) / 1000f;

            // The camera coordinates are what readXML later feeds back as the centre to schedule.
            Points.Point3d translation = currPanel.canvas().getCameraCoordinates(null);
            float tx = Math.round(translation.x * 1000.0) / 1000f;
            float ty = Math.round(translation.y * 1000.0) / 1000f;
            float tz = Math.round(translation.z * 1000.0) / 1000f;

            // <scale>xxx</scale>
            Element xmlSitelevelViewScale = doc.createElement("scale");
            xmlSitelevelViewScale.appendChild(doc.createTextNode(String.valueOf(scale)));
            xml_sitelevelview.appendChild(xmlSitelevelViewScale);
            // <translation>xxx yyy zzz</translation>
            Element xmlSiteLevelViewTranslation = doc.createElement("translation");
            xmlSiteLevelViewTranslation.appendChild(doc.createTextNode(String.valueOf(tx) + " " + String.valueOf(ty) + " " + String.valueOf(tz)));
            xml_sitelevelview.appendChild(xmlSiteLevelViewTranslation);
        }
        // acquisitionKey
        str = m_appState.currentAcquisitionKeySiteLevelPanel();
        // Null or empty acquisition keys are left out, so readXML leaves the key unchanged for
        // them.
        if (str != null && (!str.equals(""))) {
            // <acquisitionKey>xxx</acquisitionKey>
            Element xml_acquisitionkey = doc.createElement("acquisitionKey");
            xml_acquisitionkey.appendChild(doc.createTextNode(String.valueOf(str)));
            xml_sitelevelview.appendChild(xml_acquisitionkey);
        }
    }

    @NotNull
    public String getCurrentText() {
        RvSiteStructureNode node = siteStructureNode();
        if (node != null) {
            String userName = node.userName();
            // In site mode the text reads "Project > node", using the node's related project;
            // otherwise it is the node's user name alone.
            if (RvProjectManager.isSiteMode()) {
                IRvProject relatedProject = RvProjectManager.getRelatedProject(node);
                return String.format("%s > %s", relatedProject.getDisplayName(), userName);
            } else  {
                return userName;
            }
        }
        // With no current node the text is empty rather than null.
        return "";
    }
}
