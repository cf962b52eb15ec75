package io.files;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.parsing.ParserRules;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMessageManager;

/// @section desc Description
/// This class corresponds to an elementary file import.
/*
 * Load a file in memory
 */
public class RvImportOperation
{
	// =====================   Functions   ======================= //

	/** Functions that doesn't need to be seen in Javadoc */
	/// @cond RVP_DEVELOPER

	public @Nullable File		getFile() { return m_file; }
	public IFileFormat			getFileFormat() { return m_fileFormat; }

	/**
	 * Returns a copy, so changes to it do not affect this import. Use getElementStatusFlagRef to
	 * edit the flag in place.
	 */
	public RvElementStatusFlag		getElementStatusFlagClone()	{ return new RvElementStatusFlag(m_statusFlag); }
	public RvElementStatusFlag		getElementStatusFlagRef()	{ return m_statusFlag; }
	/**
	 * Stores a copy, so later changes to the caller's flag are not seen here.
	 */
	public void						setElementStatusFlag(RvElementStatusFlag statusFlag){ m_statusFlag = new RvElementStatusFlag(statusFlag); }

	public void				setTryToOptimize(boolean val) { m_tryToOptimize = val; }
	public boolean			tryToOptimize() { return m_tryToOptimize; }

	/** Link some transient data to this file. */
	public void				setRelatedTransientData(RvTransientData data) { m_relatedTransientData = data; }
	public RvTransientData	getRelatedTransientData() { return m_relatedTransientData; }

	/** Attach a metadata string to this file. */
	public void		setFileMetadata(String str) { m_fileMetadata = str; }
	public String	getFileMetadata() { return m_fileMetadata; }

	public void			setColor(Color col) { m_color = col; }
	public @Nullable Color		getColor() { return m_color; }
	public RvAppState	getAppState() { return m_appState; }
	public RvProject	getProject() { return m_project; }
	/** This kinda not obvious, be careful. The RvImportOperation must be linked to a project ! So you must
	use setProject AND the import function with the same RvProject parameter ! */
	public void			setProject(RvProject project) { m_project = project; }
	public boolean		getBOneSingleGroup() { return m_oneSingleGroup; }

	/**
	 * Reads through the current task, so the result changes after setTask, setProgressBar or
	 * setNotif.
	 */
	public RvMessageManager		getMessageMgr() { return m_task.getNotif().getMessages(); }
	public @NotNull IRvNotifProgress	getNotif() { return m_task.getNotif(); }
	/**
	 * The return value comes from the task and is passed back unchanged.
	 */
	public final boolean		setNotif(@NotNull IRvNotifProgress notif) { return m_task.setNotif(notif); }

	public RvGroupStructureNode	getFatherGroupNode(){ return fatherGroupNode; }

	public void						setFatherGroupNode(RvGroupStructureNode fatherGroupNode){ this.fatherGroupNode=fatherGroupNode; }

	public RvDEItemGroup			getHighestLevelGroup(){ return highestLevelGroup; }
	public void						setHighestLevelGroup(RvDEItemGroup group){ highestLevelGroup=group; }

	public boolean	isEmbedInFilenamedGroup(){ return this.bEmbedInFilenamedGroup; }
	public void		setEmbedInFilenamedGroup(boolean bEmbedInFilenamedGroup){ this.bEmbedInFilenamedGroup = bEmbedInFilenamedGroup; }

	public boolean	addTransientDataToProject(){ return this.m_bAddTransientDataToProject; }

	public boolean	getWriteTransientData(){ return m_writeTransientData; }


	public boolean getAddToDE() {
		return m_addToGroupStruct;
	}

	public void setWriteTransientData(boolean bWriteTransientData){ this.m_writeTransientData = bWriteTransientData; }


	public void setAddToDE(boolean bAddToDE){ this.m_addToGroupStruct = bAddToDE; }

	public void setAddTransientDataToProject(boolean bAddTransientDataToProject) { m_bAddTransientDataToProject = bAddTransientDataToProject; }


	public void			setCreateRootGroupInAdvance(boolean val) { m_createRootGroupInAdvance = val;}
	public boolean		getCreateRootGroupInAdvance(){ return m_createRootGroupInAdvance;}

