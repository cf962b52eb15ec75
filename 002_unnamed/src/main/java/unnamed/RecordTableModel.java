/*
 * Backs a single-selection Swing table of survey records: the model owns its JTable, a
 * TableRowSorter and the record list, and reports every list change to the table through the
 * AbstractTableModel fire methods. Lists are built off the UI thread by loadAsync, which walks a
 * directory for matching files, or by scanAsync, which reads profiles from a ProfileStore; the
 * caller then hands the result to setRecords. The path-found filter and the single-record filter
 * both replace the sorter's one RowFilter, so the filter set last wins. Selection helpers move
 * between view rows and model rows through the sorter. Messages come from the static strTable,
 * which is filled once when the class loads.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class RecordTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Model-row order of the table; a row index passed to getRecord or removeRecordAt indexes this
	 * list directly.
	 */
	private List<SurveyFile> records = new ArrayList<>();
	private JTable table = null;
    /**
     * Created in the constructor but only attached to the table once a filter method runs, so
     * until then the table has no row sorter.
     */
    private TableRowSorter<RecordTableModel> sorter;
    /**
     * Compared by identity in setFilterRecord to skip re-filtering when the same record is set
     * again.
     */
    private InstallableApp filterRecord;
    
	public List<SurveyFile> getRecords() {
		return records;
	}
	
	public void setRecords(List<SurveyFile> records) {
		// The caller's list becomes the model's list itself, so changes the caller makes to it
		// later reach the table only after another fire call.
		this.records = records;
		fireTableDataChanged();
	}
	
	public JTable getTable() {
		return this.table;
	}
	
	public RecordTableModel() {
		this.table = new JTable(this);
		// The custom selection model gets this model as an argument; single selection is then set
		// on top of it.
		this.table.setSelectionModel(new ToggleListSelectionModel(this));
		this.table.setFillsViewportHeight(true);
		this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        sorter = new TableRowSorter<>(this);		
		setColumnWidths();
		
		table.getColumnModel().getColumn(Column.col_ispathFound.ordinal())
            .setCellRenderer(new CellRenderer(this));
		
		// The static initializer sets the registry to null, so the first constructed model
		// allocates a two-slot array and later ones keep it.
		if (Logger2.getRegistry() == null) {
			setRegistry(new Logger2[2]);
		}
	}
	
	public void addSelectionListener(ListSelectionListener listener) {
		getTable().getSelectionModel().addListSelectionListener(listener);
	}

	public void removeSelectionListener(ListSelectionListener listener) {
		getTable().getSelectionModel().removeListSelectionListener(listener);
	}

	@Override
	public int getRowCount() {
		return getRecords().size();
	}

	@Override
	public int getColumnCount() {
		return Column.values().length;
	}
	
   @Override
    public String getColumnName(int column) {
        return Column.values()[column].title;
    }
	
    @Override
    public Object getValueAt(int row, int column) {
    	// Returns a blank value for rows past the list end rather than throwing, for a row count
    	// that is out of date with the list.
    	if (row < this.getRecords().size()) {
	    	InstallableApp record = this.getRecords().get(row);
	    	return Column.ofIndex(column).getValue(record);
    	} else {
    		return "";
    	}
    }
    
    public InstallableApp findByKey(String key) {
    	for(InstallableApp installableApp : this.records) {
    		// Compares against tempPath, so a null key throws here, whereas containsKey returns
    		// false for it.
    		if (key.equals(installableApp.tempPath())) {
    			return installableApp;
    		}
    	}
    	return null;
    }
    
    public SurveyFile getRecord(int row) {
    	return this.getRecords().get(row);
    }

    @Override
    public Class<?> getColumnClass(int col) {
    	return Column.ofIndex(col).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
    	return true;
    }
 
    @Override
    public void setValueAt(Object value, int row, int col) {
    }
    
	public boolean containsRecord(String record) {
		return getRecords().contains(record);
	}
	
	public boolean containsKey(String key) {
		if (key == null) {
			return false;
		}
		
    	for(int iRecord =0; iRecord<this.records.size(); iRecord++) {
    		InstallableApp installableApp = this.records.get(iRecord);
    		if (installableApp != null) {
	    		if (key.equals(installableApp.tempPath())) {
	    			return true;
	    		}
    		}
    	}
    	return false;
	}

	public int addRecord(SurveyFile record) {
		InstallableApp base = record.getBase();
		// A record without a base is logged with its temp path, display name and path and rejected
		// with -1.
		if (base == null) {
			Log.logger.warn(strTable[11]);
			Log.logger.warn(CollectionUtil.formatMessage(strTable[8], new Object[] { record.tempPath(), record.getDisplayName(), record.getPath() }));
			return -1;
		}

    	String key = base.getProjectID(true);

    	// Duplicate keys are not added again; the existing row index comes back instead, so
    	// callers get the same row for the same project.
    	if (this.containsKey(key)) {
    		return this.getRecords().indexOf(this.findByKey(key));
    	}
		// The new row's index is the size before adding, e.g. three records present gives index 3.
		int index = this.records.size();		
		if (this.records.add(record)) {
			this.fireTableDataChanged();
			return index;
		}
		return -1;
	}
	
	public void removeRecord(InstallableApp record) {
		if (this.getRecords().remove(record)) {
			this.fireTableDataChanged();
		}
	}
	
    public void removeRecordAt(int row) {
    	// An out-of-range row throws from List.remove before any event is fired.
    	this.getRecords().remove(row);
        this.fireTableRowsDeleted(row, row);
    }
    
    public void clearRecords() {
    	this.getRecords().clear();
		this.fireTableDataChanged();
    }
    
    public void setColumnWidths() {
		// The id column stays in the model for lookups but is collapsed to zero width in the view.
		hideColumn(Column.col_id.getIndex());
		table.getColumnModel().getColumn(Column.col_name.getIndex()).setPreferredWidth(200);
		table.getColumnModel().getColumn(Column.col_ispathFound.getIndex()).setPreferredWidth(40);
		table.getColumnModel().getColumn(Column.col_surveyDate.getIndex()).setPreferredWidth(80);
		table.getColumnModel().getColumn(Column.col_publishDate.getIndex()).setPreferredWidth(80);
		table.getColumnModel().getColumn(Column.col_stations.getIndex()).setPreferredWidth(50);
    }
    
    public void hideColumn(int colIndex) {
    	// Minimum and maximum are pinned to zero too, otherwise the user or auto-resize could
    	// widen the column again.
    	table.getColumnModel().getColumn(colIndex).setPreferredWidth(0);
    	table.getColumnModel().getColumn(colIndex).setMinWidth(0);
    	table.getColumnModel().getColumn(colIndex).setMaxWidth(0);    	
    }
	
	public void applyPathFoundFilter(boolean showAll) {
		final int col = Column.col_ispathFound.getIndex();	
	    // With showAll the filter is removed; otherwise only rows whose path-found column matches
	    // the fixed table string stay visible.
	    RowFilter<RecordTableModel, Integer> rf = showAll ? null : createColumnFilter(col, strTable[9]);
	    sorter.setRowFilter(rf);
	    table.setRowSorter(sorter);
	}

	public void setFilterRecord(InstallableApp record) {
		if (filterRecord == record)
			return;
		
	    this.filterRecord = record;
	    if (this.filterRecord == null) {
		    sorter.setRowFilter(null);
		    table.setRowSorter(sorter);
		    // Forces the sorter to re-evaluate every row against the new filter.
		    sorter.allRowsChanged();
	    } else {
		    sorter.setRowFilter(new RecordFilter(this, this.filterRecord));
		    table.setRowSorter(sorter);	    	
		    sorter.allRowsChanged();
	    }
	}

	private RowFilter<RecordTableModel, Integer> createColumnFilter(
		final int col,
		final String value) 
	{
		return new ColumnValueFilter(this, col, value);
	}

	public CompletableFuture<List<SurveyFile>> loadAsync(
		String fPath, 
		List<SurveyFile> targets, 
		boolean bClear,
		BiConsumer<String, String> progress) 
	{
		CompletableFuture<List<SurveyFile>> future = CompletableFuture.supplyAsync(() -> 
		{
			return this.loadFromDirectory(fPath, targets, bClear, progress);
		}).exceptionally(th -> {
				Log.logger.error(Log.describe(th));				
				return CollectionUtil.toList(new SurveyFile[0]);
		});

		return future;
	}

	public List<SurveyFile> loadFromDirectory(String dirPath, List<SurveyFile> targets, boolean bClear, BiConsumer<String, String> progress) {
		if (targets == null) {
			targets = new ArrayList<>();
		}
		// With bClear false, new files are appended to what targets already holds.
		if (bClear) {
			targets.clear();
		}
		if (progress == null) {
			progress = (String status, String detail) -> {
					// noop
			};
		}

		String pattern = PathNames.fileName;
		PathCollector collector = null;
		File directory = new File(dirPath);
		// A missing directory leaves collector null, so no files are added, but the linking loop
		// below still runs over the existing targets.
		if (directory.exists()) {
			collector = new PathCollector(pattern);
			try {
				Files.walkFileTree(directory.toPath(), collector);
			} catch (IOException e) {
				// A walk failure is only printed; any paths collected before it are still turned
				// into records.
				e.printStackTrace();
			}
		}
		
		int sequenceNumber = 0;
		int total = 0;
		Map<String, SurveyFile> surveys = new HashMap<>();
		List<SurveyFile> points = targets;
		if (collector != null) {
			Log.logger.info(strTable[0] + collector.paths.size() + strTable[1]);
			total = collector.paths.size();

			for(String path : collector.paths) {
				String message = strTable[6];
				// Counting starts at zero, so with 4 files the first status reads 0, then 1, up to
				// 3, each followed by the total.
				String status = (sequenceNumber++) + strTable[7] + total;
				// Each match's parent directory, not the file itself, becomes the record.
				SurveyFile sf = new SurveyFile(Paths.get(path).getParent());
				// Records with the same project ID overwrite one another in this map, though all
				// of them stay in the list.
				surveys.put(sf.getProjectID(true), sf);
				String recordName = sf.getDisplayName();
				String recordState = sf.getPath().toString();
				String recordStatus = recordName + strTable[3] + recordState;
				
				points.add(sf);
				progress.accept(status, recordStatus);
			}
		}

		// Linking runs after every file is read so each record can find its parent among all
		// surveys, including records that were in targets before this call.
		for (SurveyFile p : points) {
			p.linkParent(surveys);
		}
		
		return points;
	}
		
	public CompletableFuture<List<SurveyFile>> scanAsync(
		ProfileStore profStore,				
		Path baseDir, 
		List<SurveyFile> targets, 
		boolean bClear,
		BiConsumer<String, String> progress) 
	{
		CompletableFuture<List<SurveyFile>> future = CompletableFuture.supplyAsync(() -> 
		{
			return this.scanDirectory(profStore, baseDir,  targets, bClear, progress);
		});
		return future;
	}
	
	public List<SurveyFile> scanDirectory(
			ProfileStore profStore,				
			Path baseDir, 
			List<SurveyFile> targets, 
			boolean bClear,
			BiConsumer<String, String> progress) 
	{
		if (targets == null) {
			targets = new ArrayList<>();
		}
		if (bClear) {
			targets.clear();
		}
		
		// The store is reloaded from baseDir before reading its sorted profiles, so the order of
		// records follows sortedProfiles.
		profStore.loadDirectory(baseDir, false);		
		List<ProjectInfo> profiles = profStore.sortedProfiles();
		
		if (!CollectionUtil.isEmpty(profiles)) {
			int sequenceNumber = 0;
			int total = profiles.size();
			for(ProjectInfo profEntry : profiles) {
				// Incremented first, so progress counts from 1 to the total here, unlike
				// loadFromDirectory.
				sequenceNumber++;
				Path path = profEntry.getPath();
				InstallableApp profData = profEntry.loadFolder(true);
				String message = profData.getDisplayName();
				String recordState = 
						CollectionUtil.isNullOrEmpty(path) ?
						LocalizedMessage.format(strTable[2], new Object[0]) :
						String.valueOf(path);
				String recordStatus = message + strTable[3] + recordState;
				String status = sequenceNumber + strTable[3] + total;
				// Profiles that do not need an update are initialised from their stored path; the
				// rest are only logged.
				if (!profData.needsUpdate()) {
					Log.logger.info(strTable[4] + profData.getDisplayName() + strTable[5] + path);
					profData.initFromPath(path);
				} else {
					Log.logger.info(strTable[10] + profData.getDisplayName() + strTable[12] + path);
				}

				SurveyFile sf = new SurveyFile(profData);
				targets.add(sf);
				progress.accept(status, recordStatus);
			}
		}

		return targets;
	}

	public SurveyFile getSelectedRecord() {
		int row = this.getTable().getSelectedRow();
		// The view row is converted before indexing the list, because sorting or filtering makes
		// view and model rows differ.
		if (row >= 0 && row < this.table.getRowCount()) {
			int modelRow = this.table.convertRowIndexToModel(row);
			return this.getRecord(modelRow);
		}
		return null;
	}
	
	public void selectRecord(SurveyFile record) {
		if (record == null) {
			this.getTable().clearSelection();
		} else {
			int modelRow = this.records.indexOf(record);
			// A record hidden by the filter converts to view row -1.
			int viewRow = this.sorter != null ?
				sorter.convertRowIndexToView(modelRow) :
				modelRow;
			this.getTable().setRowSelectionInterval(viewRow,  viewRow);;
		}
	}
	
	public int countFiltered(boolean bCountAll) {
		final int total = this.records.size();
		if (bCountAll) 
			return total;
		
		int filteredCount = 0;
		// Counts against the sorter's filter even when the sorter is not yet attached to the
		// table.
		RowFilter<? super RecordTableModel, ? super Integer> rf = this.sorter.getRowFilter();
		if (rf == null)
			return total;
		
		// One entry is reused for every row; setting the counter moves it to the next model row,
		// e.g. five records with rows 1 and 3 passing gives 2.
		final Counter counter = new Counter(0);
		ModelRowEntry entry = new ModelRowEntry(this, counter);
		for(int iRecord=0; iRecord<total; iRecord++) {
			counter.setValue(iRecord);	
			if (rf.include(entry)) {
				filteredCount++;
			}				
		}
		return filteredCount;
	}
	
	public int getSelectedModelRow() {
		int viewRow = this.getTable().getSelectedRow();
		if (viewRow == -1)
			return viewRow; 
		
		// Uses the table's installed sorter, which stays absent until a filter method attaches
		// one, in which case view and model rows are equal.
		return 
			this.table.getRowSorter() != null ? 
			this.table.getRowSorter().convertRowIndexToModel(viewRow) : 
			viewRow;
	}
	
	public int convertToViewRow(int modelRow) {
		// Returns -1 for a model row the current filter hides.
		return this.sorter.convertRowIndexToView(modelRow);
	}

	private static final String[] strTable;

	/**
	 * Shared across all instances; the static initializer resets it to null before any model is
	 * built.
	 */
	public static void setRegistry(Logger2[] registry) {
		RecordTableModel.registry = registry;
	}

	public static Logger2[] getRegistry() {
		return registry;
	}
	private static Logger2[] registry;

   // Decodes the string table: length-prefixed segments, each XOR-masked with a per-block key.
   static
   {
	String[] decoded = new String[13];
	int count = 0;
	String data = "";
	int dataLength = "".length();
	char segmentLength = '\r';
	int position = -1;
	setRegistry((Logger2[]) null);
	boolean secondBlock = false;
	while (true) {
		// The first block uses key 68 and the second 56, each combined with a mask that repeats
		// every seven characters.
		int key = secondBlock ? 56 : 68;
		position++;
		char[] chars = data.substring(position, position + segmentLength).toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 116;
					break;
				case 1:
					mask = 19;
					break;
				case 2:
					mask = 79;
					break;
				case 3:
					mask = 71;
					break;
				case 4:
					mask = 126;
					break;
				case 5:
					mask = 65;
					break;
				default:
					mask = 64;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		decoded[count++] = new String(chars).intern();
		position += segmentLength;
		// The character just past a segment gives the next segment's length; when the block's data
		// runs out, the second block starts, and the loop ends after it.
		if (position < dataLength) {
			segmentLength = data.charAt(position);
			continue;
		}
		if (secondBlock) {
			break;
		}
		data = "";
		dataLength = "".length();
		segmentLength = ']';
		position = -1;
		secondBlock = true;
	}
	strTable = decoded;
   }
}
