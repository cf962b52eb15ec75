/*
 * Backs a single-selection Swing table of survey projects, one row per MySurveyAdminProject, with
 * the columns and their cell values defined by the ProjectTableColumns constants. The constructor
 * builds the JTable around this model. The table, its row sorter and the project list are shared
 * by the selection, filtering and lookup methods, so once a filter is active, row indices must be
 * converted between view and model space. Two loaders fill a project list, either by walking a
 * folder for admin project files or from a user's host configs. They report progress through a
 * callback and can run on a background thread, and their result can be given to setProjectlist.
 */
package projectlist;

import admin.Definitions;

import app.project.MySurveyProject;

import io.gen.FileFinder;

import java.awt.Color;
import java.awt.Component;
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

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import system.MySurveyUser;
import system.UserHostconfig;

import util.RvMutable;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class ProjectListModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's ordinal is its column index in getColumnCount, getColumnName, getValueAt and
	 * setDefaultLayout. Reordering or inserting constants therefore moves columns and changes
	 * which column the layout widths and the path renderer apply to.
	 */
	public enum ProjectTableColumns {
		col_id(RvTranslation.getString("ProjectListModel.ttc.id"), String.class) {
			@Override
			public String getValue(MySurveyProject o) {
				// A null ID shows as an empty cell rather than the text "null".
				return o.getProjectID(true) != null ? o.getProjectID(true) : "";
			}
		},

		col_name(RvTranslation.getString("ProjectListModel.1"), String.class) {
			@Override
			public String getValue(MySurveyProject o) {
				return o.getDisplayName();
			}
		},

		col_ispathFound(RvTranslation.getString("ProjectListModel.2"), String.class) {
			@Override
			public String getValue(MySurveyProject o) {
				// Yields "true" or "false". The path renderer and the missing-project filter both
				// compare against the string "true", so this text form matters.
				return String.valueOf(o.isValidPath());
			}
		},

		col_surveyDate(RvTranslation.getString("ProjectListModel.3"), String.class) {
			@Override
			public String getValue(MySurveyProject o) {
				return o.getSurveyDate() != null ? o.getSurveyDate() : "";
			}
		},

		col_publishDate(RvTranslation.getString("ProjectListModel.4"), String.class) {
			@Override
			public String getValue(MySurveyProject o) {
				return o.getProductionDate() != null ? o.getProductionDate().toString() : "";
			}
		},

		col_stations(RvTranslation.getString("ProjectListModel.5"), String.class) {
			@Override
			public String getValue(MySurveyProject o) {
				return String.valueOf(o.getStations());
			}
		};

		abstract String getValue(MySurveyProject o);

		/**
		 * Returns null for any index outside 0..5, the six constants, so getValueAt and
		 * getColumnClass depend on getting a valid column.
		 */
		public static ProjectTableColumns get(int index) {
			if (index > -1 && index < ProjectTableColumns.values().length)
				return ProjectTableColumns.values()[index];
			return null;
		}

		private String colname = "";

		private Class<?> classType = null;

		public int getIndex() {
			return this.ordinal();
		}

		ProjectTableColumns(String colname, Class<?> classType) {
			this.colname = colname;
			this.classType = classType;
		}

		public String getColumnName() {
			return colname;
		}

		public Class<?> getClassType() {
			return classType;
		}
	}

	/**
	 * Backing list for the rows: model row i is element i. Each method here that changes it fires
	 * a table event afterwards.
	 */
	private List<MySurveyAdminProject> projectList = new ArrayList<>();

	public List<MySurveyAdminProject> getProjectlist() {
		return projectList;
	}

	/**
	 * Stores the given list itself, not a copy, so changes made later through the caller's
	 * reference reach the table only after another fire call.
	 */
	public void setProjectlist(List<MySurveyAdminProject> projects) {
		this.projectList = projects;
		this.fireTableDataChanged();
	}

	private JTable projectListTable = null;

	private TableRowSorter<ProjectListModel> projectListSorter;

	/**
	 * Last parent passed to filterSubProjects, compared by identity to skip rebuilding the same
	 * filter.
	 */
	private MySurveyProject currentParent;

	public JTable getProjectListTable() {
		return projectListTable;
	}

	// Clicking an already selected single row deselects it instead of keeping it selected.
	private final class ToggleSelectionModel extends DefaultListSelectionModel {

		@Override
		public void setSelectionInterval(int index0, int index1) {
			toggleSelection(index0, index1);
		}

		/**
		 * Example: with row 3 selected, a click calls setSelectionInterval(3, 3), and because that
		 * row is already selected it is removed. A drag over rows 2..4 has index0 != index1 and
		 * selects normally.
		 */
		private void toggleSelection(int index0, int index1) {
			if (index0 == index1 && isSelectedIndex(index0)) {
				removeSelectionInterval(index0, index0);
			} else {
				super.setSelectionInterval(index0, index1);
			}
		}

		/**
		 * Routed through the same toggle, so a ctrl-click behaves like a plain click.
		 */
		@Override
		public void addSelectionInterval(int index0, int index1) {
			toggleSelection(index0, index1);
		}
	}

	/**
	 * The JTable is created with this model first, so its column model already holds one column
	 * per constant before setDefaultLayout and the renderer lookup index into it. The sorter is
	 * created here but is only attached to the table by the filter methods.
	 */
	public ProjectListModel() {

		projectListTable = new JTable(this);
		projectListTable.setSelectionModel(new ToggleSelectionModel());
		projectListTable.setFillsViewportHeight(true);
		// Must come after the custom selection model is installed, because JTable applies the mode
		// to its current selection model; in the reverse order, the toggle model would keep its
		// default multiple-interval mode.
		projectListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With auto-resize off, the preferred widths from setDefaultLayout are used as given
		// instead of being stretched to fill the table.
		projectListTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		projectListSorter = new TableRowSorter<>(this);

		setDefaultLayout();

		TableColumn col = projectListTable.getColumnModel().getColumn(ProjectTableColumns.col_ispathFound.ordinal());
		col.setCellRenderer(new TableCellRenderer() {
			DefaultTableCellRenderer def = new DefaultTableCellRenderer();

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				String str;
				Color color;
				// value is the "true"/"false" string from col_ispathFound. "true" shows a
				// translated ok text in dark green; anything else shows a translated fail text in
				// red.
				if (value.toString().equals(Boolean.TRUE.toString())) {
					str = RvTranslation.getString("ProjectListModel.ttc.ok");
					color = new Color(0.0f, 0.5f, 0.0f);
				} else {
					str = RvTranslation.getString("ProjectListModel.ttc.fail");
					color = new Color(0.8f, 0.0f, 0.0f);
				}

				// The delegate's component gets its foreground overridden after it is configured,
				// so the colour applies whether or not the row is selected.
				Component renderer = def.getTableCellRendererComponent(table, str, isSelected, hasFocus, row, column);
				renderer.setForeground(color);
				return renderer;
			}
		});
	}

	/**
	 * Listeners go on the ToggleSelectionModel and see view row indices. getSelectedProject or
	 * getSelectedRowInModelSpace map those to projects.
	 */
	public void addListSelectionListener(ListSelectionListener listener) {
		final ListSelectionModel listSelectionModel = getProjectListTable().getSelectionModel();
		listSelectionModel.addListSelectionListener(listener);
	}

	public void removeListSelectionListener(ListSelectionListener listener) {
		final ListSelectionModel listSelectionModel = getProjectListTable().getSelectionModel();
		listSelectionModel.removeListSelectionListener(listener);
	}

	@Override
	public int getRowCount() {
		return this.getProjectlist().size();
	}

	@Override
	public int getColumnCount() {
		return ProjectTableColumns.values().length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return ProjectTableColumns.values()[columnIndex].colname;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// A row index at or past the list size yields an empty cell instead of an exception. The
		// column index is not checked here.
		if (rowIndex < this.getProjectlist().size()) {
			MySurveyProject project = this.getProjectlist().get(rowIndex);

			return ProjectTableColumns.get(columnIndex).getValue(project);
		}
		return "";
	}

	/**
	 * Compares against getProjectID() without the true flag and returns the first match, or null
	 * if none matches. id must not be null.
	 */
	public MySurveyProject getProject(String id) {
		for (final MySurveyProject p : projectList) {
			if (id.equals(p.getProjectID()))
				return p;
		}
		return null;
	}

	public MySurveyAdminProject getProject(int rowIndex) {
		return this.getProjectlist().get(rowIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return ProjectTableColumns.get(columnIndex).getClassType();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;

	}

	/**
	 * Every cell reports itself editable, but the value is discarded here, so an edit leaves the
	 * project unchanged.
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	}

	public boolean containsProjectName(String name) {
		if (name == null)
			return false;
		for (final MySurveyProject p : getProjectlist()) {
			if (p != null && name.equals(p.getName()))
				return true;
		}
		return false;
	}

	public boolean containsProjectID(String id) {
		if (id == null)
			return false;
		for (int i = 0; i < projectList.size(); i++) {
			final MySurveyProject p = projectList.get(i);
			if (p != null && id.equals(p.getProjectID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the new row, e.g. 2 when two projects were already listed. If a project with the
	 * same real-project ID is present, it returns that existing row instead. If the admin project
	 * has no reachable real project, it logs a warning and returns -1.
	 */
	public int addProject(MySurveyAdminProject project) {
		final MySurveyProject realProject = project.getRealProject();
		if (realProject == null) {
			Rvlog.logger.warn("an admin project could not be initialized because it points to an unreachable real project : ");
			Rvlog.logger.warn(RvUtil.fmt("{0} {1} {2}", project.getProjectID(), project.getName(), project.getPath()));
		} else {
			String projectID = realProject.getProjectID(true);
			if (containsProjectID(projectID)) {
				return this.getProjectlist().indexOf(this.getProject(projectID));
			}

			final int insertedIndex = projectList.size();
			if (projectList.add(project)) {
				fireTableDataChanged();
				return insertedIndex;
			}
		}
		return -1;

	}

	public void removeProject(MySurveyProject project) {
		if (this.getProjectlist().remove(project))
			this.fireTableDataChanged();
	}

	/**
	 * rowIndex is a model index; a single-row delete event lets the table and sorter drop just
	 * that row.
	 */
	public void removeProject(int rowIndex) {
		this.getProjectlist().remove(rowIndex);
		this.fireTableRowsDeleted(rowIndex, rowIndex);
	}

	public void clear() {
		this.getProjectlist().clear();
		this.fireTableDataChanged();
	}

	/**
	 * Hides col_id and sets preferred widths for the visible columns. It runs from the constructor
	 * and can be called again to restore that layout.
	 */
	public void setDefaultLayout() {
		setColumInvisible(ProjectTableColumns.col_id.getIndex());
		this.projectListTable.getColumnModel().getColumn(ProjectTableColumns.col_name.getIndex()).setPreferredWidth(200);
		this.projectListTable.getColumnModel().getColumn(ProjectTableColumns.col_ispathFound.getIndex())
				.setPreferredWidth(40);
		this.projectListTable.getColumnModel().getColumn(ProjectTableColumns.col_surveyDate.getIndex())
				.setPreferredWidth(80);
		this.projectListTable.getColumnModel().getColumn(ProjectTableColumns.col_publishDate.getIndex())
				.setPreferredWidth(80);
		this.projectListTable.getColumnModel().getColumn(ProjectTableColumns.col_stations.getIndex())
				.setPreferredWidth(50);
	}

	/**
	 * Pinning the minimum, maximum and preferred width to 0 hides the column from view while it
	 * stays in the model, so getValueAt still serves it.
	 */
	public void setColumInvisible(int columnIndex) {
		this.projectListTable.getColumnModel().getColumn(columnIndex).setPreferredWidth(0);
		this.projectListTable.getColumnModel().getColumn(columnIndex).setMinWidth(0);
		this.projectListTable.getColumnModel().getColumn(columnIndex).setMaxWidth(0);
	}

	/**
	 * With display false, only rows whose path-found cell equals "true" stay visible; display true
	 * removes the filter. The sorter holds one filter at a time, so this replaces any filter set
	 * by filterSubProjects, and the sorter is (re)attached to the table either way.
	 */
	public void filterMissingProjects(boolean display) {
		final RowFilter<ProjectListModel, Integer> filter;
		if (!display) {
			final int column = ProjectTableColumns.col_ispathFound.getIndex();
			filter = getRowFilter(column, "true");
		} else {
			filter = null;
		}
		this.projectListSorter.setRowFilter(filter);
		projectListTable.setRowSorter(projectListSorter);
	}

	/**
	 * For each row, walks from the project's parent up through sub-project parents to the
	 * top-level project. The row is kept when that project's ID equals the given parent's ID, and
	 * a null parent clears the filter. allRowsChanged makes the sorter re-evaluate every row at
	 * once.
	 */
	public void filterSubProjects(final MySurveyProject parent) {
		if (currentParent == parent)
			return;
		currentParent = parent;
		if (parent == null) {
			projectListSorter.setRowFilter(null);
		} else {
			projectListSorter.setRowFilter(new RowFilter<ProjectListModel, Integer>() {
				@Override
				public boolean include(Entry<? extends ProjectListModel, ? extends Integer> entry) {
					final ProjectListModel model = entry.getModel();
					final MySurveyAdminProject project = model.getProject(entry.getIdentifier());
					// walk up to the top-level project
					MySurveyAdminProject projectParent = project.getParentProject();
					while (projectParent.isSubProject()) {
						projectParent = projectParent.getParentProject();
					}
					return projectParent.getProjectID().equals(parent.getProjectID());
				}
			});
		}
		projectListTable.setRowSorter(projectListSorter);
		projectListSorter.allRowsChanged();
	}

	/**
	 * Keeps a row when the model's cell in columnId equals textFilter exactly. The cast needs a
	 * column with string values, which every column here has.
	 */
	private RowFilter<ProjectListModel, Integer> getRowFilter(final int columnId, final String textFilter) {
		final RowFilter<ProjectListModel, Integer> filter = new RowFilter<ProjectListModel, Integer>() {

			@Override
			public boolean include(Entry<? extends ProjectListModel, ? extends Integer> entry) {
				final int modelRow = entry.getIdentifier();
				String valstr = (String) entry.getModel().getValueAt(modelRow, columnId);
				return valstr.equals(textFilter);
			}

		};
		return filter;
	}

	public CompletableFuture<List<MySurveyAdminProject>> loadRecentProjectsforAdminAsync(String path,
			List<MySurveyAdminProject> pl, boolean clearlist, BiConsumer<String, String> watcher) {
		// Runs the loader on the common fork-join pool, so the passed list is filled on that
		// worker thread. Any exception is logged, and the future then completes with an empty list
		// instead of failing.
		return CompletableFuture.supplyAsync(() -> loadRecentProjectsforAdmin(path, pl, clearlist, watcher))
				.exceptionally(t -> {
					Rvlog.logger.error(Rvlog.toString(t));
					return RvUtil.listOf(new MySurveyAdminProject[0]);
				});
	}

	/**
	 * Walks the folder tree under path for files named Definitions.adminProjectFileName and turns
	 * each file's parent directory into an admin project appended to projects. The watcher gets
	 * "position::total" and "name::path", e.g. "0::3", "1::3", "2::3" for three files. A missing
	 * folder adds nothing, and on an IOException the files the finder already collected are still
	 * loaded.
	 */
	public List<MySurveyAdminProject> loadRecentProjectsforAdmin(String path, List<MySurveyAdminProject> projects,
			boolean clearlist, BiConsumer<String, String> watcher) {
		if (projects == null) {
			projects = new ArrayList<>();
		} else {
			if (clearlist) {
				projects.clear();
			}
		}
		if (watcher == null) {
			watcher = (i, j) -> {
			};
		}

		FileFinder finder = null;
		final String filetoSearch = Definitions.adminProjectFileName;
		final File folder = new File(path);
		if (folder.exists()) {
			finder = new FileFinder(filetoSearch);
			try {
				Files.walkFileTree(folder.toPath(), finder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		int currentpos = 0;
		int totalFiles = 0;
		final Map<String, MySurveyAdminProject> parents = new HashMap<>();
		if (finder != null) {
			Rvlog.logger.info("search found " + finder.filenamelist.size() + " files");
			totalFiles = finder.filenamelist.size();
			for (final String fname: finder.filenamelist) {
				String progresStr;
				String progresName = "none::none";
				progresStr = currentpos + "::" + totalFiles;
				final MySurveyAdminProject project = new MySurveyAdminProject(Paths.get(fname).getParent());
				// Keyed by getProjectID(true); projects with the same ID overwrite each other, so
				// the last one found is what findParent sees.
				parents.put(project.getProjectID(true), project);
				progresName = project.getName() + "::" + project.getPath().toString();

				projects.add(project);
				watcher.accept(progresStr, progresName);
				currentpos++;
			}
		}
		// Parents are resolved only after every project exists, so a child found before its parent
		// still links. This loop also covers projects already in the list when clearlist is false.
		for (final MySurveyAdminProject p: projects) {
			p.findParent(parents);
		}
		return projects;
	}

	public CompletableFuture<List<MySurveyAdminProject>> loadRecentProjectsforMySurveyUserAsync(MySurveyUser user,
			Path path, List<MySurveyAdminProject> projectlist1, boolean clearlist, BiConsumer<String, String> watcher) {
		// Unlike the admin variant, no exception handler is attached, so a failure completes the
		// returned future exceptionally.
		return CompletableFuture.supplyAsync(
				() -> loadRecentProjectsforMySurveyUser(user, path, projectlist1, clearlist, watcher));
	}

	/**
	 * Optionally clears the list, re-reads the user's last-opened project configs from path and
	 * appends one admin project per config. Progress positions start at 1, e.g. "1::3" through
	 * "3::3". No no-op default is substituted, so watcher must be non-null here.
	 */
	public List<MySurveyAdminProject> loadRecentProjectsforMySurveyUser(final MySurveyUser user, Path path,
			List<MySurveyAdminProject> projects, boolean clearlist, BiConsumer<String, String> watcher) {
		if (projects == null) {
			projects = new ArrayList<>();
		}
		if (clearlist) {
			projects.clear();
		}
		user.initlastOpenedProjectList(path, false);
		final List<UserHostconfig> userProjectList = user.getHostconfigs();

		if (RvUtil.isNullOrEmpty(userProjectList))
			return projects;

		int currentpos = 0;
		final int totalFiles = userProjectList.size();

		for (final UserHostconfig user_hostconfig: userProjectList) {
			currentpos++;

			final Path lastProjectPath = user_hostconfig.getlastProjectPath();
			final MySurveyProject project = user_hostconfig.getProject(true);

			String progresStr;
			String progresName = "";

			progresStr = currentpos + "::" + totalFiles;

			if (RvUtil.isNullOrEmpty(lastProjectPath)) {
				progresName = project.getName() + "::"
						+ RvTranslation.getString("ProjectListModel.ttc.undefined_folder");
			} else {
				progresName = project.getName() + "::" + lastProjectPath;
			}
			// A project whose site-structure path is not valid is re-initialized from its last
			// launch path before being wrapped; a valid one is wrapped as is.
			if (!project.isValidSiteStructurePath()) {
				Rvlog.logger
						.info("----> Searching for recent project <" + project.getName() + "> in path :" + lastProjectPath);
				project.initializeProjectFromLaunchPath(lastProjectPath);
			} else {
				Rvlog.logger
						.info("++++ Found recent project <" + project.getName() + "> in path :" + lastProjectPath);
			}
			projects.add(new MySurveyAdminProject(project));
			watcher.accept(progresStr, progresName);
		}
		return projects;
	}

	public MySurveyAdminProject getSelectedProject() {
		// getSelectedRow is a view index, so it is converted through the table's sorter before
		// indexing projectList. The method returns null when nothing is selected.
		final int i = getProjectListTable().getSelectedRow();
		if (i < 0 || i >= projectListTable.getRowCount()) {
			return null;
		} else {
			final int tableRow = projectListTable.convertRowIndexToModel(i);
			return getProject(tableRow);
		}
	}

	public void setSelectedProject(MySurveyAdminProject p) {
		if (p != null) {
			// indexOf gives the model row, which the sorter maps to the view row that the table
			// selects.
			int i = projectList.indexOf(p);
			if (projectListSorter != null) {
				i = projectListSorter.convertRowIndexToView(i);
			}
			getProjectListTable().setRowSelectionInterval(i, i);
		} else {
			getProjectListTable().clearSelection();
		}
	}

	/**
	 * With allrecords, or with no filter set, returns the list size. Otherwise it runs the active
	 * filter over every model row: e.g. 5 projects of which 3 have a found path count as 3 under
	 * the missing-project filter.
	 */
	public int getProjectCount(boolean allrecords) {
		final int nbrec = projectList.size();
		if (allrecords) {
			return nbrec;
		}

		int ctr = 0;
		final RowFilter<? super ProjectListModel, ? super Integer> currentFilter = projectListSorter.getRowFilter();

		if (currentFilter == null) {
			return nbrec;
		}

		// Both filters built here read only getModel and getIdentifier, so this entry is enough to
		// evaluate them without the table.
		final RvMutable.Int iter = new RvMutable.Int(0);

		// a single entry reused for every model row; its identifier follows iter
		final RowFilter.Entry<ProjectListModel, Integer> entry = new RowFilter.Entry<ProjectListModel, Integer>() {

			@Override
			public int getValueCount() {
				return nbrec;
			}

			@Override
			public Object getValue(int index) {
				return getProject(index);
			}

			@Override
			public ProjectListModel getModel() {
				return ProjectListModel.this;
			}

			@Override
			public Integer getIdentifier() {
				return iter.get();
			}
		};

		for (int i = 0; i < nbrec; i++) {
			iter.set(i);
			if (currentFilter.include(entry))
				ctr++;
		}

		return ctr;
	}

	public int getSelectedRowInModelSpace() {
		final int i = getProjectListTable().getSelectedRow();
		if (i == -1)
			return i;
		// This is the table's own sorter, which stays null until a filter method attaches one;
		// until then, view and model rows are the same.
		if (projectListTable.getRowSorter() != null) {
			return projectListTable.getRowSorter().convertRowIndexToModel(i);
		}
		return i;
	}

	public int convertRow(int mainp) {
		// Maps a model row to its view row through the sorter even while it is not attached to the
		// table, and returns -1 for a row hidden by the filter.
		return projectListSorter.convertRowIndexToView(mainp);
	}

}
