package main;
import app.appstate.RvAppState;
import app.project.RvProjectManager;
import bibliothek.gui.DockFrontend;
import cysabex.DF_3DView;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;
import io.xml.RvXmlHelper;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import pov.RvLocator;
import pov.RvPov;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tasks.RvTask;
import util.RvDebug;
import util.RvNonTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;
import view.threed.RvPanel3D;

public class MySurvey_Core {

	@Deprecated
	private @NotNull MySurveyConfiguration	mySurvey_Config;
	
	@NotNull
	private MySurveyAppState	m_appState;
	
	@NotNull
	private DockFrontend						mainfrontend;
	@Nullable
	private DF_PovView[]						df_PovViews				= null;
	@Nullable
	private DF_3DView[]							df_3DViews				= null;
	private @Nullable DF_SiteLevelView			m_dfSiteNode			= null;
	
	
	/**
	 * Closes the logger before touching log files, so the last error log is no longer held open
	 * when it is checked and deleted.
	 */
	private void shutdownLogs() {
		Rvlog.logger.exit();
		Rvlog.release();
		boolean success = false;
		File errlogFile = mySurvey_Config.get_APP_LastErrlogfile().toFile();
		if(errlogFile.exists()) {
			double bytes = errlogFile.length();
			// Only an error log with zero bytes is removed. The Files.delete retry is there to log
			// the reason when File.delete reports failure.
			if(bytes==0d) {
				// no bytes the last file, I want to delete it ...
				success = errlogFile.delete();
				if(!success) {
					System.err.println("can't delete empty error log file : "+mySurvey_Config.get_APP_LastErrlogfile());
					try {
						Files.delete(errlogFile.toPath());
					} catch (IOException e) {
						if(Rvlog.logger!=null) Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
			}
		}
		// keep only the 10 last log files :
		Rvlog.deleteOldestLogs(10);
		
		// delete ${sys
		String fname = "${sys";
		// In a development environment the file sits in the parent of the application path.
		// Otherwise it is appended directly to the application path, with no separator added.
		if(RvDebug.isDevelopmentEnvironment()) {
			File appPath = new File(mySurvey_Config.get_APPLICATION_PATH());
			String parentFolder = appPath.getParent();
			fname = parentFolder + File.separator + fname;
		} else {
			fname = mySurvey_Config.get_APPLICATION_PATH() + fname;
		}
		
		File f = new File(fname);
		if(f.exists()) f.delete();
	}

	
	public void ChargementVuesTermine(RvConfigurationManager mgr) {
		
		String locName = "";
		RvTask task = (RvTask)mgr.getConfigurationItem("TASK");
		// -1 or less means no point of view view is concerned, and then nothing is updated.
		int index = ((Integer)mgr.getConfigurationItem("POVviewIndex")).intValue();
		if(index > -1) {
			DF_PovView df = df_PovViews[index];
			RvPanelPointOfView povpanel  = df.panel();
			if( povpanel.locator() != null ) {
				locName = " ("+povpanel.locator().name()+")";
			}
			// Labels are 1-based for display: index 0 is shown as 1.
			task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")+(index + 1)+locName);
			df.setTitleAccordingToCurrentLocator();
			// met a jour les boutons :
			df.updateButtons();
			// affiche/ferme la docked frame :
			if(povpanel.isShown()) {
				df.doShow(false);
			} else {
				df.closeLocator();
			}
		}
	}

	
	public void scheduleReadXML(Path fileinPath) {
		// The read is deferred until the app state is ready, and it runs with no progress task.
		RvAppState.whenReady(appState -> readXML(fileinPath, null), new RvNonTranslation("App.xml ..."));
	}
	
	public boolean readXML(@NotNull Path pathXML, @Nullable RvTask task) {
		try( InputStream inputStream = Files.newInputStream(pathXML) ) {
			return readXML(inputStream, task);
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	/**
	 * Returns false only when the stream cannot be parsed. After parsing it always returns true,
	 * even when sections are missing or later config reading throws. Sections are read in a fixed
	 * order: project, point of view docks, 3D views, site level view, main frame bounds, then
	 * config and treeviews.
	 */
	public boolean readXML(@NotNull InputStream inputStream, @Nullable RvTask task) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		Document dom = null;
		try {
			// no DOCTYPE, so no external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();
			dom = db.parse(inputStream);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}		 
		
		if(dom == null) return false;
		Rvlog.logger.debug("app.xml : dom.getDocumentElement().normalize();");
		dom.getDocumentElement().normalize();
		Element docEle = dom.getDocumentElement();
		
		NodeList povviewnodes = docEle.getElementsByTagName("povview");
		
		RvProjectManager.getCurrent().readXML(docEle);
		
		// point of view docks
		if( Feature.ReadUserFrontend.isAvailable()
				&& df_PovViews != null
				&& !RvUtil.isNullOrEmpty(povviewnodes)) {
			for(int i = 0 ; i < povviewnodes.getLength() ; i++) {
				Element el = (Element)povviewnodes.item(i);
				int index = RvXmlHelper.getIntValue(el, "index");
				// An index past the array is skipped. A negative index is not caught here and
				// would throw.
				if(index >= df_PovViews.length)
					continue;
				DF_PovView povViewDF = df_PovViews[index];
				if(povViewDF != null) {
					String locName = povViewDF.getLocatorNameAddition();
					if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.42")+(index + 1)+locName);
					Rvlog.logger.info( Translation.getString("MySurvey_Core.ttc.42")+(index + 1)+locName);
					if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.41")+(index + 1)+locName);
					povViewDF.readXML(el, task);
				}
			}
		} else {
			// The progress task still advances by one step when the point of view section is
			// skipped, so the task's step count matches either way.
			if(task!=null) task.step(null);
		}
		
		
		Rvlog.logger.debug("app.xml : docEle.getElementsByTagName(view3D)");
		NodeList view3Dnodes = docEle.getElementsByTagName("view3D");
		if(getViews3D() != null && appState().canDisplay3DPanel() && view3Dnodes != null && view3Dnodes.getLength() > 0) {
			for(int i = 0 ; i < view3Dnodes.getLength() ; i++) {
				Element el = (Element)view3Dnodes.item(i);
				// -1 marks an index that could not be read; such elements are skipped along with
				// indexes past the array.
				int index = -1;
				try {
					index = RvXmlHelper.getIntValue(el, "index");
				} catch(Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
				if(index == -1 || index >= getViews3D().length) {
					continue;
				}
				RvPanel3D panel3D = getView3D(index).panel();
				if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.43")+(index+1));
				Rvlog.logger.debug("app.xml : df_3DView["+index+"].panel().readXML");
				panel3D.readXML(el, task);
				if(panel3D.isShown()) {
					df_3DViews[index].doShow();
				} else {
					getView3D(index).doClose();
				}
			}
		}
		
		// In a mode without a 3D panel, every 3D dock is closed even if app.xml says it was shown.
		if( !appState().canDisplay3DPanel() && getViews3D() != null ) {
			for(int i = 0 ; i < getViews3D().length ; i++) {
				// je n'ai pas de panel3D dans ce mode => s'il existe, je le ferme
				getView3D(i).doClose();
			}
		}
		
				
		
		// sitelevelview
		NodeList sitelevelviewnodes = docEle.getElementsByTagName("sitelevelview");
		if(!RvUtil.isNullOrEmpty(sitelevelviewnodes)) {
			Element el = (Element)sitelevelviewnodes.item(0);
			if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.45"));
			RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null ? m_dfSiteNode.getSiteNodeContainer() : null;
			if(siteNodeContainer != null) siteNodeContainer.readXML(el);
			// Showing or closing the dock and the default dock layout run later on the Swing event
			// thread, after the XML state has been applied to the container.
			SwingUtilities.invokeLater(() -> {
				if(siteNodeContainer != null && siteNodeContainer.isShown()) {
					m_dfSiteNode.doShow();
				} else if(m_dfSiteNode != null) {
					m_dfSiteNode.doClose();
				}
				showHideDefaultDocks();
			});
		}

		// main frame size & location
		if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.46"));
		NodeList mainframenodes = docEle.getElementsByTagName("mainframe");
		if(mainframenodes != null && mainframenodes.getLength() > 0) {
			Element el = (Element)mainframenodes.item(0);

			// A missing tag here yields whatever RvXmlHelper.getIntValue returns. Bounds are set
			// before the extended state so that a maximized frame keeps these as its restore
			// bounds.
			int extendedState = RvXmlHelper.getIntValue(el, "extendedstate");
			int x = RvXmlHelper.getIntValue(el, "x");
			int y = RvXmlHelper.getIntValue(el, "y");
			int w = RvXmlHelper.getIntValue(el, "w");
			int h = RvXmlHelper.getIntValue(el, "h");

			getFrame().setBounds(x, y, w, h);
			getFrame().setExtendedState(extendedState);
		}
		
		if(task!=null) task.setLabelText(Translation.getString("MySurvey_Core.ttc.47"));
		// A failure in config or treeview reading is logged but does not make the load fail.
		try {
			mySurvey_Config.readXML(docEle);
			m_appState.readXML_SiteStructureTreeview(docEle);
			m_appState.readXML_GroupsTreeview(docEle);
		} catch (Throwable e) {
			Rvlog.logger.error("a riiveeer");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
		
		return true;
	}
	
	public void writeXML_APP(String fileoutName) {
		writeXML_APP( Paths.get(fileoutName) );
	}
	
	public void writeXML_APP(Path pathOut) {
		try {
			StreamResult result = new StreamResult(pathOut.toFile());
	
			writeXML_APP(result);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing the app.xml file : ");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
	}
	
	public void writeXML_APP(DataOutputStream streamOutput) {

		try {
			StreamResult result = new StreamResult(streamOutput);
			
			writeXML_APP(result);
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing the app.xml to the stream.");
			Rvlog.logger.error( Rvlog.toString(e) );
		}
	}
	
	/**
	 * If the config cannot be written, the method returns before anything is transformed, and the
	 * target is left without output.
	 */
	private void writeXML_APP(StreamResult result) throws ParserConfigurationException, TransformerException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;

		docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
		// create the Context application
		Element xml_ApplicationContext = doc.createElement("ApplicationContext");
		doc.appendChild(xml_ApplicationContext);

		if(!mySurvey_Config.writeXML(xml_ApplicationContext)) {
			Rvlog.logger.error("There was an error writing app.xml. aborting.");
			Rvlog.logger.error(">> Please read log above.");
			return;
		}
		
		// povView(s)
		if(df_PovViews != null) {
			for(int i = 0 ; i < df_PovViews.length ; i++) {
				RvPanelPointOfView panel = df_PovViews[i].panel();
				panel.writeXML(doc, xml_ApplicationContext);
			}
		}

		// 3Dview
		if(getViews3D() != null) {
			for(int i = 0 ; i < getViews3D().length ; i++) {
				RvPanel3D panel = getView3D(i).panel();
				panel.writeXML(doc, xml_ApplicationContext);
			}
		}
		
		// map2D
		RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null ? m_dfSiteNode.getSiteNodeContainer() : null;
		if(siteNodeContainer != null) siteNodeContainer.writeXML(doc, xml_ApplicationContext);

		RvProjectManager.getCurrent().writeXML_APP(xml_ApplicationContext);

		// main frame size
		Element xml_mainframe = doc.createElement("mainframe");
		xml_ApplicationContext.appendChild(xml_mainframe);

		Element xml_mainframe_extendedstate = doc.createElement("extendedstate");
		xml_mainframe_extendedstate.appendChild(doc.createTextNode(String.valueOf(getFrame().getExtendedState())));
		xml_mainframe.appendChild(xml_mainframe_extendedstate);

		Element xml_mainframe_x = doc.createElement("x");
		xml_mainframe_x.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getX()))));
		xml_mainframe.appendChild(xml_mainframe_x);

		Element xml_mainframe_y = doc.createElement("y");
		xml_mainframe_y.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getY()))));
		xml_mainframe.appendChild(xml_mainframe_y);

		Element xml_mainframe_w = doc.createElement("w");
		xml_mainframe_w.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getWidth()))));
		xml_mainframe.appendChild(xml_mainframe_w);

		Element xml_mainframe_h = doc.createElement("h");
		xml_mainframe_h.appendChild(doc.createTextNode(String.valueOf(String.valueOf(getFrame().getHeight()))));
		xml_mainframe.appendChild(xml_mainframe_h);
		
		
		m_appState.writeXML_SiteStructureTreeview(doc, xml_ApplicationContext);
		m_appState.writeXML_GroupsTreeview(doc, xml_ApplicationContext);
		
		// Null nodes are removed before serialization, once every section has been appended.
		RvXmlHelper.deleteNullNode(doc);
		
		// write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // This is the Apache/JDK-specific property; it sets the indent width, because INDENT alone
        // leaves that width to the implementation.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
	}
	
	/**
	 * Writes the binary layout in a fixed order that a reader must consume the same way: app
	 * state, then "povview1" with its locator name, or a single space if it has none, and
	 * "opened"/"closed", the same for "povview2", an optional "sitelevelview" block, then extended
	 * state, x, y, width and height as ints. The method assumes df_PovViews holds at least two
	 * entries.
	 */
	public void write(DataOutputStream out) throws IOException {
		m_appState.write(out);
		
		String opened = "opened";
		String closed = "closed";

		// first point of view
		RvPanelPointOfView panel = df_PovViews[0].panel();
		out.writeUTF("povview1");
		RvPov pov1 = panel.canvas().getPointOfView();
		RvLocator locator = pov1.usedLocator();
		if( locator != null )
			out.writeUTF(locator.name());
		else 
			out.writeUTF(" ");
		
		if(mainfrontend.isShown(df_PovViews[0]))
			out.writeUTF(opened);
		else
			out.writeUTF(closed);

		// second point of view
		panel= df_PovViews[1].panel();
		out.writeUTF("povview2");
		pov1 = panel.canvas().getPointOfView();
		locator = pov1.usedLocator();
		if( locator != null )
			out.writeUTF(locator.name());
		else 
			out.writeUTF(" ");
		
		if(mainfrontend.isShown(df_PovViews[1]))
			out.writeUTF(opened);
		else
			out.writeUTF(closed);
		
		// site level view
		RvSiteNodeContainer siteNodeContainer = m_dfSiteNode != null ? m_dfSiteNode.getSiteNodeContainer() : null;
		// The "sitelevelview" block is written only when a container exists, so a reader has to
		// check for this tag rather than expect it at a fixed position.
		if(siteNodeContainer != null) {
			out.writeUTF("sitelevelview");
			out.writeUTF( siteNodeContainer.currentUrl().toString() );

			if(isVisibleViewMap2D()) 
				out.writeUTF(opened);
			else 
				out.writeUTF(closed);
		}
		

		// frame size & location
		out.writeInt(getFrame().getExtendedState());
		// The frame is switched to NORMAL after its extended state is recorded, so the x, y, w and
		// h that follow are the restored bounds, not the maximized ones. This changes the visible
		// frame as a side effect.
		getFrame().setExtendedState(JFrame.NORMAL);
		out.writeInt(getFrame().getX());
		out.writeInt(getFrame().getY());
		out.writeInt(getFrame().getWidth());
		out.writeInt(getFrame().getHeight());
	}
}
