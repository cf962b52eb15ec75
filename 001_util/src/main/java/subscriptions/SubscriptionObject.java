package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import event.RvContextMenuEvent;

import io.gen.ZipUtils;
import io.project.IRvProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.Feature;

import view.pov.IRvMenuProvider;

public class SubscriptionObject  implements IRvMenuProvider
{
	public final static String FIELD_SHARE = "SHARE";
	public final static String FIELD_LAST_UPDATE = "lastupdate";
	
	@NotNull
	private final Path m_path; // path of the shared compressed file
	
	private String m_originMSVersion = ""; // MSArchiManager Version
	private String m_originMSLic = ""; // MSArchiManager License
	private String m_projectname = ""; // Project name
	private Matrices.Mat4d m_matrixDataToCommon = null; // transform matrix project to common
	private Matrices.Mat4d m_matrixExport = null; // transform matrix for export
	private String m_projectid = ""; // Project ID
	
	private String m_groupname = ""; // Group name
	private String m_caseNumber = "";
	private String m_zipComment;
	@Deprecated
	private boolean m_isSelected = false;
	private boolean m_isIgnored = true; // if true the subscription is ignored (not considered as valid subscription)
	private ShareState m_statePull= ShareState.UNDEFINED; // state on Pull side
	private ShareState m_statePush=ShareState.UNDEFINED; // state on Push side
	private String m_originUser = ""; // origin user of the GROUP
	
	@Deprecated
	@Nullable
	private Date m_dateCreated;
	@Deprecated
	@Nullable
	private Date m_datePushed;	
	
	private String m_sharedAsUser = ""; // user the GROUP was shared as (e.g ADMIN): SHAREUSER
	private long m_originGroupId = -1;  // Main DEItem Group on Push side: GROUPID
	private long m_idImportedGroup = -1;  // Main DEItem Group on Pull side
	private boolean m_isFiltered = false;
	private boolean m_isShared2All = false;
	private String m_comment = "";
	
	@Nullable 
	private ShareValidationState m_validationState;


	@NotNull
	private final RvTransientData m_transientData;
	public final static String EMPTYCASENUMBER = "";
	
	public RvTransientData getTransientData()
	{
		return m_transientData;
	}
	

	public String getOriginMSLic()
	{
		return m_originMSLic;
	}

	public String getGroupname()
	{
		return m_groupname;
	}
	public String getProjectname()
	{
		return m_projectname;
	}
	
	public Matrices.Mat4d getMatrixDataToCommon()
	{
		return m_matrixDataToCommon;
	}
	public Matrices.Mat4d getMatrixExport()
	{
		return m_matrixExport;
	}
	public String getProjectid()
	{
		return m_projectid;
	}
	/**
	 * Origin GROUP ID
	 */
	public long getOriginGroupId()
	{
		return m_originGroupId;
	}
	
	public boolean isSelected()
	{
		return m_isSelected;
	}
	
	public ShareState getState(boolean bPushed)
	{
		return bPushed ? getStatePush() : getStatePull();
	}
	
	public ShareState getStatePull()
	{
		return m_statePull;
	}

	public ShareState getStatePush()
	{
		return m_statePush;
	}


	public String getOriginUser()
	{
		return m_originUser;
	}

	public String getSharedAsUser()
	{
		return m_sharedAsUser;
	}

	/**
	 * fetch comment from subscription
	 */
	public String getComment()
	{
		return m_comment;
	}
	
	/**
	 * fetch the state of the sharing validation for this subscription obj.
	 * @return the current state of the given sharing
	 */
	@Nullable
	public ShareValidationState getValidationState()
	{
		return m_validationState;
	}

	public String getCaseNumber()
	{
		return m_caseNumber;
	}
	
	public Path getPath()
	{
		return m_path;
	}

	@Deprecated
	public String getFileName()
	{
		return m_path.toString();
	}


	/**
	 * Imported GROUP ID
	 */
	public long getImportedGroupID()
	{
		return m_idImportedGroup;
	}
	
	public boolean isFiltered()
	{
		return m_isFiltered;
	}