	public boolean		getAllowTexture() { return m_allowTexture; }
	public void			setAllowTexture(boolean bAllowTexture) { m_allowTexture = bAllowTexture; }

	public boolean getStoreInDB(){ return bStoreInDB; }
	public void setStoreInDB(boolean bStoreInDB){ this.bStoreInDB=bStoreInDB; }

	public boolean getFireEventGroupAdded(){ return m_fireEventGroupAdded; }
	public void setFireEventGroupAdded(boolean bFireEventGroupAdded){ m_fireEventGroupAdded=bFireEventGroupAdded; }
	public @Nullable Matrices.Mat4d		getUserMatrixMotor() { return m_mtxUserToProjMotor; }

	public boolean		getReadOnly() { return m_readOnly; }
	public void setAdditionnalParams(Object params) {
		m_additionnalParams = params;
	}
	public Object getAdditionnalParams() {
		return m_additionnalParams;
	}

	/* Default Constructor */
	public RvImportOperation() {
		this(null, null, null);
	}

	/* Constructor with one file */
	public RvImportOperation(File file) {
		this(file, null);
	}

	public RvImportOperation(File file, @Nullable IRvNotifProgress notif) {
		this(null, file, notif);
	}

	/* Constructor with an app state and a file */
	public RvImportOperation(@Nullable RvAppState appState, File file) {
		this(appState, file, null);
	}

	public RvImportOperation(@Nullable RvAppState appState, @Nullable File file, @Nullable IRvNotifProgress notif) {
		m_appState = appState;
		m_task = new RvTask();
		// m_task is created before setFile because setFile runs format detection, and that can
		// report an error through getNotif(), which reads m_task.
		setFile( file );
		if (notif != null) {
			setNotif(notif);
		}
	}

	/**
	 * A null format means detect it from the file extension. With no file, or no format matching
	 * the extension, m_fileFormat becomes NULL_FILE_FORMAT, never null. load() and convert() then
	 * reject it with BadExtension.
	 */
	public void				setFormat(@Nullable IFileFormat format) {
		if (format == null && getFile() == null) {
			format = IFileFormat.NULL_FILE_FORMAT;
		}
		if (format == null) {
			List<IFileFormat> vFormats = IFileFormat.getFormatsForFile(getFile().toPath());
			if (vFormats.isEmpty()) {
				vFormats.add(IFileFormat.NULL_FILE_FORMAT);
			} else if (vFormats.size() > 1) {
				getNotif().addError("Dangerous to load this file extension without a specific format because multiple formats use it:\n" + getFile());
			}
			format = vFormats.get(0);
		}
		m_fileFormat = format;
	}

	/**
	 * Writes into the current flag object, which is also visible through getElementStatusFlagRef.
	 */
	public void				setShowInViews(boolean bShowInPovView, boolean bShowIn3D,boolean bShowInTopView )
	{
		m_statusFlag.setDrawnOn3DView(bShowIn3D);
		m_statusFlag.setDrawnOnPovView(bShowInPovView);
		m_statusFlag.setDrawnOnTopView(bShowInTopView);
	}

	public int				getId()                       	{ return m_id; }
	public int				getProgress()                 	{ return m_progress; }
	public RvProgressBar		getProgressBar()            { return m_task.getProgressBar(); }
	public @Nullable RvTask	getTask() { return m_task; }
	/**
	 * A null task is refused and false is returned. This keeps m_task non-null for getNotif() and
	 * getMessageMgr().
	 */
	public boolean				setTask(@Nullable RvTask task) { if (task == null) { return false; } m_task = task; return true; }
	public String			getComment()                  	{ return m_comment; }
	public int				getState()                    	{ return m_state; }
	public String			getTooltip()                  	{ return m_tooltip; }
	public int				getWarning()                  	{ return m_warning; }

