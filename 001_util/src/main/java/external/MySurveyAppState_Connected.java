/*
 * Connects the survey application to an external program that sends it action maps and receives
 * status messages back. A shared static connection, opened on the port from the "initialize"
 * action, carries the traffic. AcceptParams logs each incoming map and passes it to DoAction,
 * which selects a floor or station, looks at a point, shows, hides or colours imported models,
 * resolves annotation paths, loads a building, or downloads and imports model archives; any action
 * it does not handle goes on to the parent state. Imported models are tracked by id in
 * m_loadedRvms, whose LoadedModelInfo records the group each model fills and its loading state.
 * Subclasses supply the zip streams, path splitting, system group, status panel and status
 * content.
 */
package external;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureAdapter;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.util.Pair;

import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;
import notifications.NullNotification;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import pov.RvLocator;

import resource.IStreamSupplier;

import rv3D.NotNull;

import tasks.RvTask;
import tasks.RvTaskImportUniqueFile;

import tuples.Points;

import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;
import view.gen.RvScenegraphManagerLight;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteNodeContainer;

public abstract class MySurveyAppState_Connected extends MySurveyAppState
{

	/**
	 * Both templates take two arguments, the title and the body, and createItemPopUpContent passes
	 * the same RF string to each; the STRONG form is used when the item's own name matches the RF
	 * pattern.
	 */
	static final String HTML_POPUP_STRONG = "<HTML><HEAD><TITLE>%s</TITLE></HEAD><BODY><P>RF : <STRONG>%s</STRONG></P></BODY></HTML>";
	static final String HTML_POPUP = "<HTML><HEAD><TITLE>%s</TITLE></HEAD><BODY><P>RF : %s</P></BODY></HTML>";


	/**
	 * A model is UNKNOWN when registered, LOADING while loadMSZ imports it, OK or ERROR when the
	 * import ends, and DELETED once the listener from addGroupStructureListener sees its group
	 * removed.
	 */
	public static enum LoadingState
	{
		UNKNOWN,
		OK,
		ERROR,
		LOADING,
		DELETED
	}

	/**
	 * Gets or sets the single connection instance of MySurveyAppState.
	 */
	protected static MySurveyExternalConnection s_bidirectionnalConnection;


	/**
	 * initialise la connexion.
	 *
	 * @param c the new connection.
	 */
	public static void InitConnection(MySurveyExternalConnection c)
	{
		s_bidirectionnalConnection = c;
	}

	/**
	 * Gets the bidirectional connection.
	 * @exception IllegalStateException If the connection was not initialized yet.
	 * @return the bidirectional connection.
	 */
	public static MySurveyExternalConnection bidirectionnalConnection()
	{
		// InitConnection must run before any action, status send or SetPort call, because each of
		// them reaches the connection through this check.
		if(s_bidirectionnalConnection == null)
			throw new IllegalStateException("A connected MySurvey needs a connexion, please call InitConnection at the earliest time possible.");
		return s_bidirectionnalConnection;
	}

    public static final int DEFAULT_PORT = 14779;
	/**
	 * Changed by the "port" entry of an initialize action and by SetPort; the port is read only
	 * when a connection is first opened.
	 */
	protected static int PORT = DEFAULT_PORT;

	protected static final List<Pair<Map<String, String>, Consumer<Map<String, String>>>> s_messageQueue = new ArrayList<Pair<Map<String, String>, Consumer<Map<String, String>>>>();

	/**
	 * Keyed by the id argument of loadMSZ; getImportedGroup and doActionOnSelection read it to
	 * find the group a model was imported into.
	 */
	protected Map<String, LoadedModelInfo> m_loadedRvms = new HashMap<String, LoadedModelInfo>();

	/**
	 * Each model id keeps one of these across reloads, so a second load of the same id finds the
	 * earlier group, empties it and imports into it again.
	 */
	protected static class LoadedModelInfo
	{
		public LoadingState state = LoadingState.UNKNOWN;

		public final String displayName;
		public final String modelId;
		public RvDEItemGroup containingGroup;
		public RvGroupStructureNode containingGroupNode;



		public LoadedModelInfo(String displayName, String docId)
		{
			this.displayName = displayName;
			this.modelId = docId;
		}
	



	}

	protected RvLocator[] m_lastStations = new RvLocator[2];
	protected String m_lastSelectionPath;
	protected RvSiteStructureNode[] m_previousFloors = new RvSiteStructureNode[2];
	protected LoadedModelInfo m_previousSelectedModel;

	protected boolean m_siteStructureLoaded;

	/**
	 * Borderless window showing a centred, animated waiting message; doShow starts the animation
	 * thread and doHide ends it.
	 */
	protected static class WaitWindow extends JWindow
	{

		private JLabel m_label;

		public WaitWindow()
		{
			m_label = new JLabel("<html>...<br />Viewport launching : Please wait<br />...</html>");
			this.getContentPane().add(m_label);
			this.pack();
		}

		
		public void doShow(String text)
		{
			this.setVisible(true);
			this.toFront();
			this.setLocationRelativeTo(null);
			// The animation loop runs on its own thread because it sleeps between frames and exits
			// only when the window is hidden.
			new Thread(()-> {animateLabel(text);}).start();
			
		}
		public void doHide()
		{
			this.setVisible(false);
		}