	public boolean isIgnored() 
	{
		return m_isIgnored;
	}
	
	public boolean isShared2All()
	{
		return m_isShared2All;
	}

	/**
	 * determine whether the group of this record is loaded or not
	 * @param bPushed true if pushed and false if pulled
	 */
	public boolean isLoaded(boolean bPushed)
	{
		if(getGroupNode(bPushed) != null)
		{
			return true;
		}
		
		return false;
	}
	

	
	public boolean isLocal()
	{
		return (RvConfiguration.getcurrent().get_USER_NAME().equals(getOriginUser()));
	}

	public void setOriginMSVersionString(String value)
	{
		m_originMSVersion = value;
	}
	public void setOriginMSLic(String value)
	{
		m_originMSLic = value;
	}
	public void setGroupName(String value)
	{
		m_groupname = value;
	}
	public void setProjectName(String value)
	{
		m_projectname = value;
	}
	public void setCaseNumber(String value)
	{
		m_caseNumber  = value;
	}
	public void setMatrixDataToCommon(Matrices.Mat4d mtx)
	{
		m_matrixDataToCommon = mtx;
	}
	public void setMatrixExport(Matrices.Mat4d mtx)
	{
		m_matrixExport = mtx;
	}
	public void setProjectID(String value)
	{
		m_projectid = value;
	}
	/**
	 * Origin GROUP ID
	 * @param groupId
	 */
	public void setOriginGroupId(long groupId)
	{
		m_originGroupId = groupId;
	}
	
	public void setSelected(boolean selected)
	{
		m_isSelected = selected;
	}
	
	public void setStatePush(ShareState state)
	{
		// Each state setter also pushes the group metadata for its side, so setting a state always
		// calls the collaborative system manager.
		m_statePush = state;
		updateGroupMetadata(true);
	}
	public void setStatePull(ShareState state)
	{
		m_statePull = state;
		updateGroupMetadata(false);
	}
	
	public void setStateBoth(ShareState state)
	{
		setStatePush(state);
		setStatePull(state);
	}

	public void setOriginUser(String value)
	{
		m_originUser = value;
	}
	public void setSharedAsUser(String value)
	{
		m_sharedAsUser = value;
	}
	public void setImportedGroupID(long groupId)
	{
		m_idImportedGroup = groupId;
	}
	
	public void setFiltered(boolean filtered)
	{
		m_isFiltered = filtered;
	}
	
	public void setShared2All(boolean shared)
	{
		m_isShared2All  = shared;
	}
	
	/**
	 * fix the comment bound to the given subscription record.
	 * @param comment actual comment
	 */
	public void setComment(String comment) 
	{
		m_comment  = comment;
	}
	
	/**
	 * store the validation state and update the group metadata
	 * @param state
	 */
	public void setValidationState(ShareValidationState state, boolean bPushed)
	{
		m_validationState = state;
		updateGroupMetadata(bPushed);
	}
	
	@NotNull
	CollaborativeSystemManager getCollaborativeSystemManager()
	{
		return RvAppState.getCurrent().getCollaborativeSystemManager();
	}
	
	public void updateGroupMetadata(boolean bPushed)
	{
		getCollaborativeSystemManager().updateGroupMetadata(this, bPushed);
	}
	
	@NotNull
	ValidationWorkflowManager getWorkflowMan()
	{
		return RvAppState.getCurrent().getValidationWorflowManager();
	}


	@SuppressWarnings("nls")
	public SubscriptionObject(@NotNull RvTransientData data) 
	{
		m_transientData = data;
		// The data object is linked back to this record before the zip comment is read, so both
		// sides refer to each other even when reading fails.
		data.setSubscription(this);
		if(data.getPathFull() == null)
		{
			Rvlog.logger.error("No path specified");
		}
		// Logging first keeps a trace of the missing path; requireNonNull still throws right
		// after, so a data object with no full path never yields a subscription.
		m_path = Objects.requireNonNull(data.getPathFull());
		// Reading the zip comment from the constructor means every new record touches the file
		// system; a missing file turns the record into an ignored, DELETED, ERROR record instead
		// of throwing.
		readCompressedSharedFileInfos();
	}

