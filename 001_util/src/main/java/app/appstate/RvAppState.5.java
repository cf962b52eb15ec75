package app.appstate;
import algo.detection.RvDetectionListener;
import algo.octree.RvModel3DOctree;
import app.RvGenericEvent;
import app.group.RvGroupBrowser;
import app.project.RvProjectListener;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;

import io.pointcloud.RvLoaderE57;
import io.xml.RvXmlHelper;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import rv3D.Nullable;

import tuples.Col3f;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudBranchGroup;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.gen.RvScenegraphManagerLight;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
* Structure to read/write a set of application-wide configuration parameters in xml.<br>
*/
public abstract class RvAppState implements
	RvPanelListener,
	RvImagePanelListener,
	RvProjectListener,
	RvDetectionListener
{

	/** the manager of configuration values */
	protected RvConfigurationManager m_configManager = new RvConfigurationManager( );
	/** all registered panels */
	private final Set<RvPanel> m_panels = new HashSet<>( );
	/** treeview in app */
	@Nullable
	protected RvSiteBrowser m_siteBrowser = null;
	/** treeview in app */
	protected RvGroupBrowser m_groupBrowser = null;

	// ################ DIRECT ################ //

	/**
	* Directly sets a cursor3D shininess cursor and without notifying listeners
	*/
	public void setCursor3DShininessCursor_DUM(double val) {
		// The _DUM setters store the value only. No panel is refreshed and no listener is told.
		m_configManager.setConfigurationItem("CURSOR3D SHININESS CURSOR", val);
	}

	/**
	* Directly sets a cursor3D transparency cursor and without notifying listeners
	*/
	public void setCursor3DTransparencyCursor_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D TRANSPARENCY CURSOR", val);
	}

	/**
	* Directly sets a cursor3D radius cursor and without notifying listeners
	*/
	public void setCursor3DRadiusCursor_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D RADIUS CURSOR", val);
	}

	/**
	* Directly sets a cursor3D a cursor Marker size and without notifying listeners
	*/
	public void setCursor3DLineSizeRay_DUM(double val) {
		m_configManager.setConfigurationItem("CURSOR3D LINE SIZE RAY", val);
	}

	/**
	* Directly sets a navigation sphere color and without notifying listeners.
	*/
	public void setNavigationSphereColor_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE COLOR", col);
	}

	/**
	* Directly sets a navigation sphere transparency factor and without notifying listeners.
	*/
	public void setNavigationSphereTransparency_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE TRANSPARENCY", val);
	}

	/**
	* Directly sets a navigation sphere radius and without notifying listeners
	*/
	public void setNavigationSphereRadius_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE RADIUS", val);
	}

	/**
	* Directly sets a navigation sphere shininess factor and without notifying listeners.
	*/
	public void setNavigationSphereShininess_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION SPHERE SHININESS", val);
	}

	/**
	* Directly sets navigation triedre axis X color and without notifying listeners
	*/
	public void setNavigationTriedreColorAxisX_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X", col);
	}

	/**
	* Directly sets navigation triedre axis Y color and without notifying listeners
	*/
	public void setNavigationTriedreColorAxisY_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y", col);
	}

	/**
	* Directly sets navigation triedre axis Z color and without notifying listeners
	*/
	public void setNavigationTriedreColorAxisZ_DUM(Col3f col) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z", col);
	}

	/**
	* Directly sets navigation triedre axis length and without notifying listeners
	*/
	public void setNavigationTriedreAxisLength_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH", val);
	}

	/**
	* Directly sets navigation triedre axis thickness and without notifying listeners
	*/
	public void setNavigationTriedreLineSize_DUM(double val) {
		m_configManager.setConfigurationItem("NAVIGATION TRIEDRE LINE SIZE", val);
	}

	/**
	* Set the maximum field of view used by the 3D field of view slide, and apply to all registered 3D panels
	* @param val is the maximum field of view in degrees
	*/
	public void setFovMaxView3D(double val, boolean bFireEvent) {
		// When bFireEvent is false, the value is only stored and panels keep their old limit until
		// they read the configuration again.
		m_configManager.setConfigurationItem("RICH FRAME FOV MAX", val);

		if( bFireEvent ) {
			// apply now
			for( RvPanel panel : m_panels ) {
				if( panel instanceof RvPanelPointOfView ) {
					panel.canvas().setFieldOfViewMax(val);

					// The current field of view is clamped down to the new maximum, so a panel is
					// never left wider than its limit. Only point-of-view panels are updated.
					if( panel.canvas().fieldOfView() > val )
						panel.canvas().setFieldOfView(val);
				}
			}
		}
	}

	/**
	* Set the minimum field of view used by the 3D field of view slide, and apply to all registered 3D panels
	*/
	public void setFovMinView3D(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("RICH FRAME FOV MIN", val);

		if( bFireEvent ) {
			// apply now
			for( RvPanel panel : m_panels ) {
				if( panel instanceof RvPanelPointOfView ) {
					panel.canvas().setFieldOfViewMin(val);

					// The current field of view is raised to the new minimum if it falls below it.
					if( panel.canvas().fieldOfView() < val )
						panel.canvas().setFieldOfView(val);
				}
			}
		}
	}

	// #################### POINT SIZE  #################### //

	/** @return the point size (in pixels) for high resolution object */
	public float getPointCloudPointSizeHR() {
		// The configuration stores the size as an int in hundredths of a pixel. For example, a
		// stored 250 gives 2.5 px.
		return RvConfiguration.getcurrent().getCloudVisParams().getSizeEnhance() / 100f;
	}

	/**
	* Set the point size (in pixels) for high resolution object - and apply immediately (point cloud or lang merging item)
	* @param val is the new point size in pixels
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setPointCloudPointSizeHR(float val, boolean bFireEvent) {
		// The size is truncated to hundredths. For example, 1.237 px is stored as 123, which reads
		// back as 1.23 px.
		RvConfiguration.getcurrent().getCloudVisParams().setSizeEnhance((int) (val * 100) );

		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	/**
	* Set the point size (in pixels) for medium resolution object - and apply immediately (point cloud or lang merging item)
	* @param val is the new point size in pixels
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	@Deprecated
	public void setPointCloudPointSizeMR(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE MR", val);
		if( bFireEvent ) {
			// Even though this setter is deprecated, firing still refreshes appearances, using the
			// HR size.
			recalculatePointCloudAppearances( );
		}
	}

	/**
	* Set the point size (in pixels) for low resolution object - and apply immediately (point cloud or lang merging item)
	* @param val is the new point size in pixels
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	@Deprecated
	public void setPointCloudPointSizeLR(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE LR", val);

		if( bFireEvent )
			recalculatePointCloudAppearances( );
	}

	/**
	 * Sets point cloud antialiasing level
	 */
	public void setPointCloudAntialiasing(int val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINT CLOUD ANTIALIASING", val);

		if( bFireEvent )
			recalculatePointCloudAppearances( );
	}

	/**
	 * Every point size pushed out uses the HR value, so the MR, LR, antialiasing, color and gamma
	 * setters only trigger the refresh and do not pass their own value through.
	 */
	private void recalculatePointCloudAppearances( ) {
		float pointSizeHR = getPointCloudPointSizeHR( );
		for( RvPanel panel : m_panels ) {
			if( panel instanceof RvPanel3D )
				panel.canvas().updatePointSize( pointSizeHR );
		}

		RvPointCloudBranchGroup.updatePointSize( pointSizeHR );
		// The E57 loader keeps its own point size, so clouds loaded later also use the new value.
		RvLoaderE57.setPointSize( pointSizeHR );
	}

	/**
	* Set the basis color for point cloud - and apply immediately (point cloud or lang merging item)
	* @param col is the new color
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setPointCloudBasisColor(Col3f col, boolean bFireEvent) {
		m_configManager.setConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR", col);

		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	/**
	* Set the gamma correction for point cloud color corrections
	* @param val is the new gamma correction factor
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setPointCloudGammaCorrection(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION", val);

		if( bFireEvent ) {
			recalculatePointCloudAppearances( );
		}
	}

	public int getPointCloudMaxDisplayedMillions( ) {
		return RvConfiguration.getcurrent().getCloudVisParams().getPointsBudget( );
	}

	public void setPointCloudMaxDisplayedMillions(double val, boolean bFireEvent) {
		// The fraction is dropped from the stored budget, but panels receive the full value. For
		// example, 2.5 is stored as 2 while panels get 2,500,000 points.
		RvConfiguration.getcurrent().getCloudVisParams().setPointsBudget( (int) val);

		if( bFireEvent ) {
			for( RvPanel panel : m_panels )
				panel.setNbPointsMaxAllowed( (int) (val * 1e6) );
		}
	}

	public void setNbTrianglesMaxDisplayedMillions(double val, boolean bFireEvent) {
		// This is a static field on RvModel3DOctree, so the limit is shared by every octree and
		// every panel, not kept per panel.
		RvModel3DOctree.nbTrianglesMaxForceDisplay = (int) (val * 1e6);
		if( bFireEvent ) {// update GUI
			for( RvPanel panel : m_panels )
				panel.onNbTrianglesMaxAllowedModified( );
		}
	}

	public int getNbTrianglesMaxDisplayedMillions( ) {
		// Integer division truncates and the result is floored at 1. For example, a limit of
		// 500,000 triangles reads back as 1 million.
		return Math.max( (int) (RvModel3DOctree.nbTrianglesMaxForceDisplay / 1e6), 1);
	}

	public void setDistanceThreshold(double val, boolean bFireEvent) {
		RvModel3DOctree.distanceThreshold = val;
		if( bFireEvent ) {// update GUI
			for( RvPanel panel : m_panels )
				panel.doScenegraphAction( RvScenegraphManagerLight::onDistanceThresholdModified );
		}
	}

	public double getDistanceThreshold( ) {
		return RvModel3DOctree.distanceThreshold;
	}

	public void setItemDisplayPixelThreshold(int val, boolean bFireEvent) {
		RvModel3DOctree.nbPixelsMinForAnElement = val;
		if( bFireEvent ) {// update GUI
			for( RvPanel panel : m_panels )
				panel.onItemDisplayPixelThresholdModified( );
		}
	}

	public int getItemDisplayPixelThreshold( ) {
		return RvModel3DOctree.nbPixelsMinForAnElement;
	}

	/** @param val is 0 for full quality, any other value to allow degradation */
	public void setPointCloudDegradeMode(int val, boolean bFireEvent) {
		// Any non-zero value enables degradation, while 0 asks for full quality on displayed
		// clouds.
		RvConfiguration.getcurrent().getCloudVisParams().setDoDegrade(val != 0);

		if( bFireEvent ) {
			ensureApplyQualityOnAllDisplayedPointClouds(val == 0, bFireEvent);
		}
	}

	public void ensureApplyQualityOnAllDisplayedPointClouds(boolean bAskForQuality, boolean bFireEvent) {
		Consumer<RvPanel> whatToDo = (RvPanel panel) -> {
			panel.ensureApplyQualityOnDisplayedPointCloud( bAskForQuality, bFireEvent );
		};
		// Applies the quality request to every panel through forAllPanels.
		forAllPanels(whatToDo, false);
	}

	public boolean getPointCloudDegradeMode( ) {
		return RvConfiguration.getcurrent().getCloudVisParams().isDoDegrade();
	}

	// #################################### LEGEND SIZE IN 3D ################################################## //

	/**
	* Set the default size of annotation icons in 3D panels, and notify listeners
	* @param val is the new default size
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setAnnotationSizeIn3D(double val, boolean bFireEvent) {
		// config manager
		m_configManager.setConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE", val);

		if( bFireEvent ) {
			// The event carries a fresh, empty RvConfigurationManager rather than m_configManager.
			// Listeners are expected to read the new size from elsewhere, not from the event
			// source.
			if( getListeners( ) != null && getListeners( ).length > 0 ) {
				RvConfigurationManager mgr = new RvConfigurationManager( );
				RvGenericEvent event = new RvGenericEvent( mgr );
				for( RvAppStateListener listener : getListeners( ) ) {
					listener.iconSizeModifiedIn3D( event );
				}
			}
		}
	}

	/**
	* Set the default size of station icons in 3D panels, and notify listeners
	* @param val is the new default size
	* @param bFireEvent can be used to disable the event, and to directly call the instance method without refreshing the graphic canvas
	*/
	public void setStationSizeIn3D(double val, boolean bFireEvent) {
		// config manager
		m_configManager.setConfigurationItem("STATION ITEM DEFAULT SIZE", val);

		if( bFireEvent ) {
			if( getListeners( ) != null && getListeners( ).length > 0 ) {
				RvConfigurationManager mgr = new RvConfigurationManager( );
				RvGenericEvent event = new RvGenericEvent( mgr );
				for( RvAppStateListener listener : getListeners( ) ) {
					listener.stationSizeModifiedIn3D( event );
				}
			}
		}
	}

	// ########################################### CONTROL FOR ALL PANELS ###################################################### //

	/**
	* Sets the mouse wheel zoom speed and direction in panels (but not in 3D views)
	* see RvPanelListener
	*/
	public void setMouseZoomDirectionSpeedInPanel(final int val) {
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", val);
		// Only non-3D panels take the new speed, while the value is still stored for all.
		for( RvPanel panel : m_panels ) {
			if( !(panel instanceof RvPanel3D) )
				panel.m_mouseDirectionSpeedZoom = val;
		}
	}

	public void setMouseZoomIsInvertInPanel(boolean invert) {
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL", invert);
		for( RvPanel panel : m_panels ) {
			if( !(panel instanceof RvPanel3D) )
				panel.setMouseZoomIsInvert(invert);
		}
	}

	/**
	* Sets the mouse wheel zoom speed and direction in 3D views (but not in simple panels)
	* see RvPanelListener
	*/
	public void setMouseZoomDirectionSpeedInPanel3D(final int val) {
		// This is the 3D counterpart of setMouseZoomDirectionSpeedInPanel and is stored under its
		// own key.
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D", val);
		for( RvPanel panel : m_panels )
			if( panel instanceof RvPanel3D )
				panel.m_mouseDirectionSpeedZoom = val;
	}

	public void setMouseZoomIsInvertInPanel3D(boolean invert) {
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D", invert);
		for( RvPanel panel : m_panels )
			if( panel instanceof RvPanel3D )
				panel.setMouseZoomIsInvert(invert);
	}

	/**
	 *  Sets whether the trash bin is used
	 */
	public void setUseTrashBin(boolean val) {
		m_configManager.setConfigurationItem("USE TRASHBASKET", val);
		// The value is both persisted in the config manager and pushed to the runtime flag.
		setbUseTrashBasket(val);
	}

	/**
	 *  Sets whether the trash bin is emptied on exit
	 */
	public void setEmptyTrashBinOnExit(boolean val) {
		m_configManager.setConfigurationItem("EMPTY TRASHBASKET ON EXIT", val);
		setbEmptyTrashBasketOnExit(val);
	}

	// ####################### SITE.BROWSER or GROUP.BROWSER#################################################### //

	public void writeXML_SiteStructureTreeview(Document doc, Element xml_parentElem) {

		if( m_siteBrowser == null )
			return;
		Element xml_main = doc.createElement("siteStructureTreeview");
		xml_parentElem.appendChild(xml_main);
		// One element is written per model column, including hidden ones, so the reader can
		// restore visibility by model index.
		int nbcol = m_siteBrowser.getModel().getColumnCount();
		for( int i = 0; i < nbcol; i++ ) {
			Boolean b = false;
			int w = 40;
			// A model column that is not shown maps to view index -1. It is saved as invisible
			// with a width of 40, because a hidden column has no view width to read.
			int viewindex = m_siteBrowser.convertColumnIndexToView(i);
			if( viewindex > -1 ) {
				TableColumnExt colext = m_siteBrowser.getColumnExt(viewindex);
				w = colext.getWidth( );
				b = true;
			}
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute( "index", String.valueOf(i) );
			xml_el.setAttribute( "width", String.valueOf(w) );
			xml_el.setAttribute( "visible", String.valueOf(b) );
			xml_main.appendChild(xml_el);
		}
	}

	public void readXML_SiteStructureTreeview(Element doc) {
		if( m_siteBrowser == null )
			return;
		int index = -1;
		try {
			// If there is no saved section, the current column layout is left untouched.
			Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "siteStructureTreeview");
			if( XMLsiteStructureTreeview == null )
				return;
			int nbcol = m_siteBrowser.getModel().getColumnCount();
			TableColumnModelExt columnModel = (TableColumnModelExt) m_siteBrowser.getColumnModel();
			List<TableColumn> allColumnsList = columnModel.getColumns(true);
			TableColumnExt colext = null;

			NodeList items = XMLsiteStructureTreeview.getElementsByTagName( "column" );
			if( items != null && items.getLength( ) > 0 ) {
				for( int i = 0; i < items.getLength( ); i++ ) {
					Element el = (Element) items.item(i);
					String name = "",  value = "", visi = "" ;
					if( el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible")) {
						name = RvXmlHelper.getTextAttribute(el, "index");
						value = RvXmlHelper.getTextAttribute(el, "width");
						visi = RvXmlHelper.getTextAttribute(el, "visible");
						// A non-numeric index or width throws NumberFormatException here, and the
						// catch below logs it and abandons the remaining columns. Columns already
						// applied keep their new settings.
						index = Integer.parseInt(name);
						int width = Integer.parseInt(value);
						Boolean visible = Boolean.parseBoolean(visi);
						// Example: a stored entry index=0, width=75 is applied as width 200. Any
						// other width for column 0 is kept as stored.
						if(index == 0 && width == 75)
							width = 200;	// first column stored with width 75 is widened
						// Only the upper bound is checked. A negative index, or one past the size
						// of allColumnsList, throws and ends the loop through the catch.
						if( index < nbcol ) {
							// getColumns(true) includes hidden columns, so the list is indexed by
							// model position, which matches the index written by
							// writeXML_SiteStructureTreeview.
							colext = (TableColumnExt) allColumnsList.get(index);
							if( colext != null ) {
								colext.setVisible(visible);
								colext.setPreferredWidth(width);
							}
						}
					}
				}
			}
		} catch( Exception e ) {
			Rvlog.logger.error(e.getMessage() );
		}
	}

	public void writeXML_GroupsTreeview(Document doc, Element xml_parentElem) {

		if( m_groupBrowser == null )
			return;
		Element xml_main = doc.createElement("groupsTreeview");
		xml_parentElem.appendChild(xml_main);
		// Same layout as the site browser: one entry per model column, with hidden columns written
		// as width 40 and visible false.
		int nbcol = m_groupBrowser.getModel().getColumnCount();
		for( int i = 0; i < nbcol; i++ ) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_groupBrowser.convertColumnIndexToView(i);
			if( viewindex > -1 ) {
				TableColumnExt colext = m_groupBrowser.getColumnExt(viewindex);
				w = colext.getWidth();
				b = true;
			}
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute("index", String.valueOf(i));
			xml_el.setAttribute("width", String.valueOf(w));
			xml_el.setAttribute("visible", String.valueOf(b));
			xml_main.appendChild(xml_el);
		}
	}

	/**
	 * Unlike readXML_SiteStructureTreeview, this has no try/catch, so a malformed index or width
	 * propagates to the caller.
	 */
	public void readXML_GroupsTreeview(Element doc) {

		// Reading the section before checking the browser means an absent section returns early
		// either way.
		Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "groupsTreeview");
		if( XMLsiteStructureTreeview == null )
			return;

		if( m_groupBrowser == null )
			return;
		int nbcol = m_groupBrowser.getModel().getColumnCount();
		TableColumnModelExt columnModel = (TableColumnModelExt) m_groupBrowser.getColumnModel();
		List<TableColumn> allColumnsList = columnModel.getColumns(true);
		TableColumnExt colext = null;
		NodeList items = XMLsiteStructureTreeview.getElementsByTagName("column");
		if( items != null && items.getLength( ) > 0 ) {
			for( int i = 0; i < items.getLength( ); i++ ) {
				Element el = (Element)items.item(i);
				String name = "",  value = "", visi = "" ;
				if( el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible") )  {
					name = RvXmlHelper.getTextAttribute(el, "index");
					value = RvXmlHelper.getTextAttribute(el, "width");
					visi = RvXmlHelper.getTextAttribute(el, "visible");
					int index = Integer.parseInt(name);
					int width = Integer.parseInt(value);
					if( index == 0 && width == 75 )
						width = 200; // first column stored with width 75 is widened
					Boolean visible = Boolean.parseBoolean(visi);
					// Both bounds on the high side are checked here, so a stored index past the
					// column list is skipped. A negative index is still not guarded.
					if( index < nbcol && index < allColumnsList.size() ) {
						colext = (TableColumnExt) allColumnsList.get(index);
						if( colext != null ) {
							colext.setVisible(visible);
							colext.setPreferredWidth(width);
						}
					}
				}
			}
		}
	}

	// #################### CONVERT CONFIGURATION FILE XML TO NEW FORMAT  #################### //

	private static File convertConfigurationFileToNewFormat(String configFileName, String configFileNameOut) throws ParserConfigurationException, TransformerException {
		// Converts a config file whose items keep name, type and value as child elements into one
		// where each item carries them as attributes under a new "Configuration" root. Returns
		// null when the input cannot be parsed, and also when it holds no "item" element, since
		// the output file is only written inside that branch.
		File configFileSort = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document dom = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom2 = builder.newDocument();
		File configFile = new File(configFileName);

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();

		// Parse failures are only logged at debug level; dom then stays null and the method
		// returns null, so callers must handle a null result rather than expect an exception.
		try {
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(configFile);
		} catch( ParserConfigurationException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		} catch( SAXException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		} catch( IOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		if( dom == null )
			return null;

		// Normalizing merges adjacent text nodes, so the text read from name, type and value comes
		// back whole rather than split.
		dom.getDocumentElement().normalize();
		Element docEle = dom.getDocumentElement();

		Element docEle2 = dom2.createElement("Configuration");
		dom2.appendChild(docEle2);

		NodeList items = docEle.getElementsByTagName("item");
		if( items != null && items.getLength( ) > 0 ) {
			for( int i = 0; i < items.getLength( ); i++ ) {
				Element el = (Element)items.item(i);
				Element el2 = dom2.createElement("item");
				docEle2.appendChild(el2);
				// Values are trimmed, so surrounding whitespace in the source file does not
				// survive the conversion.
				String value = RvXmlHelper.getTextValue(el, "value").trim();
				String type = RvXmlHelper.getTextValue(el, "type").trim();
				String name = RvXmlHelper.getTextValue(el, "name").trim();
				el2.setAttribute( "name", name );
				el2.setAttribute( "type", type );
				el2.setAttribute( "value", value );
			}
			DOMSource source = new DOMSource(dom2);
			configFileSort = new File(configFileNameOut);
			StreamResult sortie = new StreamResult(configFileSort);
			// A Transformer with no stylesheet writes the tree as it is; these properties only
			// control the output form. The indent-amount key is read by the Apache-based
			// transformer and gives two-space nesting.
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(source, sortie);
		}
		return configFileSort;
	}

}