	public void				setId( int id ) { m_id = id; }
	public void				setProgress( int progress )
	{
		m_progress = progress;
		if (m_progress != m_progressPrevious) {
			m_progressPrevious = m_progress;
		}
	}
	/**
	 * Replaces the current task, and with it any notification set earlier, by a new task bound to
	 * this progress bar. The new notification is attached only after the task is built, so the
	 * task's accept forwards to it.
	 */
	public void				setProgressBar( @Nullable RvProgressBar pb )
	{ 
		IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif(
				RvTranslation.getString("RvImportOperation.importInProgress"),
				"Import operation", // operation reference
				0f // initial progress
				); 
		m_task = new RvTask(pb)
		{
			@Override
			public void accept(@Nullable Float prog, @Nullable String info) {
				// Every update goes to the notification first. The bar gets only non-null
				// progress, and the message list gets only non-null info.
				super.getNotif().accept(prog, info);
				if (prog != null && m_progressBar != null) {
					m_progressBar.setProgress(prog);
				}
            	if (info != null) {
            		m_notif.addInfo(info);
            	}
            }
		};
		setNotif(notif);
	}
	public void				setComment( String comment )    { m_comment = comment; }
	public void				setState( int state )           { m_state = state; }
	public void				getTooltip( String tooltip ) { m_tooltip = tooltip; }
	public void				setWarning( int warning )       { m_warning = warning; }

	@Nullable
	public RvDEItemGroup			load() throws LoadException {
		if (RvUtil.isNullOrEmpty(m_file) || !m_file.exists() || !m_file.isFile()) {
			throw new NoFile(m_file);
		}
		RvDEItemGroup ret = null;
		getNotif().addInfo( new RvTranslation( "Dialog_Import.ttc.startImportFile", m_file.getAbsolutePath())); // $NON-NLS-1$
		IFileFormat fileFormat = getFileFormat();
		if (fileFormat == IFileFormat.NULL_FILE_FORMAT) {
			throw new BadExtension(m_file);
		}
		try {
			ret = fileFormat.load(this);
			if (ret == null) {
				getNotif().addError(new RvTranslation("Dialog_Import.ttc.failParseFile", m_file.getName())); // $NON-NLS-1$
			} else {
				//allow all child to inherit attributes from parent
				if ( !"FALSE".equals(ParserRules.getGlobal(ParserRules.FlagKeys.GET_ATTRIBUTE_FROMPARENT_WHENEMPTY.name())) ) {
					ret.propagateAttributesToChildren();
				}
				// Run global post-processing
				ret.postImportFinalize();
				getNotif().addInfo(new RvTranslation("Dialog_Import.ttc.finishedLoadFile", m_file.getName())); // $NON-NLS-1$
			}
		} catch (Exception e) {
			getNotif().addError(new RvTranslation("Dialog_Import.ttc.failLoadFile", m_file.getName())); // $NON-NLS-1$
			getNotif().addException( e );
		} finally {
			// Post-load consumers run only on a non-null group, even when a later step threw. The
			// finally block then reports a failed group for every null result.
			if (ret != null) {
				for (Consumer<RvDEItemGroup> p : m_postLoads) {
					p.accept(ret);
				}
			} else {
				getNotif().addError(new RvTranslation("Dialog_Import.ttc.failLoadGroup"));
			}
			// finish() is queued on the Swing event thread, so it runs after this method returns
			// and after any notifications queued before it.
			SwingUtilities.invokeLater(() -> 
				getNotif().finish()
			);
		}
		return ret;
	}

	/**
	 * Conversion happens only for formats implementing IGroupFileFormat. For any other format, and
	 * after a caught exception, nothing is written and the method returns false. The same
	 * file and format checks as load() throw first.
	 */
	public boolean			convert(File outputFile) throws LoadException {
		if (RvUtil.isNullOrEmpty(m_file) || !m_file.exists() || !m_file.isFile()) {
			throw new NoFile(m_file);
		}
		
		getNotif().addInfo( new RvTranslation( "Dialog_Import.ttc.startImportFile", m_file.getAbsolutePath())); // $NON-NLS-1$

		IFileFormat fileFormat = getFileFormat();
		if (fileFormat == IFileFormat.NULL_FILE_FORMAT) {
			throw new BadExtension(m_file);
		}

		try {
			if(fileFormat instanceof IGroupFileFormat) {
				IGroupFileFormat groupFileFormat = (IGroupFileFormat) fileFormat;
				RvDEItemGroup group = groupFileFormat.prepareConvert(this, outputFile);
				return groupFileFormat.convert(
					this, // RvImportOperation
					outputFile, // destination file					
					group // RvDEItemGroup
				);
			}
		} catch (Exception e) {
			getNotif().addError(new RvTranslation("Dialog_Import.ttc.failLoadFile", m_file.getName())); // $NON-NLS-1$
			getNotif().addException( e );
		} finally {
			SwingUtilities.invokeLater(() -> 
				getNotif().finish()
			);
		}
		
		return false;
	}