	@NotNull
	public static SubscriptionObject create(@NotNull Path pathAbsolute, @NotNull RvSystemDef.SystemGroup type, @Nullable IRvProject proj)
	{
		RvTransientData data = RvTransientDataManager.getOrCreateRegisteredData(pathAbsolute, type, proj);
		return data.getOrCreateSubscription();
	}

	@Nullable
	public static SubscriptionObject tryToCreateUnregistered(@Nullable Path filePath, @Nullable RvSystemDef.SystemGroup type) 
	{
		if (filePath == null || type == null)
			return null;
		RvTransientData data =  RvTransientDataManager.createUnregisteredData(filePath, type);
		return new SubscriptionObject(data);
	}

	public IRvProject getSourceProject() 
	{
		IRvProject project = null;
		// The project ID takes precedence; the project name is used only when the ID is empty.
		if (!RvUtil.isNullOrEmpty(m_projectid))
		{
			project = RvProjectManager.getCurrent().getProjectByID(m_projectid);
		}
		else 
		{
			project = RvProjectManager.getCurrent().getProjectByName(m_projectname);
			
		}

		if(project == null)
		{
			project = RvProjectManager.getCurrent().getMainProject();
		}
		
		return project;
	}
	
	public boolean isTransient()
	{
		long groupid = m_idImportedGroup;
		
		// -1 means no imported group was ever set, and it counts as transient.
		if(groupid == -1)
		{
			return true;
		}
		return RvDE.isGroupTransientIndex(groupid);
	}
	
	/*
	 * fetch the group associated to this record if necessary
	 * @param bPushed true if it concerns the group which is about to be pushed, false if pulled
	 */
	@Nullable
	public RvDEItemGroup getGroup(boolean bPushed)
	{
		// The group is looked up in the source project, which falls back to the main project, so a
		// record whose project is missing may resolve a group id in the main project.
		IRvProject project = getSourceProject();
		if (project == null) 
			return null;
		RvDE de = project.getDE();
		if(de == null)
			return null;
		RvGroupStructure groupStructure = de.getGroupStructure();
		if(groupStructure == null)
			return null;
		final long groupid = bPushed ? m_originGroupId : m_idImportedGroup;
		final RvDEItemGroup group;
		
		// A transient index resolves to the root group of this record's transient data rather than
		// to the project's group structure.
		if(RvDE.isGroupTransientIndex(groupid))
		{
			group = (m_transientData != null) ? m_transientData.getRootGroup() : null;
		}
		else
		{
			group = groupStructure.getItemGroupById(groupid);
		}

		return group;
	}
	
	/*
	 * fetch the group structure node associated to this record if necessary
	 * @param bPushed true if it concerns the group which is about to be pushed, false if pulled
	 */
	@Nullable
	public RvGroupStructureNode getGroupNode(boolean bPushed)
	{
		final RvDEItemGroup group = getGroup(bPushed);
		return group != null ? group.getGroupStructureNode() : null;
	}
	
	/**
	 * access the creation date of the group of this record if available. Otherwise returns a
	 * default date object.
	 * 
	 * @param bPushed true if it concerns the group which is about to be pushed, false if pulled
	 * @return an instance of the class {@link Date} representing creation date of the group.
	 */
	public @NotNull Date getDateCreated(boolean bPushed)
	{
		RvDEItemGroup g = getGroup(bPushed);
		if (g == null)
			return new Date(0);
		return g.getDateCreated();
	}

	/**
	 * access the last modification date of the target group
	 * 
	 * @param bPushed true if it concerns the group which is about to be pushed, false if pulled
	 * @return {@link Date}
	 */
	public @NotNull Date getDateModifiedGroup(boolean bPushed)
	{
		RvDEItemGroup g = getGroup(bPushed);
		if (g==null)
			return m_datePushed == null ? new Date(0) : m_datePushed;
		return g.dateLastModified();
	}


