package subscriptions;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemGroup.SharedStatus;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.gen.FileFinder;
import io.project.IRvProject;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.RowFilter;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import org.jdesktop.swingx.JXTable;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.RvSystemDef;
import util.RvSystemDef.SystemGroup;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class SubscriptionsManager
{
	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();

	/**
	 * Copy-on-write, so loops over the list iterate a snapshot and stay valid while records are
	 * added or removed during the loop.
	 */
	List<SubscriptionObject> m_listSubs = new CopyOnWriteArrayList<>();
	private final SubscriptionModelData subscriptions_TableModel = new SubscriptionModelData(m_listSubs);
	public JXTable subscriptions_Table = new JXTable(subscriptions_TableModel);
	public ShareState shareState; // private ?
	public TableRowSorter<SubscriptionModelData> subscriptions_TableSorter = new TableRowSorter<>(subscriptions_TableModel);

	public static final String SubscriptionsList_FileName = "Subscriptions.conf";
	/**
	 * Values hold weak references, so a notification dismissed elsewhere can be collected; entries
	 * are read back with get() and may be null.
	 */
	private final Map<SubscriptionObject, List<WeakReference<IRvNotification>>> m_subObjNotificationsMap = new HashMap<>();
	private ValidationWorkflowManager m_validationWorflowManager;

	@NotNull
	private final RvAppState m_appState;
	@NotNull
	private final RvConfiguration m_cfgSystem;

	@NotNull
	public RvConfiguration getConfig()
	{
		return m_cfgSystem;
	};

	public SubscriptionsManager(@NotNull RvAppState as, @NotNull RvConfiguration cfg)
	{
		m_appState = Objects.requireNonNull(as);
		m_cfgSystem = Objects.requireNonNull(cfg);
		subscriptions_Table.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				int row = subscriptions_Table.getSelectedRow();
				int column = subscriptions_Table.getSelectedColumn();
				switch (e.getButton())
				{
					case MouseEvent.BUTTON3:
						Rvlog.logger.debug("row = " + row + ", column = " + column);
						break;

					default:
						break;
				}
			}
		});

		subscriptions_Table.setRowSorter(subscriptions_TableSorter);

		TableColumnModel model = subscriptions_Table.getColumnModel();

		model.getColumn(SubscriptionModelData.SubscriptionColumn.selectionColumn.getIndex())
				.setCellRenderer(new CheckBoxCellRenderer());
		model.getColumn(SubscriptionModelData.SubscriptionColumn.stateColumn.getIndex())
				.setCellRenderer(new ShareUtil.ShareStatusCellRenderer());
		model.getColumn(SubscriptionModelData.SubscriptionColumn.fileNameColumn.getIndex())
				.setCellRenderer(new ShareUtil.SubscriptionCellRendererFileName());
		model.getColumn(SubscriptionModelData.SubscriptionColumn.dateColumn.getIndex())
				.setCellRenderer(new RvUtilDate.DateRenderer());

	}

	public void acknowledgeValidatedShare(SubscriptionObject record)
	{
		try
		{
			Files.delete(Paths.get(record.getFileName()));
		} catch (IOException e1)
		{
			if (Rvlog.logger != null)
				Rvlog.logger.error("Impossible to delete the file " + record.getFileName() + "\n" + e1.toString());
		}
	}

	/**
	 * Handles a subrecord which has been refused from validation workflow
	 * 
	 * @param record
	 */
	public void handleRefusedShare(SubscriptionObject record)
	{
		// Refused items are moved back under the active project's default group at the end.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		RvDE activeDE = activeProject.getDE();
		RvDEItemGroup defaultGroup_grp = activeDE.getDefaultGroup();
		RvGroupStructureNode defaultGroup = defaultGroup_grp.getGroupStructureNode();
		RvGroupStructureNode firstGroupNodeBySystemId = record.getGroupNode(true);
		// Nothing is done when the record has no group node or group, or the group has no DE or
		// structure.
		if (firstGroupNodeBySystemId == null)
			return;

		RvDEItemGroup itemGroup = firstGroupNodeBySystemId.getItemGroup();
		if (itemGroup == null)
			return;

		// Si le record est le record racine (cad qu il s'agit de celui qui a necessite a etre charge), on souhaite enlever tous les autres records de la picklist
		// si le record n'est pas le root, on enleve la racine seulement.
		if (itemGroup.getDE() == null || itemGroup.getRelatedGroupStructure() == null)
			return;

		// on look depuis la racine dans la picklist et on deshare tout ce qui a share a false
		itemGroup.unshareMe(true);
		// remote from perspective panel
		ShareValidationState subObjState = record.getValidationState();
		// A record without validation state lives under Subscriptions; a workflow record lives
		// under ValidationProcess.
		RvDEItemGroup rootGroup = itemGroup.getDE().getSystemGroup_createIfNeeded(subObjState == null ? RvSystemDef.SystemGroup.Subscriptions
				: RvSystemDef.SystemGroup.ValidationProcess);

		RvDEItemGroup highestFatherWithMetaDataPath = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, record.getPath());
		record.setSelected(false);
		try
		{
			Files.delete(record.getPath());
		} catch (IOException e1)
		{
			if (Rvlog.logger != null)
				Rvlog.logger.error("Impossible to delete the file " + record.getFileName() + "\n" + e1.toString());
		}

		highestFatherWithMetaDataPath.unshareMe(true);

		// we place the items under the root node
		if (!highestFatherWithMetaDataPath.getParent().isDefaultGroup()) // we ignore the cases where the highestFather is already the defaultDE TODO -> research for which reason
																			// we do not move the items
			itemGroup.getRelatedGroupStructure().moveGroupNode(highestFatherWithMetaDataPath.getGroupStructureNode(), defaultGroup, true);
		return;

	}

	/**
	 * Called before projects are being loaded. We load the shares under the assumption that the mapped groupID will be found in the project.
	 * This method also register the SubscriptionObject to the mainProject
	 * @param subscriptions1
	 */
	public void beforeLoadingProjects(@NotNull final List<SubscriptionObject> subscriptions1)
	{
		// on suppose qu on a croise avec le projet et qu on peut travailler avec
		CollaborativeSystemManager collabSysMan = RvAppState.getCurrent().getCollaborativeSystemManager();
		m_validationWorflowManager = collabSysMan.getValidationWorflowManager();

		// Adjustment for the new automatic loading:
		m_listSubs.clear();
		for(SubscriptionObject so : subscriptions1)
		{
			this.addObject(so);
		}
	}

	public void whenProjectsLoaded()
	{
		updateRecordStates(false);
		int numNotLoaded = 0;
		List<SubscriptionObject> toValidate = new ArrayList<>();
		for (SubscriptionObject s : m_listSubs)
		{
			// Loaded records need no notice. Unloaded records without validation state are
			// counted; pending workflow ones are kept only if this user is concerned and may
			// control them.
			if (s.isLoaded(false))
				continue; 
			var wMan = m_validationWorflowManager;
			if (s.getValidationState() != null) 
			{
				if (s.getValidationState() == ShareValidationState.PENDING)
				{
					if (wMan != null && wMan.amIConcerned(s) && wMan.canIControl()) {
						toValidate.add(s);
					}
				}
			}
			else
				++numNotLoaded;
		}
		
		CollaborativeSystemManager collabSysMan = RvAppState.getCurrent().getCollaborativeSystemManager();

		if (numNotLoaded > 0)
		{
			RvNotificationsManager manager = m_appState.getNotificationManager();
			IRvNotification actionNotif = manager.createNotif(RvTranslation.getString("SubscriptionsManager.notLoadedCounter", numNotLoaded),
					RvTranslation.getString("SubscriptionsManager.sharePending"), RvTranslation.getString("SubscriptionsManager.openShares"), ae ->
					{
						m_appState.controlSubscriptions();
					});
			manager.addNotification(actionNotif);
		}
		
		if (!toValidate.isEmpty())
		{
			RvNotificationsManager manager = m_appState.getNotificationManager();
			ActionListener action = ae -> {
				for (SubscriptionObject s1: toValidate)
				{
					// The state is checked again on click, since it may have changed after the
					// notification was posted.
					if (s1.getValidationState() == ShareValidationState.PENDING)
						collabSysMan.treatChangedSubObj(s1, false);
				}
			};
			IRvNotification actionNotif = manager.createNotif(RvTranslation.getString("SubscriptionsManager.awaitingValidationCounter", toValidate.size()),
					RvTranslation.getString("SubscriptionsManager.sharePending"), RvTranslation.getString("SubscriptionsManager.loadShares"), action);
			manager.addNotification(actionNotif);
		}
	}

	/**
	 * update each record's state and shows rows that need autoload
	 */
	public void updateRecordStates(boolean loadAllSubscriptions)
	{
		for (SubscriptionObject sRec : m_listSubs)
		{
			RvGroupStructureNode attachedGroupNode = sRec.getGroupNode(false);
			if (attachedGroupNode != null)
			{
				// A group attached to a record without a stored subscription path gets one, so it
				// can be matched back to the file later.
				String path = SubscriptionsUtils.getMetadataPathToString(attachedGroupNode);
				if (path == null)
				{
					RvDEItemGroup group = attachedGroupNode.getItemGroup();
					if (group != null)
						group.getMetadataSet().addMetadata("SUBSCRIPTIONPATH", sRec.getPath().toString());
				}
			}
		}
		if (loadAllSubscriptions)
			processAllNecessaryLoadsUnloads();

		searchForSharedFilesInfolder();
		getFrequencyOfRecordStates(false);
	}

	/**
	 * Process load/unload on all records of the table.
	 * Performs the 'bNoCheck' processAction with some filtering.
	 * !! Can be a time-consuming user blocking action if triggered in main thread. !!
	 * Can run in plain rather than async when only perspective-automated processActions.
	 */
	public CompletableFuture<Boolean> processAllNecessaryLoadsUnloads()
	{
		List<CompletableFuture<?>> ret = new LinkedList<>();
		// retVal is used to check all loads have been performed correctly
		AtomicBoolean retVal = new AtomicBoolean(true);
		int rowCount = Count();
		// Walks from the last index down because a DELETED record is removed inside
		// processActionOnSubscriptionObject; going backwards keeps the indices still to visit
		// valid.
		for (int i = rowCount - 1; i >= 0; i--)
		{
			SubscriptionObject sRec = getRecord(i);
			// Only rows the sorter's current filter keeps are processed; a model row hidden by the
			// filter maps to -1.
			if (subscriptions_TableSorter.convertRowIndexToView(i) > -1)
			{
				Rvlog.logger.debug(
						"quand on a rien de chargé et qu on decide de charger un record, l autre record est marqué outdated MAIS il est isIgnored a TRUE");
				// Each record's own pull state is the action to perform, so NEW and OUTDATED
				// records load and DELETED ones are removed.
				ret.add(processActionOnSubscriptionObject(sRec, sRec.getStatePull()).thenAccept(result -> {
					if (!result)
						retVal.set(false);
				}));
			}
		}
		refresh();
		var cfs = ret.toArray(new CompletableFuture<?>[0]);
		var fullWork = CompletableFuture.allOf(cfs);
		// The combined future completes after every load has finished and yields true only if none
		// of them reported false.
		return fullWork.thenApply(noValue -> retVal.get());
	}

	@SuppressWarnings("null")
	public void savePreferences()
	{
		// SPSPSP SPSP TOCHECK ajouter un path en plus pour chaque share, à sauvegarder cette fois.*/
		int rowCount = Count();
		// Backwards for the same reason as above, since removeRecord shifts the later indices
		// down.
		for (int i = rowCount - 1; i >= 0; i--)
		{
			SubscriptionObject sRec = getRecord(i);
			if (sRec.getStatePull() == ShareState.DELETED) removeRecord(i);
		}
		final IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		final Path outFileName = getConfig().get_COMPUTED_USER_PATH(mainproject, false).resolve(SubscriptionsList_FileName);
		// The file is written next to the main project's computed user path, and the shared static
		// parameters provide its header values.
		saveSharedFolderList(outFileName, s_subscriptionParams);

		String[] favoriteCases = { "" };

		saveFavoriteCases(outFileName, favoriteCases);

	}

	//SPSPSP TODO review
	private void saveFavoriteCases(@NotNull Path outFile, @NotNull String[] favoriteCases)
	{
	}

	public static class SubscriptionParams
	{
		public Path pathLoad;
		public boolean isSelectAll;
		public boolean isExcludeMine;
		public List<String> favoriteCases = new ArrayList<>();
	}

	public static final SubscriptionParams s_subscriptionParams = new SubscriptionParams();

	/**
	 * Save the records of the share records.
	 * @param outFile An unique filePath.
	 * @param subscriptionParams
	 */
	private void saveSharedFolderList(@NotNull Path outFile, @NotNull SubscriptionParams subscriptionParams)
	{
		// with absolute paths, we need a map to indicate which share is selected ?
		boolean excludeUser = subscriptionParams.isExcludeMine;
		boolean selectAll = subscriptionParams.isSelectAll;
		Path loadPath = subscriptionParams.pathLoad;

		// The file is rewritten on every save, not appended to.
		try (PrintWriter out = new PrintWriter(new FileWriter(outFile.toFile())))
		{
			// HEADER
			String sep = "::";
			// loadSubscriptionConfList reads this layout back: HEADER ... HEADER END,
			// SUBSCRIPTIONS ... SUBSCRIPTIONS END, then FAVORITECASES ... FAVORITECASES END, with
			// "::" separating key and value.
			out.println("HEADER");
			out.println("USERNAME" + sep + getConfig().get_USER_NAME());
			Calendar cal = Calendar.getInstance();
			out.println("DATE" + sep + cal.getTimeInMillis());
			out.println("LOADPATH" + sep + loadPath);
			out.println("SELECTALL" + sep + selectAll);
			out.println("EXCLUDEUSER" + sep + excludeUser);
			out.println("HEADER END");
			// SUBSCRIPTIONS
			out.println("SUBSCRIPTIONS");
			int rowCount = Count();
			for (int i = 0; i < rowCount; i++)
			{
				SubscriptionObject sRec = getRecord(i);
				// DELETED records are left out so they do not come back on the next load.
				if (sRec.getStatePull() == ShareState.DELETED)
					continue;
				if (sRec.getTransientData().getType() != RvSystemDef.SystemGroup.Subscriptions)
					continue; // ValidationProcess records are never saved for persistence across sessions
				out.println(sRec.writeAsLine(sep));
			}
			out.println("SUBSCRIPTIONS END");

			//FAVORITE CASES
			out.println("FAVORITECASES");
			// One favorite case per line with no separator, read back line by line until the end
			// tag.
			for (String sFCN : subscriptionParams.favoriteCases)
				out.println(sFCN);
			out.println("FAVORITECASES END");

		} catch (IOException e)
		{
			Rvlog.logger.error("Error in save_ShareFolderList in subscription : " + Rvlog.toString(e));
		}
	}

	public void setColumInvisible(int columnIndex)
	{
		if (subscriptions_TableModel == null)
			return;

		// Forcing preferred, min and max width to zero hides the column while keeping it in the
		// model, so column indices used elsewhere stay unchanged.
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		subscriptions_Table.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	public void refresh()
	{
		if (subscriptions_TableModel == null)
			return;

		subscriptions_TableModel.refresh();

	}

	public void addObject(SubscriptionObject so)
	{
		Rvlog.logger.info("[SHARE] adding: {} with LastModifiedDate_InsidePublishedShare {}\n\t{}", so.getGroupname(), so.getDateModifiedGroup(false), so.getPath());
		int sizeBefore = m_listSubs.size();
		boolean removed = false;
		int indexOf = sizeBefore;
		// A record is identified by its absolute path; a new object for a path already listed
		// replaces the old one and is marked OUTDATED.
		SubscriptionObject previousSO = getRecordFromAbsolutePath(so.getPath());
		if (previousSO != null)
		{
			so.setStatePull(ShareState.OUTDATED);
			indexOf = m_listSubs.indexOf(previousSO);
			m_listSubs.remove(previousSO);
			removed = true;
		}

		// Objects not allowed to subscribe are never listed; if one replaced an earlier record,
		// that earlier record stays removed.
		if (so.isAllowedToSubscription())
		{
			if (!removed)
			{
				m_listSubs.add(so);
				subscriptions_TableModel.fireTableRowsInserted(sizeBefore, sizeBefore);
			} else
			{
				m_listSubs.add(indexOf, so);
				subscriptions_TableModel.fireTableRowsUpdated(indexOf, indexOf);
			}

		} else if (removed)
		{
			subscriptions_TableModel.fireTableRowsDeleted(indexOf, indexOf);
		}
	}

	/**
	 * @param path the absolute path of the SubscriptionObject
	 * @return the corresponding {@link SubscriptionObject},
	 * if path don't match with the path of an existing SubscriptionObject, null is return instead.
	 */
	@Nullable
	public SubscriptionObject getRecordFromAbsolutePath(@Nullable Path path)
	{
		if (path == null)
			return null;
		for (SubscriptionObject o : m_listSubs)
			if (o.getPath().equals(path))
				return o;
		return null;
	}

	/**
	 * Do not use when File object is available.
	 * 
	 * @return the corresponding {@link SubscriptionObject},
	 * if path don't match with the path of an existing SubscriptionObject, null is return instead.
	 */
	@Deprecated
	public SubscriptionObject getRecordFromFileName(String fileName)
	{
		return getRecordFromAbsolutePath(Paths.get(fileName).toAbsolutePath());
	}

	public SubscriptionObject getRecord(int rowindex)
	{
		return m_listSubs.get(rowindex);
	}

	public int Count()
	{
		return m_listSubs.size();
	}

	public void EmptyTable()
	{
		int sizeBefore = m_listSubs.size();
		m_listSubs.clear();
		if (sizeBefore > 0)
			subscriptions_TableModel.fireTableRowsDeleted(0, sizeBefore - 1);
	}

	/**
	 * Filter on user name and/or case number
	 * @param matchmode : if TRUE then show cases that matches filters, FALSE -> hide cases that matches filters
	 * 
	 */
	@SuppressWarnings("null")
	public void filterRowsResults(String sNameUser, String sNameGroup, boolean matchmode, boolean showFavorite)
	{
		List<RowFilter<SubscriptionModelData, Object>> filters = new ArrayList<>(3); //we need to incorporate filterControl.. which uses external data :/
		RowFilter<SubscriptionModelData, Object> filterUser = null;
		RowFilter<SubscriptionModelData, Object> filterName = null;
		if (!sNameUser.isEmpty())
		{
			String regexStr;
			if (!matchmode)
			{
				regexStr = sNameUser;
			} else
			{
				// Matches every value except one equal to exactly sNameUser: names that only begin
				// with it still pass, through the first branch.
				regexStr = "^(" + sNameUser + ".+|(?!" + sNameUser + ").*)$";
			}

			// case-insensitive match on the user name
			String pattern = "(?i)" + regexStr;
			filterUser = RowFilter.regexFilter(pattern, SubscriptionModelData.SubscriptionColumn.originColumn.getIndex());
		}
		if (!sNameGroup.isEmpty())
		{
			String regexStr;
			if (matchmode)
			{
				regexStr = sNameGroup;
			} else
			{
				// Keeps only rows whose name column contains sNameGroup nowhere; the plain branch
				// above keeps rows containing it anywhere, since regexFilter looks for a match
				// inside the value.
				regexStr = "^(?!.*?" + sNameGroup + ").*";
			}
			filterName = RowFilter.regexFilter(regexStr, SubscriptionModelData.SubscriptionColumn.nameColumn.getIndex());
		}

		if (filterUser != null)
			filters.add(filterUser);

		if (filterName != null)
			filters.add(filterName);
		// filterControl is always part of the filter, so workflow rows that do not concern this
		// user stay hidden whatever the text filters are.
		filters.add(filterControl);
		RowFilter<SubscriptionModelData, Object> filter = RowFilter.andFilter(filters);
		subscriptions_TableSorter.setRowFilter(filter);
		// SPSPSP update filtered state of each subscriptionObject
		if (showFavorite)
		{
			List<String> caseNumbers = s_subscriptionParams.favoriteCases;
			List<RowFilter<SubscriptionModelData, Object>> favoriteFilters = new ArrayList<>(caseNumbers.size());

			if (!caseNumbers.isEmpty())
			{

				for (String sCN : caseNumbers)
				{
					RowFilter<SubscriptionModelData, Object> filterCase = null;
					// This marker selects rows whose case column is empty instead of being used as
					// a regex.
					if ("__NOTCASENUMBER__".equals(sCN))
					{
						filterCase = new RowFilter<SubscriptionModelData, Object>()
						{
							@Override
							public boolean include(javax.swing.RowFilter.Entry<? extends SubscriptionModelData, ? extends Object> entry)
							{
								Object value = entry.getValue(SubscriptionModelData.SubscriptionColumn.caseColumn.getIndex());
								return ("".equals(value.toString()));
							}
						};
					} else
					{
						filterCase = RowFilter.regexFilter(sCN, SubscriptionModelData.SubscriptionColumn.caseColumn.getIndex());
					}

					if (filterCase != null)
						favoriteFilters.add(filterCase);
				}
			}
			// orFilter over an empty list includes no entry, so with no favorite cases saved,
			// showing favorites hides every row.
			RowFilter<SubscriptionModelData, Object> favoriteFilter = RowFilter.orFilter(favoriteFilters);
			List<RowFilter<SubscriptionModelData, Object>> lastFilters = new ArrayList<>(caseNumbers.size());
			if (filter != null)
				lastFilters.add(filter);
			if (favoriteFilter != null)
				lastFilters.add(favoriteFilter);
			// Replaces the filter set above with that filter ANDed with the favorites filter.
			subscriptions_TableSorter.setRowFilter(RowFilter.andFilter(lastFilters));

		}
	}

	final RowFilter<SubscriptionModelData, Object> filterControl = new RowFilter<SubscriptionModelData, Object>()
	{

		@Override
		public boolean include(Entry<? extends SubscriptionModelData, ? extends Object> entry)
		{

			SubscriptionModelData model = entry.getModel();
			Object identifier = entry.getIdentifier();
			// For a model-backed table the identifier is the model row index, which is used here
			// to fetch the record.
			if (identifier instanceof Integer)
			{
				SubscriptionObject data = model.getRecord((int) identifier);
				// Records outside any validation workflow are always shown.
				if (data != null && data.getValidationState() == null)
					return true;

				// if the data is under workflow and you had saved your worflow key
				if (data != null && SubscriptionsManager.this.m_validationWorflowManager != null)
				{
					boolean amIconcerned = SubscriptionsManager.this.m_validationWorflowManager.amIConcerned(data);
					if (amIconcerned)
					{
						return true;
					}
				}
			}

			return false;
		}

	};

	public void updateFilteredState()
	{
		for (int i = 0; i < m_listSubs.size(); i++)
		{
			SubscriptionObject o = m_listSubs.get(i);
			// A record counts as filtered when the sorter gives it no view row;
			// getFrequencyOfRecordStates relies on this flag, so call this after changing the row
			// filter.
			o.setFiltered(subscriptions_TableSorter.convertRowIndexToView(i) == -1);
		}
	}

	public void removeRecord(int i)
	{
		if (i < m_listSubs.size())
		{
			m_listSubs.remove(i);
			subscriptions_TableModel.fireTableRowsDeleted(i, i);
		}

	}

	public void removeRecord(SubscriptionObject o)
	{

		if (m_listSubs.contains(o))
		{
			// indexOf scans from the start, so removal costs a linear search in addition to the
			// copy-on-write copy.
			int i = m_listSubs.indexOf(o); //TODO: this call can be cumbersome as the order of crossing the list will be DSC.. reversing the list in this case, could be beneficial
			removeRecord(i);
		}

	}

	/**
	 * 
	 * Check existing SubObjects frequency.
	 * Also checks/selects SubObjects when the option "check all shares" is set
	 * @return the counting of each {@link ShareState} within a int[].
	 */
	@NoDiscard
	public int[] getFrequencyOfRecordStates(boolean isAllShareSelected)
	{

		// One counter per ShareState, at the position given by the state's getIndex(); filtered
		// records are not counted.
		int[] counting = new int[ShareState.values().length];
		for (SubscriptionObject o : m_listSubs)
		{
			if (o.isFiltered())
				continue;

			ShareState state = o.getStatePull();
			counting[state.getIndex()]++;

			if (!isAllShareSelected)
				continue;
			// With select-all on, only records needing a load (NEW or OUTDATED) become selected;
			// every other state is deselected.
			switch (state)
			{
				case UNDEFINED:
				case UP_TO_DATE:
				case DELETED:
				case ERROR:
					o.setSelected(false);
					break;
				case NEW:
				case OUTDATED:
					o.setSelected(true);
					break;
			}
		}
		return counting;
	}

	@NotNull
	public static List<SubscriptionObject> loadSubscriptionConfList(@NotNull File f, @Nullable IRvProject project)
	{
		// schema form is
		// HEADER 
		// ....
		// HEADER END
		// SUBSCRIPTIONS
		// ....
		// SUBSCRIPTIONS END
		List<SubscriptionObject> dataList = new ArrayList<>();
		if (!f.exists())
			return dataList; 
		String sep = "::";
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f)))
		{
			// Starting with an empty line falls into the default branch, which reads the first
			// real line.
			String line = "";
			while (line != null)
			{
				// first line is the file searched key
				String[] tmpSplit = line.split(sep);
				// second, we find the schema value
				String tag = tmpSplit[0];
				switch (tag)
				{

					// HEADER
					case "HEADER":
						// The tag is checked before the line just read is parsed, so the loop also
						// consumes the line after HEADER END; line then holds the next section
						// tag.
						while ((line = bufferedReader.readLine()) != null && !tag.equals("HEADER END"))
						{
							tmpSplit = line.split("::");
							tag = tmpSplit[0];
						}
						break;
					case "SUBSCRIPTIONS":
						while ((line = bufferedReader.readLine()) != null && !line.equals("SUBSCRIPTIONS END"))
						{
							SubscriptionObject newRec = SubscriptionObject.createFrom(line, project);
							if (newRec != null)
							{
								dataList.add(newRec);
							}
						}
						// Reads past SUBSCRIPTIONS END so the next tag is handled on the next
						// pass.
						line = bufferedReader.readLine();
						break;

					case "FAVORITECASES":
						List<String> favoriteCases = new ArrayList<>();
						while ((line = bufferedReader.readLine()) != null && !line.equals("FAVORITECASES END"))
						{
							favoriteCases.add(line);
						}
						// Overwrites the shared static favorites, so the last file loaded decides
						// them for every manager.
						s_subscriptionParams.favoriteCases = favoriteCases;
						// line is now FAVORITECASES END or null; the default branch then reads on,
						// and a null line ends the outer loop.
						break;

					default:
						line = bufferedReader.readLine();
						break;
				}

			}
		} catch (Exception ex)
		{
			Rvlog.logger.error("Error in loading configurated shares list : " + Rvlog.toString(ex));
		}
		return dataList;

	}

	// ############################################################################################################################
	// ############# FOR UI
	// ############################################################################################################################

	//NOTIFICATIONS
	public List<WeakReference<IRvNotification>> getSubscriptionObjectNotifications(SubscriptionObject subObj)
	{
		return m_subObjNotificationsMap.get(subObj);
	}

	public void insertSubscriptionObjectNotification(SubscriptionObject subObj, IRvNotification newNotif)
	{
		List<WeakReference<IRvNotification>> list = m_subObjNotificationsMap.get(subObj);
		if (list == null)
		{
			list = new ArrayList<>();
			m_subObjNotificationsMap.put(subObj, list);
		}
		list.add(new WeakReference<>(newNotif));
	}

	public void removeAllRelatedNotifications(SubscriptionObject subObj)
	{
		if (this.getSubscriptionObjectNotifications(subObj) == null)
			return;
		// Only notifications still reachable are deleted; the map entry itself is kept.
		for (WeakReference<IRvNotification> wr : this.getSubscriptionObjectNotifications(subObj))
		{
			IRvNotification theNotif = wr.get();
			if (theNotif != null)
			{
				RvAppState.getCurrent().getNotificationManager().deleteNotification(theNotif, true);
			}
		}

	}

	public void printTable()
	{
		System.out.println("~~");
		for (SubscriptionObject o : m_listSubs)
		{
			Rvlog.logger.debug(o.getPath() + " : " + o.getValidationState() + " : " + o.getStatePull() + " : " + o.getImportedGroupID());
		}
	}

	/**
	 * @param filePath the path where it was spotted
	 * @param eType / if null, the type is deduced from the path, falling back to {@link SystemGroup#NULL}.
	 */
	@Nullable
	SubscriptionObject considerAndCheckSubscriptionObject(@NotNull Path filePath, @Nullable SystemGroup eType)
	{
		SubscriptionObject subMemorized = getRecordFromAbsolutePath(filePath);

		// A missing file marks a known record DELETED and returns it, or returns null if the path
		// was never known.
		if (!filePath.toFile().exists())
		{
			if (subMemorized != null)
			{
				subMemorized.setStateBoth(ShareState.DELETED);
			}
			return subMemorized;
		}

		if (eType == null)
		{
			eType = getTypeFromPath(filePath);
		}
		// only creates the project after checking the existence of a corresponding SubscriptionObject
		SubscriptionObject subTemp = SubscriptionObject.tryToCreateUnregistered(filePath, eType);

		if (subMemorized == null) //new unregistered
		{
			subTemp.setStatePull(ShareState.NEW);
			// only after checking an item inside that path will be seen in perspective as a subscription,
			// we save it.
			subTemp.register(RvProjectManager.getCurrent().getMainProject());

			return subTemp;
		}

		// A loaded record is compared by dates; an unloaded one just takes the fresh file data and
		// becomes NEW.
		if (subMemorized.isLoaded(false))
		{
			compareDates(subTemp, subMemorized);
		} else
		{
			subMemorized.updateWith(subTemp);
			subMemorized.setStatePull(ShareState.NEW);
		}

		return subMemorized;
	}

	@NotNull
	private SystemGroup getTypeFromPath(@Nullable Path filePath)
	{
		if (filePath == null)
			return SystemGroup.NULL;
		if (isSubscription(filePath))
			return SystemGroup.Subscriptions;
		if (isAutoload(filePath))
			return SystemGroup.AutoloadFiles;
		return SystemGroup.NULL;
	}

	private boolean isSubscription(Path filePath)
	{
		Path folderShares = RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH();
		if (filePath.startsWith(folderShares))
		{
			Rvlog.logger.info("Detected a Subscription at {}", filePath);
			return true;
		}
		return false;
	}

	private boolean isAutoload(Path filePath)
	{

		RvProjectManager man = RvProjectManager.getCurrent();
		if (man == null)
			return false;
		for (IRvProject proj : man.getProjects())
		{
			RvProjectAccessConfiguration accessConfig = proj.getAccessConfig();
			for (Path pathAutoload : accessConfig.getAutoloadConfPaths())
			{
				if (filePath.startsWith(pathAutoload))
				{
					Rvlog.logger.info("Detected an Autoload at {}", filePath);
					return true;
				}
			}
		}
		return false;
	}

	public void compareDates(SubscriptionObject subCurrently, SubscriptionObject subMemorized)
	{
		Date dateGroupModInRepoCurrently = subCurrently.getDateModifiedGroup(false);
		Date dateGroupModInRepoMemorized = subMemorized.getDateModifiedGroup(false);
		boolean isValidationStatusSame = (subMemorized.getValidationState() == subCurrently.getValidationState()); //TODO: if memorized has no validation we should check the root
		//DateGroupModified is the MODIFIED DATE of the group INSIDE THE FILE (isValidationStatusSame)
		int dateCompareresult = dateGroupModInRepoCurrently.compareTo(dateGroupModInRepoMemorized);
		//UP TO DATE uniquement si memorized et currently ont le meme status de validation
		if (dateCompareresult == 0 && subCurrently.getValidationState() != null && isValidationStatusSame)
		{
			subMemorized.setStatePull(ShareState.UP_TO_DATE);
		} else
		{
			// Otherwise a current date that is not newer gives UP_TO_DATE when there is no
			// validation state or it is unchanged. Example: current 10:00 vs memorized 11:00 with
			// both states null gives UP_TO_DATE; current 12:00 vs memorized 11:00 makes the record
			// take the new data and become OUTDATED.
			if (dateCompareresult <= 0 && (subCurrently.getValidationState() == null || isValidationStatusSame)) //if memorized is "entirely" up to date and no need of new validation step.
			{
				subMemorized.setStatePull(ShareState.UP_TO_DATE);
			} else
			{
				subMemorized.updateWith(subCurrently);
				subMemorized.setStatePull(ShareState.OUTDATED);
			}
		}
	}

	void searchForSharedFilesInfolder()
	{
		IRvFileExt fileExtension = RvConfiguration.mySurveyObjectFilesExtension_compressed; //TODO: must depends the type i.e... >> RvConfiguration.getFileExt(group.getItemType()) for a USP item a .usp, for groups a .group
		Path searchPath = RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH();
		if (searchPath != null && searchPath.toFile().exists())
		{
			FileFinder finder = new FileFinder("*." + fileExtension.getExt());
			try
			{
				// Collects every file with the compressed extension anywhere under the share
				// folder; a walk error is logged and the names found so far are still checked.
				Files.walkFileTree(searchPath, finder);
			} catch (IOException e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}

			for (String filename : finder.filenamelist)
			{
				considerAndCheckSubscriptionObject(Paths.get(filename), SystemGroup.Subscriptions);
			}
		}
	}

	public SubscriptionObject getSharedObj(@Nullable RvDEItemGroup group)
	{
		// RVPP SPSPSP ici group peut etre un group autoload.
		if(group==null)
			return null;
		for (SubscriptionObject sub : m_listSubs)
		{
			// Matched by identity with the record's group, not by equals.
			if (sub.getGroup(true) == group)
				return sub;
		}
		return null;
	}

	/**
	 * @param forThisProject Will select all non-ignored records related to this project
	 * @param bLoadedOnly If true, filters out all records containing projects or DE.
	 * @return a List of {@link SubscriptionObject} maintained by this instance, filtered and related to {@code forThisProject}.
	 */
	@NotNull
	public List<SubscriptionObject> getActiveSubscriptionObjects(@Nullable IRvProject forThisProject, boolean bLoadedOnly, boolean bTransientOnly)
	{
		List<SubscriptionObject> filteredList = new ArrayList<>();

		for (SubscriptionObject s : m_listSubs)
		{
			if (s.isIgnored())
				continue;
			// Project match is by reference; a null project selects records with no source
			// project.
			if (s.getSourceProject() != forThisProject)
				continue;
			if (bTransientOnly && !s.isTransient())
				continue;
			// When bLoadedOnly is true, records already loaded are skipped.
			if (bLoadedOnly && s.isLoaded(true))
				continue;

			filteredList.add(s);
		}

		return filteredList;
	}

	public boolean processAction(SubscriptionObject subObj, SubscribeAction actionType)
	{
		if (!canProcess(subObj, actionType))
		{
			return false;
		}

		boolean bSomethingWasDone = false;

		switch (actionType)
		{
			case SUBSCRIBE:
			case UPDATE:

				subObj.setSelected(true);
				subObj.setIgnored(false);

				// Local objects keep their current pull state; others are forced to NEW before the
				// load.
				if (!subObj.isLocal())
					subObj.setStatePull(ShareState.NEW); //Already done on implicit load. //TODO: but this is a loose coupling
				processActionOnSubscriptionObject(subObj, ShareState.NEW); //force a new reload for local inner members (allowing preFetch) // not needed when callback are used.

				bSomethingWasDone = true;

				break;
			case IGNORE:
				subObj.setIgnored(true);
				subObj.setSelected(false);
				SubscriptionsUtils.removeExistingGroupContent(subObj, subObj.getPath(), true);
				bSomethingWasDone = true;
				break;
			default:
				break;
		}
		return bSomethingWasDone;
	}

	public static boolean canProcess(SubscriptionObject subObj, SubscribeAction actionType)
	{

		//if it s a tree element of Autoloads and not deleted, we refuse the tag/untag subscription orders.
		RvTransientData tr = subObj.getTransientData();
		// Without transient data no action is allowed.
		if (tr == null)
			return false;
		if (tr.getType() == SystemGroup.AutoloadFiles)
		{
			// Autoload records cannot be ignored unless they are already DELETED.
			if (actionType == SubscribeAction.IGNORE && subObj.getStatePull() != ShareState.DELETED)
				return false;
		}
		return true;
	}

	/**
	 * Only performs a load/unload action {@code actionToPerform} on {@code subObj}.
	 * @param subObj
	 * @param actionToPerform
	 * @returns whether the action was successful
	 */
	public CompletableFuture<Boolean> processActionOnSubscriptionObject(SubscriptionObject subObj, ShareState actionToPerform)
	{
		//TODO: GET RID OF THIS, SHOULD BE CALLBACK
		boolean bTryUnload = false;
		boolean bLoad = false;
		boolean bRemove = false;

		switch (actionToPerform)
		{
			case NEW:
			case OUTDATED:
				bTryUnload = true; // UP_TO_DATE things always in 'outdated' because of unregistered new sub objects
				bLoad = true; //important pour les autoloads TODO
				break;
			case DELETED:
				bTryUnload = true;
				bRemove = true;
				break;

			default:
				Rvlog.logger.debug("Unhandled share case: " + actionToPerform);
				break;
		}

		// An ignored record is always unloaded, even if its state would otherwise cause a load.
		if (subObj.isIgnored())
		{
			bTryUnload = true; // bloc must not be loaded and we must still remove subObj from visible pl
		}

		// The existing group content is removed before any reload, so a load never duplicates
		// items already imported from the same path.
		if (bTryUnload)
			SubscriptionsUtils.removeExistingGroupContent(subObj, subObj.getPath(), true);

		if (bRemove)
		{
			removeRecord(subObj);
			return CompletableFuture.completedFuture(true); // nothing asynchronous was done, everything can be done in the same thread
		}

		if (bLoad)
		{
			// force loading of compressed meta then call process
			subObj.readCompressedSharedFileInfos();
			Date dateModified = subObj.getDateModifiedGroup(false);
			// We won't load it that shared file is too old
			if (dateModified == null || RvUtil.equalityCheck(dateModified, new Date(0)))
			{
				Rvlog.logger.warn("The {} file cannot be loaded as a subscription", subObj.getPath());
				return CompletableFuture.completedFuture(false); // nothing asynchronous was done, everything can be done in the same thread
			}
			RvGroupStructureNode fatherGroupNode = SubscriptionsUtils.getDefaultFatherGroup(subObj);
			return SubscriptionsUtils.importShareFile(fatherGroupNode, subObj, m_appState);
		}

		// Any other state (UNDEFINED, UP_TO_DATE, ERROR) with a record that is not ignored
		// completes with false and does nothing.
		return CompletableFuture.completedFuture(false); // nothing was done, everything can be done in the same thread
	}

	public void setShareStatus(@Nullable RvDEItemGroup group, @NotNull SharedStatus sStatus)
	{
		SubscriptionObject share = getSharedObj(group);
		// Returning here when no record matches also covers a null group, so group is non-null
		// below.
		if (share == null) return;

		// Marks the record's push side as needing publishing again.
		share.setStatePush(ShareState.OUTDATED);

		if (group.getSharedStatus() != "") group.setSharedStatus(sStatus, true);
		group.dispatchPropertyChange(RvDEItemGroup.GroupProperty.SHARE, null);
	}

	/**
	 * When you need to iterate quickly
	 * @param c a lambda to be applied to this object
	 */
	public void forEach(final @NotNull Consumer<SubscriptionObject> c)
	{
		for (SubscriptionObject sub : m_listSubs)
		{
			c.accept(sub);
		}
	}

}