	/**
	 * LoadException is reported to the notification instead of thrown. Callers get null both for a
	 * missing file or format and for a failed parse.
	 */
	public @Nullable RvDEItemGroup	tryLoad() {
		try {
			return load();
		} catch (LoadException e) {
			getNotif().addError(Rvlog.toString(e));
		}
		return null;
	}

	public void			setMatUserToProjMotor(Matrices.Mat4d mat) { m_mtxUserToProjMotor = mat; }
	public void			setReadOnly(boolean bReadOnly) { m_readOnly = bReadOnly; }

	public void			setOneSingleGroup(boolean bOneSingleGroup) { m_oneSingleGroup = bOneSingleGroup; }

	/**
	 * Consumers run in registration order, once per successful load() call.
	 */
	public void			addPostLoadProcess(Consumer<RvDEItemGroup> p) { m_postLoads.add(p); }

	public void			convertRVMBinaryToAscii(boolean b) {	m_convertRVMBinaryToAscii = b;	}

	public void			setMultithreaded(boolean bMultiThreaded) {	m_multithreaded = bMultiThreaded;	}

	public int			missCount() { return m_missCount; }
	public int			okCount() { return m_okCount; }
	public void			reportOkAndMissCounts(int ok, int miss) { m_okCount = ok; m_missCount = miss; }

	/** Set the file to import and detect its format from the extension */
	public final void	setFile(@Nullable File file) {
		m_file = file;
		setFormat(null);
	}

	/// @endcond


	// =======================   Members   ======================= //

	// -----------------  File & type  ------------------ //
	private @Nullable File			m_file;
	/**
	 * Never null after construction, because the constructor always goes through setFile, which in
	 * turn calls setFormat.
	 */
	private @NotNull	IFileFormat		m_fileFormat;				/**< File format used to load the file */

	private int					m_id = -1;
	private int					m_progress = -2;
	private int					m_progressPrevious = -100;
	private @NotNull RvTask m_task;
	private int					m_state = -1;
	private String				m_comment = "";
	private String				m_tooltip; // To check state with a tooltip
	private int					m_warning = -1; // To check if there are some errors

	//TODO: Remove some of the following parameters and migrate its content to the ImportExportParams instead
	protected Color										m_color;
	protected @Nullable RvAppState						m_appState;				/**< Reference to app state */
	protected @Nullable RvProject			m_project;					/**< Current project reference */
	protected boolean						m_oneSingleGroup;			/**< Merge all objects only in one group */
	private boolean						m_fireEventGroupAdded;
	private String						m_fileMetadata;				/**< File metadata */
	public String						m_versionFile;				/**< Internal file version number */
	public	boolean					isVsz;
	@Nullable
	private Matrices.Mat4d					m_mtxUserToProjMotor;	/**< Used to transform the file to load into the principal motor coordinate */
	private boolean					m_readOnly;
	private Object					m_additionnalParams = null;
	/**
	 * Every operation starts with its own default flag object.
	 */
	private @NotNull RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	private boolean					m_convertRVMBinaryToAscii;
	private boolean					m_multithreaded;
	private boolean						m_tryToOptimize = false;

	/** Ok and miss counts reported by the importer */
	private int							m_missCount;
	private int							m_okCount;

	/**
	 * Defaults to true, so unless turned off the import is placed in a group named after the file.
	 */
	private boolean bEmbedInFilenamedGroup= true;

	/** If true, add the TransientData that are created at the import to the project */
	private boolean m_bAddTransientDataToProject = true;
	/** If true, write the transientData obtained during import */
	private boolean m_writeTransientData = true;
	/** If not null, this also specify some transient data to link to the imported file */
	private RvTransientData m_relatedTransientData = null;
	/**
	 * Read through getAddToDE and setAddToDE.
	 */
	private boolean m_addToGroupStruct = true;