	@Deprecated
	/** try to sync the saved data of the group to the one of the new group if available. */
	public void syncDates()
	{
		RvDEItemGroup g = getGroup(false);
		if (g == null)
			return;
		m_datePushed = g.dateLastModified();
		m_dateCreated = g.getDateCreated();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof SubscriptionObject)
		{
			// Identity is the path alone; a Path passed in also compares equal, although hashCode
			// stays consistent only with other records.
			return (((SubscriptionObject) other).m_path.equals(m_path));
		}
		if (other instanceof Path)
		{
			return (((Path) other).equals(m_path));
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return m_path.hashCode();
	}

	boolean deepEquals(SubscriptionObject other)
	{
		return true;
	}
	
	/** 
	 * @param externalRec new data to mix with this record
	 * @return success or not
	 */
	protected RvUtil.Result updateWith(@Nullable SubscriptionObject externalRec) 
	{
		if(externalRec==null)
			return RvUtil.Result.FAIL;
		// The same transient data means the same underlying record, so there is nothing to merge.
		if(externalRec.getTransientData()==getTransientData())
		{
			return RvUtil.Result.SKIP;
		}
		if(externalRec.getValidationState()!=null)
		{
			setValidationState(externalRec.getValidationState(), false);
		}
		setComment(externalRec.getComment());
		return RvUtil.Result.SUCCESS;
	}
	
	public String  getOriginMSVersionString()
	{
		return m_originMSVersion;
	}

	public double getOriginMSVersionMSZFile()
	{
		// the MSZ file version is the fourth "::" separated field of the version string (the tag is
		// not part of it)
		final String [] st = m_originMSVersion.split("::");
		// A version string with fewer than four "::" fields counts as version 0. A comma decimal
		// separator is allowed, so "a::b::c::1,5" gives 1.5. A non-numeric fourth field throws
		// NumberFormatException.
		String mszFileversionString = "0" ;
		if (st.length>3 && st[3]!=null)
		{
			mszFileversionString = st[3].replace(",", ".");
		}
				
		return Double.parseDouble(mszFileversionString);
	}
 
	
	public boolean isAllowedToSubscription() 
	{
		double currentversion = Double.parseDouble(RvSystemDef.get_Version_File_MSZ());
		// A file written by a newer MSZ format than this program supports can never be subscribed
		// to.
		if( getOriginMSVersionMSZFile() > currentversion)
			return false;
		if(Feature.Subscribe2All.isAvailable()==false 
		&& isShared2All()==false)
			return false;
		
		return true;
	}


	public void setIgnored(boolean ignored) 
	{
		m_isIgnored = ignored;
	}
	
	/**
	 * Convert the object into a line for writing into a file 
	 */
	public String writeAsLine(String sep) 
	{
		// The pulled group date is used. It is never null, so a line is always produced, with the
		// same time written both as DATE and as lastupdate.
		final Date date;
		date = getDateModifiedGroup(false);
			
		if(date == null)
			return ""; // cant generate line at this point properly
			
		final List<String> output = new ArrayList<>();
		
		output.add(FIELD_SHARE);
		// The path is the second field and becomes the key read back by createFrom; a path
		// containing the separator would shift every later field.
		output.add(String.valueOf(getPath()));
		output.add(String.valueOf(isIgnored()));
		output.add(this.getGroupname());
		output.add(String.valueOf(date.getTime()));
		output.add(String.valueOf(getImportedGroupID()));
		Date lastUpdate = date;
		if(lastUpdate!=null)
		{
			output.add(FIELD_LAST_UPDATE+"="+String.valueOf(lastUpdate.getTime()));
		}
		return String.join(sep, output);
	}


	private static boolean detectOldKey(String key)
	{
		// An old key has no file separator and exactly four '#' parts; such lines are dropped
		// instead of being turned into a path.
		if(key.contains(File.separator) || key.split("#").length != 4)
			return false;
		return true;
	}