		/**
		 * Cycles the dots on both sides of the text through one, two and three each 300 ms,
		 * repacking and re-centring the window because the label width changes.
		 */
		private void animateLabel(String text)
		{
			text = "...<br />" + text + "<br />...";
			while(this.isVisible())
			{
				// Example: "...<br />T<br />..." becomes ".<br />T<br />.", then "..<br />T<br
				// />..", then "...<br />T<br />...", and the cycle restarts.
				if(text.endsWith("..."))
				{ 
					text = text.replace("...", ".");
				}
				else
				{ 
					text = "." + text + ".";
				}
				m_label.setText("<html><center>"+ text + "</center></html>");	
				this.pack();
				this.setLocationRelativeTo(null);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					Rvlog.errorf(Rvlog.toString(e));
				}

			}
			// Once doHide makes the window invisible, the loop ends and the window is disposed, so
			// a WaitWindow cannot be shown again afterwards.
			this.dispose();
		}
	}

	/**
	 * retourne {@link #bidirectionnalConnection()}
	 * @return the bidirectional connection
	 */
	public MySurveyExternalConnection connection() {
		return bidirectionnalConnection();
	}




	/**
	 * The log level depends on the action: status queries and station flags go to debug and
	 * everything else to the normal log. Only "initialize" is routed differently, because it also
	 * has to open the connection.
	 */
	@Override
	public boolean AcceptParams(Map<String, String> hashMap, RvConfigurationManager mgr)
	{
		String action = hashMap.getOrDefault("action", "");
		int count = extractParamCount(hashMap);
		Rvlog.logf("action {0} | parameters counted {1}", action, count);
		if("GetCurrentStatus".equalsIgnoreCase(action))
			Rvlog.debugf(hashMap.toString());
		else if("stationflags".equalsIgnoreCase(action))
			Rvlog.debugf(hashMap.toString());
		else if("LoadModel".equalsIgnoreCase(action))
			Rvlog.logf(hashMap.toString());
		else
			Rvlog.logf("accepting parameters : {0}", hashMap);

		if("initialize".equalsIgnoreCase(action))
			return doInitAction(hashMap, action, count);
		else
			return DoAction(action, count, hashMap, mgr);
	}

	/**
	 * Always returns true, even when the port does not parse or the connection fails, so the
	 * sender never sees an initialize rejected.
	 */
	private boolean doInitAction(Map<String, String> hashMap, String action, int count)
	{
		try
		{
			// The action itself is deferred until the application is ready; DoAction has no case
			// for "initialize", so that map ends up with the parent's AcceptParams.
			this.whenReady(as->DoAction(action, count, hashMap, null), new RvNonTranslation("Init Arg"));
			if(hashMap.containsKey("port"))
			{ 
				String port = hashMap.get("port");
				try
				{ 
					PORT = Integer.parseInt(port);
				}
				catch (NumberFormatException e) 
				{
					Rvlog.errorf("Error setting port, couldn't parse '{0}' as a valid port", port);
				}
			}
			// The connection is opened on a new thread so the caller is not blocked; a failed
			// connect is only logged, and hasConnected stays false for a later attempt.
			if(!bidirectionnalConnection().hasConnected())
			{
				Runnable r = ()-> 
				{
					try
					{
						bidirectionnalConnection().connect(PORT);
					}
					catch (Exception e)
					{
						Rvlog.errorf("Error connecting to the websocket.");
						Rvlog.errorf(Rvlog.toString(e));
					}
				};
				new Thread(r).start();
			}	
		}
		catch(Exception e)
		{
			Rvlog.errorf(e.getMessage());
			Rvlog.errorf(Rvlog.toString(e));	
		}
		return true;
	}

	/**
	 * A missing or empty "count" gives 0, as does a value that does not parse (which is also
	 * logged); a negative number is returned unchanged, so loadModels then loads nothing.
	 */
	protected static int extractParamCount(Map<String, String> hashMap)
	{
		int count = 0;
		try
		{ 
			String s = hashMap.get("count");
			if(!RvUtil.isNullOrEmpty(s))
				count = Integer.parseInt(s);
		}
		catch(NumberFormatException e)
		{ 
			Rvlog.warnf("couldn't parse 'count' as an int. Assuming 0.");
		}
		return count;
	}

	
	@Override
	public void appReady(RvTask task)
	{
		// The parent setup runs first, so the core exists before the status component is added to
		// its toolbar.
		super.appReady(task);
		
		//add the icon of the connection logo on the  bar
		Component connexionStatus = createStatusPanel();
		if(connexionStatus != null)
			getCore().addToolBarRight(connexionStatus);
	}
	
	protected abstract Component createStatusPanel();



	/**
	 * Dispatches the given action to its handler; unhandled actions are passed on to the parent.
	 * @param action
	 * @param iCount
	 * @param args
	 * @param mgr
	 * @return
	 */
	protected boolean DoAction(String action, int iCount, Map<String, String> args, RvConfigurationManager mgr)
	{
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvGroupStructure activeGroupStructure =  activeProject.getGroupStructure();
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		//now do whatever we want in real MySurvey depending on the value from action
		if(action != null)
		{
			// Matching is case-insensitive and several spellings share one handler, for example
			// "set-rf-regex" and "setrfregexp".
			String actionLowerCase = action.toLowerCase();
			Rvlog.logf("action called : {0}", actionLowerCase);
			switch(actionLowerCase)
			{
			case "set-rf-regex" :
			case "set-rf-regexp" :
			case "setrfregex" :
			case "setrfregexp" : 
				return regexAction(args);
			case "setfloor" :
				return setFloor(args, activeSiteStructure);
			case "setstation" :
				return setStation(args, activeSiteStructure);
			case "loadmodel":
			case "loadmodels" :
				return loadModels(args,  mgr, iCount);
			case "loadrvm":
			case "load-rvm":
				// Load-rvm actions are recognised but always report false without doing anything.
				return false;
			case "show-rvm" :
			case "showrvm" :
				// Show and hide share displayRvm; the flag is true only when the lower-cased
				// action contains "show".
				return displayRvm(args, activeProject,actionLowerCase.contains("show"));  
			case "hide-rvm" :
			case "hidervm" :
				return displayRvm(args, activeProject,actionLowerCase.contains("show"));
			case "color-rvm" :
			case "colorrvm" :
				return handleColorRvm(args, activeProject);	
			case "loadbuilding":
				return loadBuilding(args, mgr);
			case "lookat" :
				return lookAt(args, activeSiteStructure);
			case "locatepath":
			case "addselection":
			case "removeselection":
				return doActionOnSelection(args, activeGroupStructure, action);
			case "shutdown" :
				return shutdown();
			case "getcurrentstatus" :
			case "getcurrentstate" :
				getStatusMsg(mgr);
				return true;
			case "iscurentbuilding" : // misspelled variant is still accepted
			case "iscurrentbuilding" :
				return isCurrentBuilding(args, activeSiteStructure);
			}
			Rvlog.logf("Following action not handled! {0}", actionLowerCase);
		}
		else Rvlog.logf("no action defined ! (action is null)");
		
		// An action with no case here, or a null action, is handed to the parent state with the
		// same map and manager.
		return super.AcceptParams(args, mgr);
	}

	/**
	 * Gives false when there is no site structure or root name; a missing "building" argument also
	 * gives false, because equals(null) is false.
	 */
	private boolean isCurrentBuilding(Map<String, String> hashMap, RvSiteStructure activeSiteStructure)
	{
		String building = hashMap.get("building");
		if(activeSiteStructure != null && activeSiteStructure.operationalRootName() != null)
		{
			
			return activeSiteStructure.operationalRootName().equals(building);
			
		}
		return false;
	}

	private boolean shutdown()
	{
		try
		{ 
			// The core shutdown is queued on the Swing event thread, while disconnect runs right
			// away on the calling thread.
			SwingUtilities.invokeLater(getCore()::shutdown);
			bidirectionnalConnection().disconnect();
			return true;
		}
		catch(Exception e)
		{ 
			Rvlog.errorf("MSAppState_Co shutdown throw exception : {0}", e.getMessage());
			return false;
		}
	}

	private boolean handleColorRvm(Map<String, String> hashMap, RvProject activeProject)
	{
		try
		{
			//RvDE affect a group, with id iModelId
			String iModelId = hashMap.get("id");
			String id_color = hashMap.get("colorRVB");
			//path in model
			String path = "";
			if(hashMap.containsKey("path"))
				path = hashMap.get("path");
			Color color = null;
			// colorRVB must be "r,g,b" with values from 0 to 255, for example "255,0,128". Fewer
			// than three parts or an out-of-range value throws, which is caught and gives false; a
			// missing or empty value passes a null colour to setGroupColor.
			if(id_color != null && !id_color.equals(""))
			{
				String[] split = id_color.split(",");
				color = new Color(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]));
			}
			
			RvDEItemGroup group = getImportedGroup(iModelId, path, activeProject); 	
			if(group != null)
				ColorGroup(group, color);
			// True is returned even when no group matched the id, in which case nothing is
			// coloured.
			return true;
		}
		catch(Exception e)
		{ 
			Rvlog.errorf(Rvlog.toString(e));
			return false;
		}
	}

	private boolean regexAction(Map<String, String> hashmap)
	{
		String regex = hashmap.get("regex");
		try
		{ 
			// The new pattern replaces the global RF_REGEX read by findRF for every later import.
			// An empty or missing regex leaves it as it is and still returns true; invalid syntax
			// returns false.
			if(regex != null && !"".equals(regex))
				RvBaseOBS.RF_REGEX = Pattern.compile(regex);
			return true;
		}
		catch(Exception e)
		{ 
			Rvlog.errorf("Error setting regex, couldn't parse '{0}' as a valid regex", regex);
			return false; 
		}
	}

	private boolean displayRvm(Map<String, String> args, RvProject activeProject, boolean display)
	{
		try
		{
			//RvDE affect a group, with id iModelId
			String iModelId = args.get("id");
			//path in model
			String path = "";
			if(args.containsKey("path"))
				path = args.get("path");

			RvDEItemGroup group = getImportedGroup(iModelId, path, activeProject); 	
			// Unlike handleColorRvm, an unknown id or path is reported as false.
			if(group == null)
				return false;

			SetGroupVisible(group, display);

			return true;
		}
		catch(Exception e)
		{ 
			Rvlog.errorf(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Models come as numbered argument groups "0_fileName", "0_modelId", "0_renderModePano" and so
	 * on, up to iCount. Each one ends as either a success or an error, and the method blocks until
	 * the two counters together reach iCount.
	 */
	private boolean loadModels(Map<String, String> args, RvConfigurationManager mgr, int iCount)
	{

		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		AtomicInteger ok = new AtomicInteger(0);
		AtomicInteger errors = new AtomicInteger(0);
		try 
		{
			Map<String, IStreamSupplier> data = LoadZips(args);
			//load all model
			for(int i = 0; i < iCount; i++ )
			{
				String num = String.valueOf(i);
				String iFilename = args.get(num + "_fileName");
				String iModelId = args.get(num + "_modelId");

				String iFilenameWithExt = iFilename;
				String ext = FilenameUtils.getExtension(iFilename);
				// A file name without an extension gets the MSZ extension, so "plan" is looked up
				// in the zip map as "plan" followed by mszDotExtension(), which subclasses may
				// override.
				if("".equals(ext))
				{
					iFilenameWithExt += this.mszDotExtension();
				}
				String renderModePano = args.get(num + "_renderModePano");
				String renderMode2D = args.get(num + "_renderMode2D");
				String rootPath = args.get(num + "_rootPath");

				IStreamSupplier file = data.get(iFilenameWithExt);
				InputStream is = (file != null) ? file.get() : null;

				if(is != null)
				{ 
					String ensureAppend = RvConfiguration.mySurveyObjectFilesExtension_compressed.ensureAppend(iFilenameWithExt, false);
					Path dataFolder = mainproject.getFullPathToDataFolder().toAbsolutePath().normalize();
					Path target = dataFolder.resolve(ensureAppend).normalize();
					// The normalised target must lie strictly inside the data folder; a name such
					// as "../x" resolves above it and is rejected as an error for that index.
					if(!target.startsWith(dataFolder) || target.equals(dataFolder))
					{
						Rvlog.errorf("could not load msz : {0} because the file name {1} is outside of the data folder", iModelId, iFilename);
						errors.incrementAndGet();
						if(mgr != null)
							mgr.setConfigurationItem(num + "_isOK", "false");
						continue;
					}
					File file_ = target.toFile();
					// The stream is written to a file in the data folder, replacing any earlier
					// file of that name; logResults or the error handler deletes it after the
					// import.
					try ( FileOutputStream out = new FileOutputStream(file_, false))
					{
						IOUtils.copy(is, out);
						out.flush();
					} 

					String id = iModelId;
					Function<Throwable, Boolean> handleIfErrorfn = t -> {
						Rvlog.errorf("could not load msz : {0} because following error :", id);
						Rvlog.errorf(Rvlog.toString(t));
						errors.incrementAndGet();
						if(mgr != null)
							mgr.setConfigurationItem(num + "_isOK", "false");
						RvUtilFile.deleteFile(file_.toPath());
						return false;
					};

					// Note the argument order: the file name is passed as loadMSZ's id parameter
					// and the model id as its name parameter. The import runs asynchronously; the
					// thenApply step counts the result, and exceptionally counts any exception
					// thrown in it or in the import.
					loadMSZ(file_, iFilename, iModelId, renderModePano, renderMode2D, rootPath)
					.thenApply(logResults(mgr, ok, errors, num, file_, id)).exceptionally(handleIfErrorfn );
				}
				else
				{ 
					Rvlog.errorf("could not load msz : {0} because the stream {1} was not present in checkout url", iModelId, iFilename);
					errors.incrementAndGet();
					if(mgr != null)
						mgr.setConfigurationItem(num + "_isOK", "false");
				}


			}
			//wait for all if all models are loaded
			while(errors.get() + ok.get() < iCount)
			{
				Thread.sleep(250);
			}
			Rvlog.logf("LoadModels : loaded {0} of {1} files", ok.get(), iCount);
			return true;	
		}
		catch(Exception e)
		{ 
			Rvlog.errorf(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Builds the completion step for one index: it bumps ok or errors once, writes "<index>_isOK"
	 * to the manager when there is one, deletes the temporary file on both outcomes, and passes
	 * the result through unchanged.
	 */
	private UnaryOperator<Boolean> logResults(RvConfigurationManager mgr,  AtomicInteger ok, AtomicInteger errors, String num, File file_, String id)
	{
		return b -> {
			Rvlog.logf("Start ending loading zip file with following result {0} ok = {1} | errors = {2} ", b, ok.get(), errors.get());
			if(Boolean.TRUE.equals(b))
			{
				ok.incrementAndGet();
				if(mgr != null)
					mgr.setConfigurationItem(num + "_isOK", "true");
				Rvlog.logf("loaded msz : {0}", id);
			}
			else
			{
				errors.incrementAndGet();
				if(mgr != null)
					mgr.setConfigurationItem(num + "_isOK", "false");
				Rvlog.errorf("could not load msz : {0}", id);
			}

			RvUtilFile.deleteFile(file_.toPath());
			return b;
		};
	}

	private boolean doActionOnSelection(Map<String, String> args, RvGroupStructure activeGroupStructure, String action)
	{

		// doSelect stays null for locatepath and is true for addselection and false for
		// removeselection; any non-null value leads to selectElement below, a null one to framing
		// the item in a point of view.
		Boolean doSelect = null;
		if(!action.toLowerCase().equals("locatepath"))
			doSelect = action.toLowerCase().equals("addselection");

		String path = args.get("annotationPath");
		String modelId = args.get("modelId");
		if(path == null)
			path = args.get("path");
		if(path == null)
			return false;
		// The walk starts at the group of the named model when it is known, under the plain id or
		// the id with the ".SMTModelMSZ" suffix, and otherwise at the root of the group structure.
		RvGroupStructureNode from = activeGroupStructure.root();
		LoadedModelInfo info = m_loadedRvms.get(modelId);
		if(info == null) // fall back to the id with the model file suffix
			info = m_loadedRvms.get(modelId.concat(".SMTModelMSZ"));
		if(info != null && info.containingGroupNode != null)
			from = info.containingGroupNode;
		ItemAndGroup found  = walkPath(path, from);

		RvDEItemGroup gpFound = RvUtil.defaultIfNull(found, f->f.group, null);

		RvDEItem itemFound = RvUtil.defaultIfNull(found, f->f.item, null);
		//if we are already on an element that is the one we wanted
		RvDEItem itemSelected = RvSelectionManager.getSelectedItem();
		//if we already have the selected items
		if(itemSelected != null && path.equals(itemSelected.getStringMetadata("PATH"))  )
			if(!(doSelect != null && doSelect))
				itemFound = itemSelected;

		//here we wouldn't have found an item, if we wanted one of its children
		if(itemFound == null && gpFound != null )
		{
			//here we took the first items into the group node of the path
			RvDEItem[] firstItemFound = new RvDEItem[]{null};
			// Takes only the first item the recursive visit reaches; later items return early
			// because the one-slot array already holds a value.
			gpFound.forAllItemsRecursive(item -> {
				if(firstItemFound[0] != null) return;

				firstItemFound[0] = item;
			});
			if(firstItemFound[0] != null)
				itemFound = firstItemFound[0];

		}
		if(itemFound != null)
		{

			// When no item was found but a group was, the group itself is selected, even for
			// locatepath.
			if(doSelect != null )
			{
				RvSelectionManager.getCurrent().selectElement(itemFound);
			}
			else
			{
				RvLocator bestVisibleLocator = showElementInPov(itemFound, null, true, false);
				if(bestVisibleLocator != null)
				{
					locatePovLocatorOnKeyPlan(bestVisibleLocator, false, false);
				}
			}		                	
		}
		else if(gpFound != null)
		{												
			RvSelectionManager.getCurrent().selectElement(gpFound);
		}


		// Returns false only when walkPath had no start node or no path; an empty walk result
		// still counts as true.
		if(found != null)
			return true;
		return false;
	}

	/**
	 * Takes "file" first and falls back to "building". A path ending in mysurvey.xml, in any case,
	 * is redirected to the site structure file in the sibling DATA folder, for example
	 * ".../p/MySurvey.xml" to ".../p/DATA/" plus SITE_STRUCTURE_XML.
	 */
	private boolean loadBuilding(Map<String, String> hashMap, RvConfigurationManager mgr)
	{
		try
		{
			String file = hashMap.get("file");
			if(file == null || file.equals(""))
				file = hashMap.get("building");

			if(file == null)
				return false;

			if(file.toLowerCase().endsWith("mysurvey.xml"))
			{ 
				Path path = Paths.get(file);
				file = path.getParent().resolve("DATA").resolve(RvSiteStructure.SITE_STRUCTURE_XML).toString();

			}
			// Any other file that does not end with the site structure name is refused before the
			// parent is asked to open it.
			if(!file.endsWith(RvSiteStructure.SITE_STRUCTURE_XML))
				return false;
			// The caller's map is changed in place: the file becomes "project" and "action" is
			// removed before the parent handles it.
			hashMap.put("project", file);
			hashMap.remove("action");
			return super.AcceptParams(hashMap, mgr);

		}
		catch (Throwable e) 
		{ 
			Rvlog.errorf(e.getMessage());
			return false;		
		}
	}

	private boolean lookAt(Map<String, String> hashMap, RvSiteStructure activeSiteStructure)
	{
		String lookatX;
		String lookatY;
		String lookatZ;
		// Accepts both the "lookat-x" and the "lookat_X" key styles; the dashed form is used
		// whenever "lookat-x" is present.
		if(hashMap.containsKey("lookat-x"))
		{ 
			lookatX = hashMap.get("lookat-x");
			lookatY = hashMap.get("lookat-y");
			lookatZ = hashMap.get("lookat-z");
		}
		else
		{ 
			lookatX = hashMap.get("lookat_X");
			lookatY =  hashMap.get("lookat_Y");
			lookatZ =  hashMap.get("lookat_Z");
		}
		boolean isAlreadyMotor = false;
		boolean isRelative = false;
		// system "motor" means the point is already in the target system, and "relative" means it
		// is relative to the current locator; any other value or no value means native
		// coordinates, converted with getCopyNatifToData.
		if(hashMap.containsKey("system"))
		{ 
			isAlreadyMotor = hashMap.get("system").toLowerCase().equals("motor");
			isRelative = hashMap.get("system").toLowerCase().equals("relative");
		}	
		try
		{ 
			IRvProject project = activeSiteStructure.getProject();
			// A missing coordinate makes parseDouble throw, which the Throwable catch turns into a
			// logged false.
			Points.Point3d whereInDataSyst = new Points.Point3d(Double.parseDouble(lookatX), Double.parseDouble(lookatY), Double.parseDouble(lookatZ));
			RvPanelPointOfView pov = RvPanelPointOfView.getLatestActive();
			RvLocator loc = (pov != null) ? pov.locator() : null;
			if(loc != null) 
			{
				if(isRelative)
				{ 
					// The relative point is converted in place, so whereInDataSyst keeps the same
					// object.
					loc.toAbsoluteCoordinates(whereInDataSyst);
				}
				else if( !isAlreadyMotor)
				{ 
					whereInDataSyst = project.getCopyNatifToData(whereInDataSyst, true);
				}
				// The camera stays at its current position and only the target changes, which is
				// why false is returned when no point-of-view panel is active.
				pov.canvas().setLookAt( pov.canvas().getCameraCoordinates(null), null, whereInDataSyst, project, true, true );
				return true;
			}
			Rvlog.errorf("no point of view is reachable");
		}
		catch(Throwable e)
		{ 
			Rvlog.errorf("error trying to lookat : {0}", hashMap.toString());
			Rvlog.errorf(Rvlog.toString(e));
		}

		return false;
	}

	private boolean setFloor(Map<String, String> hashMap, RvSiteStructure activeSiteStructure)
	{
		try
		{ 
			String floor = hashMap.get("floor");
			RvSiteStructureNode node = activeSiteStructure.getNodeByName(floor);
			RvSelectionManager.getCurrent().setSelectedSiteStructureNode(node);
			// The selection is updated before the level change, and false is returned when there
			// is no site node container.
			return siteNodeContainer() != null ? siteNodeContainer().goToSiteLevel(node, null, null, true) : false;
		}
		catch(Exception e)
		{
			Rvlog.errorf(e.getMessage());
			return false;
		}
	}

	private boolean setStation(Map<String, String> hashMap, RvSiteStructure activeSiteStructure)
	{
		try
		{
			String station = hashMap.get("station");
			// The name may denote a standard or a high-resolution station; the result goes to the
			// shared setStation with no point to look at.
			RvLocator loc = activeSiteStructure.getLocatorWhetherStandardOrHighReso(station);	

			setStation(loc, null);

			return true;
		}
		catch (Exception e1) 
		{ 
			Rvlog.errorf(e1.getMessage());
			return false;
		}
	}


	
	protected String mszDotExtension()
	{
		return RvUtilFormat.EXT_MSZ.getDotExt();
	}



	/**
	 * Subclasses supply the downloaded archives as streams keyed by file name with extension, as
	 * loadModels looks them up.
	 */
	protected abstract Map<String, IStreamSupplier> LoadZips(Map<String, String> args)  throws IOException, MalformedURLException;



	/**
	 * Returns null only for a missing path or start node; otherwise the subclass splits the path
	 * and the array overload does the walk.
	 */
	protected ItemAndGroup walkPath(String path, RvGroupStructureNode from)
	{
		if(from == null  || path == null)
			return null;
		String[] names = splitInputPath(path);

		return walkPath(names, from);
	}

	RvDEItemGroup getImportedGroup(String iModelId, String path,
			RvProject activeProject)
			{
		RvDEItemGroup group = null;

		// A known id uses its recorded group, which is null after the group was deleted. An
		// unknown id is looked for among the system group's children by the "3DS-ID" metadata that
		// createGroup sets.
		if(this.m_loadedRvms.containsKey(iModelId))
			group = m_loadedRvms.get(iModelId).containingGroup;
		else
		{
			RvGroupStructureNode parent = activeProject.getDE().getSystemGroup_createIfNeeded(this.getSystemGroup()).getGroupStructureNode();

			if(parent == null || parent.children().isEmpty())
				group = null;
			else
				for(RvGroupStructureNode child : parent.children())
				{
					if(iModelId.equals(child.getMetadata("3DS-ID")))
					{
						group = child.getItemGroup();
						break;
					}
				}


		}
		//IF PATH GET TO SUBGROUP
		if(path != null && !path.equals(""))
		{
			// A sub-path narrows the result to a group below the model group, and the model group
			// is kept when the walk finds no group there.
			RvGroupStructureNode from = group.getGroupStructureNode();
			ItemAndGroup ret =  walkPath(path, from);
			if(ret.group != null)
				group = ret.group;
		}
		return group;
			}

	/**
	 * Splits an input path into the names of its parts.
	 * @param path
	 * @return
	 */
	protected abstract String[] splitInputPath(String path);

	/**
	 * Descends through every name except the last two, skipping empty names and names with no
	 * match, then looks for the last name under the node reached.
	 */
	protected ItemAndGroup walkPath(String[] names, RvGroupStructureNode from)
	{
		ItemAndGroup ret = new ItemAndGroup();
		if(names.length < 2)//minimum 2 := name, model
			return ret;
		String lastName = names[names.length-1];

		// Example: for [A, B, C, D] the walk goes to A, then to B below it, and then searches D; C
		// is never looked up.
		String[] copyOfRange = Arrays.copyOfRange(names, 0, names.length - 2, String[].class);

		for(int i = 0; i < copyOfRange.length; i++)
		{
			String name = copyOfRange[i];
			if(!name.equals(""))
			{
				RvGroupStructureNode node = from.getFirstChildByName_BreadthFirst(name, null);
				if(node != null)
					from = node;
			}
		}

		// When the last name is a group node, its group is returned with the first item found in
		// it. Otherwise the current node's group is searched for the first item whose name equals
		// the last name exactly, and item stays null if none does.
		RvGroupStructureNode node = from.getFirstChildByName_BreadthFirst(lastName, null);
		RvDEItemGroup group = (node != null) ? node.getItemGroup() : null;
		if(group != null)
		{
			ret.item = group.getFirstFoundItemRecursive();
			ret.group = group;
		}
		else
		{ 
			ret.group = from.getItemGroup();
			if(ret.group != null )
			{
				RvDEItem[] itemPtr = new RvDEItem[] {null};
				ret.group.forAllItemsRecursive(
					item -> {
						if(itemPtr[0] != null) return;
						if(item.getName().equals(lastName))
						{
							itemPtr[0] = item;
						}
					}
				);
				ret.item = itemPtr[0];
			}

		}
		return ret;
	}
	/**
	 * Result holder for walkPath; either field may be null, and an empty holder means fewer than
	 * two names were given.
	 */
	protected static class ItemAndGroup
	{
		public RvDEItemGroup group;
		public RvDEItem item;
	}

/** 
 Handles command-line arguments: the station to load and the point to look at.
 * */
	public void callWithArgs(String[] args)
	{
		// Later arguments override earlier ones, so when a station is given twice the last one
		// wins.
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		Rvlog.debugf("new arguments for {0} : {1}", this, Arrays.toString(args));
		String station = "";
		Points.Point3d pointAtInCommonSystem = null;

		for(int i = 0; i < args.length; i++) 
		{
			String currentArg = args[i];
			switch(currentArg.toLowerCase())
			{
			case "-load" : 
			case "-loadstation" :
			case"-l" :
				station = "";
				// A trailing station flag with no value leaves the station empty.
				if(i+1 < args.length)
					station = args[++i];
				break;

			case "-lookat" : 
				pointAtInCommonSystem = new Points.Point3d();
				// The three values are consumed only when all of them follow; otherwise the point
				// stays at its default and the next tokens are parsed as ordinary arguments.
				// Commas become dots, so "1,5" is read as 1.5.
				if(args.length > i + 3)
				{
					//Replace for the case where "," are used in place of "." in the numbers
					String x = args[++i].replace(",", ".");
					String y = args[++i].replace(",", ".");
					String z = args[++i].replace(",", ".");

					try
					{
						pointAtInCommonSystem.set(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));
						pointAtInCommonSystem =project.getCopyNatifToData(pointAtInCommonSystem, true);
					}
					catch(NumberFormatException e)
					{
						Rvlog.errorf(e.getMessage());
						Rvlog.logf("set pointAtInCommonSystem to (0,0,0)");;
						// On a parse error the point is set to zero and is not converted from
						// native coordinates.
						pointAtInCommonSystem.set(0, 0, 0);;
					}
				}
				break;
			default :
				// Any bare argument ending in ".loc", including a quoted one ending in .loc", is
				// taken as the station name.
				if(currentArg.endsWith(".loc") || currentArg.endsWith(".loc\""))
				{
					station = args[i];
				}
			}
		}

		RvLocator theStation = null;
		if(!station.equals(""))
			theStation = siteStructure.getLocatorWhetherStandardOrHighReso(station);
		setStation(theStation, pointAtInCommonSystem);


	}

	/**
	 * Builds the configuration read by setPovPanel: the locator, smooth mode and, if given, the
	 * point to aim at with no reference project.
	 */
	protected void setStation(RvLocator loc, Points.Point3d pointAtInCommonSystem)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("LOCATOR", loc);
		mgr.setConfigurationItem("SMOOTH MODE", true);
		if(pointAtInCommonSystem != null)
		{
			mgr.setConfigurationItem("POINT AT", pointAtInCommonSystem);
			mgr.setConfigurationItem("POINT AT REF PROJECT", null);
		}
		RvSiteNodeContainer cont = siteNodeContainer();
		if(cont != null)
		{
			// The site container moves to the parent node of the locator's point of view, which is
			// null when the locator has none, centred on the locator.
			RvSiteStructureNode parent = RvUtil.defaultIfNull(loc.siteStructurePov(), RvSiteStructurePov::getParent, null);
			cont.goToSiteLevel(parent, loc.getCenter(),loc.getRelatedProject(),true);
		}
		// The panel change is deferred until the application is ready, so it may run after this
		// method returns.
		this.whenReady(as->as.setPovPanel(mgr), new RvNonTranslation("Set POV Panel"));
	}
	
	protected CompletableFuture<Boolean> loadMSZ(File file, String id, String name, String renderModePano, String renderMode2D, String rootPath) throws Exception
	{
		RvProject activeProject = RvSelectionManager.getActiveProject();

		RvDE activeDE = activeProject.getDE();
		RvGroupStructure activeGroupStructure =  activeProject.getGroupStructure();
		RvSiteStructure activeSiteStructure = activeProject.getSiteStructure();

		//UPDATE A LOADED MSZ OR REGISTER IT
		LoadedModelInfo theInfo = m_loadedRvms.get(id);
		// An id is registered at its first load, and the same entry is then reused by every later
		// load of that id.
		if(theInfo == null)
		{ 
			theInfo = new LoadedModelInfo(name, id);
			this.m_loadedRvms.put(id, theInfo);
		}
		LoadedModelInfo info = theInfo; // so we can use it in the lambda
		 
		//Load of ROOMS
		if("ROOMS".equals(renderModePano))
		{
			// For pano mode "ROOMS" the archive is read as local areas, and none of the group
			// handling below takes place.
			return LoadMszForRooms(file, activeProject, activeSiteStructure, info);

		}
		else
		{ 
			RvDEItemGroup group = null;
			//MODEL INFO UPDATE
			info.state = LoadingState.LOADING;
			//MODEL ALREADY LOADED: REUSE ITS GROUP
			if(info.containingGroup != null)
			{ 
				group = info.containingGroup;
				//EMPTY THE GROUP WITHOUT DELETION
				this.emptyGroup(group);
			}
			
			
			//IF NO GROUP WHERE DEFINED CREATE IT
			if(group == null)
			{ 
				// The group is named after the last dot-separated part of name, so "a.b.C12" gives
				// "C12" and a name with no dot is used whole.
				String[] groupName = name.split("\\.");
			
				String gpName = groupName[groupName.length-1];
				group = createGroup(id, activeDE, activeGroupStructure,gpName, info);
			}
			final RvDEItemGroup finalFatherGroup = group;
			RvGroupStructureNode fatherGroupNode = finalFatherGroup.getGroupStructureNode();
			
			IRvNotifProgress notif = new ConsoleNotification(false, "Load MSZ");
			
			final RvIoBinaryRV3D binaryLoader = new RvIoBinaryRV3D(this, notif);
			binaryLoader.keepFullPaths = true;
			// The info records the target group before the asynchronous import starts, so a reload
			// during the import finds and empties the same group.
			info.containingGroup = finalFatherGroup;
			info.containingGroupNode = fatherGroupNode; 
			
			//CREATE THE ASYNC FUNCTION BEING EXECUTED BY executor
			final Object mutx = this;
			// Each import runs on a new single-thread executor. The future is true only when the
			// state ends as OK, and a throwable from the task is logged, sets ERROR and fails the
			// notification.
			return CompletableFuture.supplyAsync(	 ()-> { 
				RvImportOperation importOperation = new RvImportOperation(this, file);
				
				boolean bShowIn3D = false;
				// Pano and top views show the model only for render mode "FULL"; the 3D view never
				// shows it here.
				boolean bShowInPovView = "FULL".equals(renderModePano);
				boolean bShowInTopView = "FULL".equals(renderMode2D);
				
				RvProgressBar pb = new RvProgressBar();
				pb.setCloseParentFrameWhenDone(true);
				importOperation.setProgressBar(pb);
				RvTaskImportUniqueFile task = new RvTaskImportUniqueFile(importOperation);

				try {		
					importOperation.setFatherGroupNode(fatherGroupNode);
					importOperation.setColor(null);
					importOperation.setStoreInDB(false);
					importOperation.setFireEventGroupAdded(true);
					importOperation.setShowInViews( bShowInPovView, bShowIn3D, bShowInTopView );
					importOperation.setReadOnly(false);
					importOperation.setEmbedInFilenamedGroup(false);
					importOperation.setAddTransientDataToProject(true);
					importOperation.setWriteTransientData(false);
					importOperation.setAddToDE(true);
					importOperation.setUseFilenameAsRoot(false);
					
					// Pano mode "BIM" overrides the element status flag so items are drawn only in
					// the point-of-view panel.
					if("BIM".equals(renderModePano))
					{
						adaptElementStatusFlagToBIM(importOperation);
					}
					RvDEItemGroup loadedGroup =  binaryLoader.load(importOperation);
					if(loadedGroup != null)
					{

						final long loadTime = System.nanoTime();
						if(finalFatherGroup != null)
							Rvlog.debugf(String.format("drawn your RVM in %.3f", (float) ((System.nanoTime() - loadTime)/1e6)));	

						// Holds the RF of the previous item's group, so only the first item in a
						// run of items sharing that RF gets a popup.
						String[] currentRF = new String[]{null};

						// The popup pass is synchronized on this app state, so passes from imports
						// running at the same time do not interleave.
						synchronized (mutx)
						{
							loadedGroup.forAllItemsRecursive(
									item -> {
										// rfSelf is the item's name when it fully matches
										// RF_REGEX; rf is the last segment of its group path that
										// matches.
										String rfSelf = findRF(item.name());
										String rf = findRF(item.getGroup().path().split("/"));
										createItemPopUpContent(currentRF, item, rfSelf, rf);									
										currentRF[0] = rf;
									});
						}
						info.state = LoadingState.OK;
					}
					else
					{ 
						this.m_loadedRvms.remove(id,finalFatherGroup);
						Rvlog.errorf("Rvm loader returned null");
						info.state = LoadingState.ERROR;
					}
				}
				catch(Throwable t)
				{
					Rvlog.errorf("Rvm threw an error");
					Rvlog.errorf(Rvlog.toString(t));
					this.m_loadedRvms.remove(id,finalFatherGroup);
					info.state = LoadingState.ERROR;

				}
				finally
				{
					// The notification comes from the task wrapper, and it is finished or failed
					// by the final state whether the import succeeded, returned null or threw.
					IRvNotifProgress notification = task.getNotif();
					if(info.state == LoadingState.OK)
						notification.finish();
					else
						notification.fail("Import failed!");
				}
				if(info.state == LoadingState.OK)
					return true;
				return false;
			},Executors.newSingleThreadExecutor()).exceptionally(t -> { 
				Rvlog.errorf("Executor from loadGroupFromMsz throw following Throwable");
				Rvlog.errorf(t.getMessage());
				this.m_loadedRvms.remove(id,finalFatherGroup);
				info.state = LoadingState.ERROR;
				notif.fail("Error during import!");
				return false;
			});


		}

	}

	/**
	 * The node is created under the system group, with parent id 0 when that group is missing.
	 */
	private RvDEItemGroup createGroup(String id, RvDE activeDE, RvGroupStructure activeGroupStructure, String groupName, LoadedModelInfo info)
	{
		RvDEItemGroup loadroot = activeDE.getSystemGroup_createIfNeeded(this.getSystemGroup());
		RvGroupStructureNode gsnode = activeGroupStructure.createGroupStructureNode(groupName, 0, (loadroot != null) ? loadroot.id(): 0, null);
		RvDEItemGroup group = gsnode.getItemGroup();

		addGroupStructureListener(id, info);

		// This "3DS-ID" tag is what getImportedGroup matches when the id is not in m_loadedRvms.
		group.addMetadata("3DS-ID", id, true);

		return group;
	}

	/**
	 * Registers a listener that marks the model as deleted when its group is removed.
	 * @param id
	 * @param info
	 */
	private void addGroupStructureListener(String id, LoadedModelInfo info)
	{
		// A listener is added each time a group is created. When that group is removed, it marks
		// the model DELETED and clears the group references, so the next loadMSZ for the id
		// creates a fresh group.
		RvProjectManager.getCurrent().addGroupStructureListener(new RvGroupStructureAdapter()
		{
			@Override
			public void onEventGroup(RvGroupStructureEvent e) 
			{
				try
				{ 
					RvDEItemEvent.Type type = e.type();
					if(type == RvDEItemEvent.Type.GROUPS_REMOVED)
					{
						RvGroupStructureNode gsnode = e.getGroupStructureNode();
						RvDEItemGroup group = (gsnode != null) ? gsnode.getItemGroup() : null;
						if(gsnode == null || group == null)
							return;
						if(m_loadedRvms.containsKey(id) && group == info.containingGroup)
						{
							info.state = LoadingState.DELETED;
							info.containingGroup = null;
							info.containingGroupNode = null;
						}
					}
				}
				catch(Exception exc)
				{ 
					Rvlog.errorf("error in onEventGroup");
					Rvlog.errorf(Rvlog.toString(exc));
				}
			}
		});
	}

	/**
	 * Runs on the common pool. Display criteria are first reset to DEFAULT on the configuration
	 * and on every point-of-view panel. The first .MSB entry is written next to the archive, then
	 * deleted, after which the local area structure is installed and the panels switch to nearest
	 * local areas.
	 */
	private CompletableFuture<Boolean> LoadMszForRooms(File file, RvProject activeProject, RvSiteStructure activeSiteStructure, LoadedModelInfo info)
	{
		RvSiteLocalAreaStructure locals = new RvSiteLocalAreaStructure(activeProject, null);
		return CompletableFuture.supplyAsync( () ->{ 
			try 
			{
				ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
				ZipEntry zipEntry = null;
				configurationManager().setConfigurationItem("ITEM DISPLAY DETAILED CRITERIA", RvPanel.DisplayCriteria.DEFAULT.getIndex());
				for(RvPanelPointOfView panel : RvPanelPointOfView.all())
				{ 
					panel.displayDetailedCriteria = RvPanel.DisplayCriteria.DEFAULT;
				}
				while((zipEntry = zipInputStream.getNextEntry()) != null)
				{
					if(!zipEntry.isDirectory() && zipEntry.getName().endsWith(".MSB"))
					{
						Path targetFolder = file.toPath().toAbsolutePath().getParent().normalize();
						Path target = targetFolder.resolve(zipEntry.getName()).normalize();
						// Entries whose normalised path leaves the archive's folder are skipped,
						// in the same way as the data-folder check in loadModels.
						if(!target.startsWith(targetFolder) || target.equals(targetFolder))
						{
							Rvlog.errorf("skipping zip entry outside of the target folder : {0}", zipEntry.getName());
							continue;
						}
						File newFile = target.toFile();
						newFile.createNewFile();
						Rvlog.logf("{0} !", newFile.getAbsolutePath());
						FileOutputStream zipStream = new FileOutputStream(newFile);
						IOUtils.copy(zipInputStream, zipStream);
						zipStream.flush();
						zipStream.close();
						zipInputStream.closeEntry();
						newFile.delete();
						activeSiteStructure.setSiteLocalAreaStructure(locals);
						configurationManager().setConfigurationItem("ITEM DISPLAY DETAILED CRITERIA",RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS.getIndex());
						for(RvPanelPointOfView panel : RvPanelPointOfView.all())
						{ 
							panel.displayDetailedCriteria = RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS;
							RvScenegraphManagerLight scenegraphMgr = panel.canvas().getSceneGraphManager();
							if(scenegraphMgr != null)
							{ 
								// Visibility is recalculated on the Swing event thread because
								// this code runs on a pool thread.
								SwingUtilities.invokeLater(() -> scenegraphMgr.recalculatePovItemsVisibility(activeProject));
							}
						}
						
						// Only the first .MSB entry is used. An archive with none still ends in
						// state OK and true, with the criteria left at DEFAULT.
						break;
					}
				}
				info.state = LoadingState.OK;
				return true;
			} 
			catch (Exception e)
			{ 
				Rvlog.errorf("erreur au chargement des locaux :");
				Rvlog.errorf(Rvlog.toString(e));
				return false;
			}
		}).exceptionally(t ->{ 
			Rvlog.errorf(t.getMessage());
			t.printStackTrace();
			return false;
			});
	}


	/**
	 * The flag is changed and then set back on the importer, so its items react to the mouse and
	 * are drawn transparently only in the point-of-view panel.
	 */
	private void adaptElementStatusFlagToBIM(RvImportOperation importer)
	{
		RvElementStatusFlag statusFlag = importer.getElementStatusFlagRef();
		statusFlag.setDrawnOn3DView(false);
		statusFlag.setDrawnOnPovView(true);
		statusFlag.setDrawnOnTopView(false);
		statusFlag.setMouseReact(true);
		statusFlag.setDisplayTransp(true);
		importer.setElementStatusFlag(statusFlag);
	}


	private void createItemPopUpContent(@NotNull String[] currentRF,@NotNull RvDEItem item, String rfSelf, String rf)
	{
		RvPopupContent content = null;

		// An item whose own name is an RF always gets the bold popup. Otherwise it gets a plain
		// popup only when its group's RF differs from the previous item's, so a second item under
		// the same RF gets none.
		if(rfSelf != null)
		{					
			content = new RvPopupContent();
			content.addContent(item, new RvNonTranslation(String.format(HTML_POPUP_STRONG, rfSelf, rfSelf)));
		}
		else if(rf != null && !rf.equals(currentRF[0]))
		{
			content = new RvPopupContent();
			content.addContent(item, new RvNonTranslation(String.format(HTML_POPUP, rf, rf)));
		}

		if(content != null)
			item.setPopupContent(content);

	}

	/**
	 * Returns the last name that matches RF_REGEX as a whole, or null when none does. Example:
	 * with a pattern for "RF-" plus digits, ["SITE", "RF-12", "pipe"] gives "RF-12".
	 */
	private String findRF(String... names)
	{
		Pattern regex = RvBaseOBS.RF_REGEX;
		String ret = null;
		for(String name : names)
		{
			Matcher matcher = regex.matcher(name);
			if(matcher.matches())
				ret = matcher.group();

		}
		return ret;


	}

	protected abstract RvSystemDef.SystemGroup getSystemGroup();

	protected void emptyGroup(RvDEItemGroup group)
	{
		// Deletion runs immediately with a null notification, so emptying a group before a reload
		// reports no progress.
		RvConfigurationManager mgr = new RvConfigurationManager();
		RvGroupStructureNode node = group.getGroupStructureNode();
		mgr.setConfigurationItem("FORCE DELETION", Boolean.valueOf(true));
		mgr.setConfigurationItem( "DELETE ME IF POSSIBLE", Boolean.valueOf(false));
		mgr.setConfigurationItem( "GROUP NODE", node);
		this.deleteGroupImmediate(mgr, NullNotification.NULL);
	}

	private void ColorGroup(RvDEItemGroup group, Color color)
	{
		RvGroupStructure.setGroupColor(group, color, true);
	}

	/**
	 * Only point-of-view drawing is toggled. Each item is asked to recompute its shape, then one
	 * light modification event is sent for the whole group.
	 */
	private void SetGroupVisible(RvDEItemGroup group, boolean display)
	{
		group.forAllItemsRecursive(
				item -> {
					item.setDrawnOnPovView(display, false);
					item.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
				}
				);

		group.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.datelastmodified);
	}

	/**
	 * Unlike the initialize action, this connects on the calling thread. An uninitialised
	 * connection throws IllegalStateException from the check outside the try.
	 */
	public static void SetPort(int port)
	{
		PORT = port;
		if(! bidirectionnalConnection().hasConnected())
			try
		{ 
			bidirectionnalConnection().connect(port);
		}
		catch (Exception e)
		{ 
			Rvlog.errorf(Rvlog.toString(e));
		}
	}

	/**
	 * @return the current.
	 */
	public static MySurveyAppState_Connected getCurrent()
	{
		// Throws ClassCastException when the current app state is not a connected one.
		return (MySurveyAppState_Connected) RvAppState.getCurrent();
	}

	/**
	 * Sends through the current state's connection() when one exists and through the static
	 * connection otherwise; the answer is passed to the callback.
	 */
	public static void QueueMessage(Map<String, String> map, Consumer<Map<String, String>> then)
	{
		if(getCurrent() != null)
			getCurrent().connection().sendMessageWithAnswerThen(map, then);
		else
			bidirectionnalConnection().sendMessageWithAnswerThen(map, then);
	}


	public abstract void onConnectionStateChange(boolean isConnected, boolean displayMsg);

	public void sendStatus()
	{
		connection().sendMessageWithoutAnswer(getStatusMsg());
	}

	/**
	 * Each call fills a fresh manager through the subclass and converts it to a map; sendStatus
	 * sends that map without waiting for an answer.
	 */
	protected final Map<String, String> getStatusMsg()
	{
		RvConfigurationManager ret = new RvConfigurationManager();
		getStatusMsg(ret);

		return ret.toMap();
	}
	/**
	 * Places all needed items in the given manager.
	 * @param mgr
	 */
	protected abstract void getStatusMsg(RvConfigurationManager mgr);

}