	private 	boolean bStoreInDB = false;
	private 	boolean	m_allowTexture = true;
	private RvGroupStructureNode fatherGroupNode = null;
	private RvDEItemGroup highestLevelGroup = null;

	private boolean m_createRootGroupInAdvance=false;


	/**
	 * Copy-on-write, so a consumer can register further consumers while load() iterates. Those
	 * late ones are not run for the current load.
	 */
	private final List<Consumer<RvDEItemGroup>> m_postLoads = new CopyOnWriteArrayList<>();

	private boolean m_useFileNameAsRoot=true;

	/** The function to call on each item added to the main group by the import process */
	@NotNull
	public Consumer<RvDEItem> itemWatcher = RvUtil.noop();
	public boolean hasItemWatcher = false;

	/**
	 * A one-element array holding only the null format.
	 */
	public static final IFileFormat[] LIST_NULL_FILE_FORMAT = { IFileFormat.NULL_FILE_FORMAT };

	/// @brief Base exception for import failures
	public static class LoadException extends Exception {
		public LoadException(String message) {
			super(message);
		}
	}

	/// @brief Thrown when the file to import is missing or is not a regular file
	public static class NoFile extends LoadException {

		/**
		 * A null path becomes a null file, giving the "no file to import" message.
		 */
		public NoFile(Path path) {
			this(createMessage(RvUtil.defaultIfNull(path, Path::toFile, null)));
		}

		public NoFile(File file) {
			this(createMessage(file));
		}

		public NoFile(String message) {
			super(message);
		}

		/**
		 * The message is chosen from the current state of the file. A file that exists and is a
		 * regular file gets the generic message.
		 */
		private static String createMessage(File file) {
			if (file == null) {
				return "no file to import";
			}
			if (!file.exists()) {
				return RvUtil.sprintf("file %s doesn't exist ! Will not attempt to import", file.toString());
			} else if (!file.isFile()) {
				return RvUtil.sprintf("%s is a folder ! Will not attempt to import", file.toString());
			} else {
				return RvUtil.sprintf("file %s has an unknown problem ! Will not attempt to import", file.toString());
			}
		}
	}

	/// @brief Thrown when no file format handles the file extension
	public static class BadExtension extends LoadException {

		public BadExtension(File file) {
			super(createMessage(file));
		}

		/**
		 * The extension is taken from the file name only. The file content is not read.
		 */
		private static String createMessage(File file) {
			IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(file);
			return RvUtil.sprintf("File %s has unsupported extension %s !", file.toString(), ext.getDotExt());
		}
	}


	/**
	 * This uses getFile() without a null check, so the file must be set first.
	 */
	public String forbidOperation() {
		return forbidOperation(getFile(), getStoreInDB());
	}

	/**
	 * If not allowed, a short message explaining why; null otherwise.
	 */
	private static String forbidOperation(@NotNull File fileToImport, boolean bStoreInDB) {
		IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(fileToImport);
		IFileFormat format = FileFormatStyle.GROUP.getByExt(ext);
		if (
		    // when storing a MSZ model in DB
		    format == GroupFileFormat.MSZ
		    // && we are not allowed to build direct DAC
		    && bStoreInDB && !Feature.PLATINE_DETECTION.isAvailable()
		    // && the direct DAC exists
		    && RvIoBinaryRV3D.containsElementsDAC(fileToImport)
		) {
			return "A DAC module license is required to modify data for a DAC file : " + fileToImport;
		}
		return null;
	}

	/**
	 * Is allowed to be stored in DB ? Answers false if and only if
	 * {@code forbidOperation(fileToImport, true) != null}.
	 */
	public static boolean allowStorageInUserDB(@NotNull File fileToImport) {
		if (forbidOperation(fileToImport, true) == null)
			return true;
		return false;
	}

	public boolean		useFilenameAsRoot() { return m_useFileNameAsRoot; }
	public void			setUseFilenameAsRoot(boolean useFileNameAsRoot) { this.m_useFileNameAsRoot = useFileNameAsRoot; }
}