	/**
	 * Create a SubscriptionObject from a line read in the file
	 * @param line
	 */
	public static SubscriptionObject createFrom(String line, @Nullable IRvProject project)
	{
		// SHARE::PATH::ISIGNORED::GROUPNAME::DATE::GROUPID::lastupdate=1234567
		final String sep = "::";
		// Any line that is not SHARE returns null. Lines with fewer than six fields throw
		// ArrayIndexOutOfBoundsException, and a non-integer group id throws NumberFormatException.
		String[] tmpSplit = line.split(sep);
		final String tag = tmpSplit[0];
		if(!FIELD_SHARE.equals(tag)) // not an interesting share line
		{
			return null;
		}
		
		final String shareSplit[] = line.split(sep);
		final SubscriptionObject newRec;
		final String pathString = shareSplit[1];
		
		if(detectOldKey(pathString))
			return null;
		final Path thePath = Paths.get(pathString);
		// create reuses registered transient data for this path, so reading the same line twice
		// gives the existing record, with its fields overwritten.
		newRec = create(thePath, RvSystemDef.SystemGroup.Subscriptions, project);
		
		final boolean bIsIgnored = Boolean.parseBoolean(shareSplit[2]);
		newRec.setIgnored(bIsIgnored);
		if(bIsIgnored)
		{
			Rvlog.logger.info("{} Found ignored: {}", "[SHARE]" , newRec.getPath());
		}
		else
		{
			Rvlog.logger.info("{} Found subscription: {}", "[SHARE]" , newRec.getPath());
		}
		newRec.setGroupName(shareSplit[3]);
		// The group id is parsed as an int, so ids beyond the int range written by writeAsLine
		// cannot be read back.
		newRec.setImportedGroupID(Integer.valueOf(shareSplit[5]));
		Date lastUpdate = null;
		
		if(shareSplit.length > 6)
		{
			for (int i = 6; i < shareSplit.length; i++)
			{
				String[] keyval = shareSplit[i].split("=");
				if(keyval == null || keyval.length == 0)
					continue;
				switch(keyval[0].trim().toLowerCase())
				{
				case FIELD_LAST_UPDATE:
					// A key with no value is skipped. The parsed lastUpdate is not stored on the
					// record.
					if(keyval.length != 1)
					{
						lastUpdate = new Date();
						lastUpdate.setTime(Long.parseLong(keyval[1].trim()));
					}
					break;
				}
			}
		}
		
		// Every record read from a line is marked shared to all, whatever the zip comment said.
		newRec.setShared2All(true);
		return newRec;
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent event)
	{
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		final String itemText = this.isIgnored()?"S'abonner":"Ignorer";  // todo externalize !
		SubscribeAction actionType = this.isIgnored() ? SubscribeAction.SUBSCRIBE : SubscribeAction.IGNORE;						
		RvMenuItem menuItem = new RvMenuItem(new RvNonTranslation.LazyTempTranslation(itemText), () -> RvAppState.getCurrent().getSubscriptionMan().processAction(this, actionType)); 
        contextualMenuItems.add(menuItem);
        if(this.getValidationState()!=null)
        {
        	ValidationWorkflowManager validationWorflowManager = getWorkflowMan();
        	switch (this.getValidationState()) 
        	{
			case PENDING:
				// Only a user who can control validations gets the control entry for a pending
				// share; REFUSED and VALIDATED entries go only to a concerned user who cannot
				// control.
				if( validationWorflowManager!=null && validationWorflowManager.canIControl())
				{
					RvMenuItem menuItem1 = new RvMenuItem(new RvNonTranslation.LazyTempTranslation("Contr\u00f4ler"), () -> RvAppState.getCurrent().controlShare(this)); //$NON-NLS-1$
			        contextualMenuItems.add(menuItem1);
				}
				break;
				
			case REFUSED:
				if( validationWorflowManager!=null 
				 && !validationWorflowManager.canIControl()
				 && validationWorflowManager.amIConcerned(this))
				{
					RvMenuItem menuItem1 = new RvMenuItem(new RvNonTranslation.LazyTempTranslation("Reprendre la main"), () -> RvAppState.getCurrent().getSubscriptionMan().handleRefusedShare(this)); //$NON-NLS-1$
			        contextualMenuItems.add(menuItem1);
				}
				break;
			case VALIDATED:
				if( validationWorflowManager!=null 
				 && !validationWorflowManager.canIControl()
				 && validationWorflowManager.amIConcerned(this))
				{
					RvMenuItem menuItem1 = new RvMenuItem(new RvNonTranslation.LazyTempTranslation("Clore la validation"), () -> RvAppState.getCurrent().getSubscriptionMan().acknowledgeValidatedShare(this)); //$NON-NLS-1$
			        contextualMenuItems.add(menuItem1);
				}
				break;
			default:
				break;
			}
        }
        
		return contextualMenuItems;
	}
	
	/** 
	 * read the subscription infos stored in the zip comment of the shared file
	 * @return true if the infos could be read
	 */
	public final boolean readCompressedSharedFileInfos()
	{
		final File fileComp = m_path.toFile();
		if (fileComp == null || fileComp.exists() == false)
		{
			// Marks the record as ignored, pulled state DELETED, origin group -1 and validation
			// ERROR, then returns false without reading any tags.
			fileMissing();
			return false;
		}

		m_zipComment = ZipUtils.getZipFileComments(fileComp);
		if (m_zipComment == null)
		{
			return false;
		}
		boolean isCaseNumber = false;
		final Path confShareFolderName = RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH().getFileName();
		final Path parentPath = m_path.getParent();
		final Path parentFileName = RvUtilFile.getParentFileName(m_path);
		final Path grandParentFileName = RvUtilFile.getParentFileName(parentPath);
		// The case number is the name of the parent folder only when the grandparent folder has
		// the same name as the configured share load folder and the parent does not. For example,
		// <share>/1234/x.msz gives "1234", while <share>/x.msz gives "".
		if(parentFileName != null && confShareFolderName != null && grandParentFileName != null)
			isCaseNumber = !parentFileName.toString().equalsIgnoreCase(confShareFolderName.toString()) && grandParentFileName.toString().equalsIgnoreCase(confShareFolderName.toString());
		setCaseNumber(isCaseNumber && parentPath != null ? parentFileName.toString() : "");

		final String sep = "::";
		try (BufferedReader bufReader = new BufferedReader(new StringReader(m_zipComment)))
		{
			String line = null;
			while ((line = bufReader.readLine()) != null)
			{
				String[] tmpSplit = line.split(sep, 2);
				final String tag = tmpSplit[0];
				// Everything after the first "::" is the value; a line with no separator reads as
				// an empty value.
				String dataStr = (tmpSplit.length==2) ? tmpSplit[1] : "";
				dataStr = dataStr.trim();

				// The literal text "null" counts as empty, so a null written into the comment
				// never reaches the setters.
				if(dataStr.equals("null")) {dataStr = "";}
				
				switch (tag)
				{
				case "MSLIC":
					setOriginMSLic(dataStr);
					break;

				case "MSVERSION":
					setOriginMSVersionString(dataStr);
					break;

				case "SHAREUSER":
					setSharedAsUser(RvUtil.defaultIfNull(dataStr, ""));
					break;

				case "USERNAME":
					setOriginUser(dataStr);
					break;

				case "GROUPNAME":
					setGroupName(dataStr);
					break;

				case "PROJECTNAME":
					setProjectName(dataStr);
					break;
				case "PROJECTID":
					setProjectID(dataStr);
					break;
				case "PROJECTMATRIXDATATOCOMMON":
					setMatrixDataToCommon(RvMatrixTransformation.parseMatrix(dataStr));
					break;
				case "MATRIXEXPORT":
					setMatrixExport(RvMatrixTransformation.parseMatrix(dataStr));
					break;

				case "GROUPID":
					// Integer.parseInt throws on an empty or non-numeric value; the outer catch
					// then stops reading the remaining lines and returns false, leaving fields
					// read so far set.
					setOriginGroupId(Integer.parseInt(dataStr));
					break;

				case "GROUPCREATED":
				case "GROUPMODIFIED":
				case "SHAREDDATE":
				{
					// Starts as the current time, so a value that fails to parse leaves "now"
					// stored rather than null. An empty value stores null.
					Date groupCreatedDate = new Date();
					try
					{
						// e.g. 2018/04/16 01:12:45 FR
						if (RvUtil.isNullOrEmpty(dataStr))
						{
							groupCreatedDate = null;
						}
						else if (dataStr.contains(":"))
						{
							groupCreatedDate = RvUtilDate.getFormatLongFR().parse(dataStr);
						}
						else
						{
							groupCreatedDate = new Date(Long.parseLong(dataStr));
						}
					}
					catch (ParseException e)
					{
						Rvlog.logger.error("error in parsing the date inside Tag {} : {}", tag, dataStr);
					}

					// GROUPMODIFIED and SHAREDDATE both write m_datePushed, so whichever of them
					// comes last in the comment wins.
					if (tag.equals("GROUPCREATED"))
					{
						m_dateCreated = groupCreatedDate;
					}
					else
					{
						m_datePushed = groupCreatedDate;
					}
				}
					break;

				case "VALIDATIONSTATUS":
					// valueOf throws for an unknown name instead of returning null, so an unknown
					// status also ends reading through the outer catch.
					ShareValidationState validationStateTest = ShareValidationState.valueOf(dataStr.toUpperCase());
					if (validationStateTest == null)
					{
						validationStateTest = ShareValidationState.UDEFINED;
					}
					// Passing false updates the group metadata on the pull side for every record
					// read, through the collaborative system manager.
					setValidationState(validationStateTest, false);
					break;
				case "SHARED2ALL":
					setShared2All(Boolean.valueOf(dataStr));
					break;
				case "COMMENTS":
					setComment(dataStr);
					break;
				}
			}
		}
		catch (Exception ex)
		{
			Rvlog.logger.error("error in reading subscription file " + fileComp.toString());
			return false;
		}

		return true;
	}
	
	/**
	 * proceed to the distant file deletion case update the subscription record attached to it.
	 */
	private void fileMissing()
	{
		setIgnored(true);
		m_statePull = ShareState.DELETED;
		m_originGroupId = -1;
		m_validationState = ShareValidationState.ERROR;
	}
	
	public boolean unshare() 
	{
		// The push state is set to DELETED before the group is checked, so it stays DELETED even
		// when unsharing fails.
		this.setStatePush(ShareState.DELETED);
		RvDEItemGroup group = this.getGroup(true);
		if(group==null)
			return false;
		boolean unshare = group.unshare();
		if(unshare==false)
			return false;
		this.setIgnored(false);
		RvAppState.getCurrent().getSubscriptionMan().processActionOnSubscriptionObject(this, this.getStatePush());
		
		return true;
	}
	
	@Override
	public String toString()
	{
		return "SubscriptionObject: " + m_groupname + ", Transient: " + getTransientData();
	}

	/** publish the subscription record in the transient data management system @param project
	 * @return the previously registered subscription, if any */
	@Nullable
	public SubscriptionObject register(@Nullable IRvProject project)
	{
		SubscriptionObject subOld = null;
		if(project==null)
			return subOld;
		RvTransientDataManager man = project.getTransientDataManager();
		if(man==null)
			return subOld;
		RvTransientData data = this.getTransientData();
		RvAppState as = RvAppState.getCurrent();
		SubscriptionsManager subManager = as != null ? as.getSubscriptionMan() : null;
		if(data != null)
		{
			// The new data replaces any data already registered for this path. The old record is
			// unlinked and removed from the subscriptions manager, and it is returned so the
			// caller can tell a replacement from a first registration.
			RvTransientData dataOld = man.replace(data);
			if (dataOld!=null && dataOld!=data)
			{
				subOld = dataOld.getSubscription();
				dataOld.setSubscription(null);
				if(subManager != null)
				{
					subManager.removeRecord(subOld);
				}
			}
		}
		// in any other case add a new object overriding eventual older ones
		if(subManager != null)
			subManager.addObject(this);
		return subOld;
	}
}
