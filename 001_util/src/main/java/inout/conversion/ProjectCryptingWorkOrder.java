package inout.conversion;

import app.project.MySurveyProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import inout.conversion.StructureDataHelpers.StructureData;

import io.files.RvCrypt;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import pov.LocImageType;
import pov.RvLocator;

import projectlist.MySurveyAdminProject;

import util.gen.RvUtil;
import util.orga.RvMessageManager;

/**
 * Copy of a project into a sub-project: reads the levels and stations of the project, keeps the
 * user's selection of what is copied, estimates the sizes and copies the data folder, crypting the
 * site structure when asked. Observers are told of each change of state and of the progress.
 */
public class ProjectCryptingWorkOrder extends Observable
{
	/** State of the work order */
	public enum State
	{
		NEW, STATUS_BROWSING, STATUS_BUSY, STATUS_WORKING, PATH_READY, PATH_EMPTY, PATH_NOTPROJECT, PATH_ERROR,
		PATH_DONE, PATH_DONE_WITHERRORS;

		/** @return true while the work has no measurable progress (reading, estimating) */
		public boolean isIndeterminate()
		{
			return this == STATUS_BROWSING || this == STATUS_BUSY;
		}
	}

	/** How a copy ended */
	public enum Result
	{
		DONE, INTERRUPTED, THERE_WERE_ERRORS
	}

	/** Protection of the copy: FULL crypts its site structure with the key of the project */
	public enum EncryptionLevel
	{
		NONE, FULL;

		public boolean crypted()
		{
			return this != NONE;
		}

		/**
		 * @param key the key the copy is crypted with (null when none was built); it does not change the level
		 * @return FULL for a project protected by a licence, else NONE
		 */
		public static EncryptionLevel getEncryptionLevel(MySurveyAdminProject project, String key)
		{
			return project != null && project.isSecureWithLicence() ? FULL : NONE;
		}

		/** Protects the project by a licence, or not, as the level asks */
		public static void setEncryptionLevel(MySurveyAdminProject project, EncryptionLevel level)
		{
			project.setSecureWithLicence(level.crypted());
		}
	}

	/** Resolution of the depth images that is copied */
	public enum Resolution
	{
		NONE, LOW, MEDIUM, FULL;

		public boolean none() { return this == NONE; }
		public boolean low() { return this == LOW; }
		public boolean medium() { return this == MEDIUM; }
		public boolean full() { return this == FULL; }
	}

	/** What the copy takes from each selected station, and whether it takes the spatial index */
	public static class SelectionSettings
	{
		public boolean takeScan = true;
		public boolean takeUHD = true;
		public boolean takeColorImg = true;
		public boolean takeSpatialIndex = true;
		public Resolution resolution = Resolution.FULL;

		/** Sets the resolution from the chosen button: the best one chosen wins, NONE if none */
		public void computeSelectedQuality(boolean bMax, boolean bMedium, boolean bLow)
		{
			resolution = bMax ? Resolution.FULL : bMedium ? Resolution.MEDIUM : bLow ? Resolution.LOW : Resolution.NONE;
		}
	}

	/** Image types measured, in the order of sizeForTypeIndex: gray, color, then depth high, medium and low */
	private static final LocImageType[] TYPES = { LocImageType.Z_RES_BW, LocImageType.HIGH_RES_BW, LocImageType.Z_RES_COLOR,
			LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_DEPTH, LocImageType.Z_RES_DEPTH, LocImageType.Z2_RES_DEPTH };
	/** index of the UHD size in the sizes of a station */
	private static final int UHD = TYPES.length;

	private final MySurveyProject m_project;
	private final Path m_path;
	private volatile State m_state = State.NEW;
	private SelectionSettings m_settings = new SelectionSettings();
	private boolean m_bNodesAreSelectable = true;
	private final DefaultMutableTreeNode m_root = new DefaultMutableTreeNode();
	private final DefaultTreeModel m_model = new DefaultTreeModel(m_root);
	/** sizes of each station, per image type then UHD */
	private final Map<StructureData, long[]> m_stations = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<StructureData, RvLocator> m_locators = Collections.synchronizedMap(new LinkedHashMap<>());
	private final List<DefaultMutableTreeNode> m_floors = Collections.synchronizedList(new ArrayList<>());
	private long m_spatialIndexSize;
	private volatile boolean m_bCancel;
	private volatile long m_done, m_toDo, m_startTime;

	public ProjectCryptingWorkOrder(MySurveyProject project, Observer observer)
	{
		m_project = project;
		m_path = project.getPath();
		if (observer != null)
			addObserver(observer);
	}

	public Path getPath() { return m_path; }

	public State getStatus() { return m_state; }

	/** A work order equals the path of its project too */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof Path ? m_path.equals(o) : super.equals(o);
	}

	@Override
	public int hashCode() { return super.hashCode(); }

	private void setState(State state)
	{
		m_state = state;
		changed();
	}

	private void changed()
	{
		setChanged();
		notifyObservers(m_state);
	}

	public SelectionSettings settings() { return m_settings; }

	public void settings(SelectionSettings settings)
	{
		m_settings = settings;
		changed();
	}

	public boolean nodesAreSelectable() { return m_bNodesAreSelectable; }

	public void setNodesAreSelectable(boolean b) { m_bNodesAreSelectable = b; }

	/** Leaves a finished copy: the work order is ready for another one */
	public void startModifications()
	{
		if (m_state == State.PATH_DONE || m_state == State.PATH_DONE_WITHERRORS)
			setState(State.PATH_READY);
	}

	public void cancelWork() { m_bCancel = true; }

	// ---------------------------------------------------------------- structure

	/** Reads the levels and stations of the project and the sizes of their images, in the background */
	public CompletableFuture<Void> readStructure()
	{
		setState(State.STATUS_BROWSING);
		return CompletableFuture.runAsync(() -> {
			try
			{
				if (!Files.isDirectory(m_path)) { setState(State.PATH_ERROR); return; }
				if (!m_project.isValidSiteStructurePath()) { setState(State.PATH_NOTPROJECT); return; }
				if (m_project.getSiteStructure() == null)
					m_project.hydrate(true, false, false, null, 0);
				RvSiteStructure structure = m_project.getSiteStructure();
				if (structure == null || structure.getRoot() == null) { setState(State.PATH_ERROR); return; }
				m_stations.clear();
				m_locators.clear();
				m_floors.clear();
				DefaultMutableTreeNode read = readNode(structure.getRoot());
				m_root.removeAllChildren();
				m_root.setUserObject(read.getUserObject());
				while (read.getChildCount() > 0)
					m_root.add((MutableTreeNode) read.getFirstChild());
				SwingUtilities.invokeLater(m_model::reload);
				Path sioc = m_project.getSpatialIndexRootFolder();
				m_spatialIndexSize = Files.isDirectory(sioc) ? filesUnder(sioc).mapToLong(p -> p.toFile().length()).sum() : 0;
				setState(m_stations.isEmpty() ? State.PATH_EMPTY : State.PATH_READY);
			}
			catch (IOException | RuntimeException e)
			{
				setState(State.PATH_ERROR);
			}
		});
	}

	private DefaultMutableTreeNode readNode(RvSiteStructureNode node)
	{
		DefaultMutableTreeNode tree = new DefaultMutableTreeNode(new StructureData(node.name(), true));
		m_floors.add(tree);
		node.forAllPOVNodes(pov -> {
			RvLocator loc = pov.locator();
			if (loc != null)
			{
				StructureData data = new StructureData(loc.name(), false);
				long[] sizes = new long[TYPES.length + 1];
				for (int i = 0; i < TYPES.length; i++)
					sizes[i] = loc.getSizeFile(TYPES[i]);
				sizes[UHD] = loc.hasResource(LocImageType.UHD) ? Math.max(1, loc.getSizeFile(LocImageType.UHD)) : 0;
				m_stations.put(data, sizes);
				m_locators.put(data, loc);
				tree.add(new DefaultMutableTreeNode(data));
			}
			return true;
		});
		for (RvSiteStructureNode child : node.children())
			if (child != null)
				tree.add(readNode(child));
		return tree;
	}

	/** @return a tree of the levels and stations, filled once the structure is read; a click on a node selects it or not, with its children, when nodes are selectable */
	public JTree createDisplayableList(Consumer<StructureData> onNodeSelected)
	{
		JTree tree = new JTree(m_model);
		tree.setCellRenderer(new StructureDataHelpers.StructureDataListCellRenderer());
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode node)
						|| !(node.getUserObject() instanceof StructureData data))
					return;
				if (m_bNodesAreSelectable)
				{
					Enumeration<?> all = node.breadthFirstEnumeration();
					boolean bSelect = !data.isSelected();
					while (all.hasMoreElements())
						((StructureData) ((DefaultMutableTreeNode) all.nextElement()).getUserObject()).setSelected(bSelect);
					tree.repaint();
					changed();
				}
				onNodeSelected.accept(data);
			}
		});
		return tree;
	}

	private boolean selected(StructureData station)
	{
		return m_settings.takeScan && station.isSelected();
	}

	private long stationSize(long[] sizes, boolean bSelectedOnly)
	{
		if (!bSelectedOnly)
			return Arrays.stream(sizes).sum();
		long size = sizes[0] + sizes[1] + (m_settings.takeColorImg ? sizes[2] + sizes[3] : 0)
				+ (m_settings.takeUHD ? sizes[UHD] : 0);
		switch (m_settings.resolution)
		{
			case FULL: return size + sizes[4];
			case MEDIUM: return size + sizes[5];
			case LOW: return size + sizes[6];
			default: return size;
		}
	}

	public long sizeForTypeIndex(int index)
	{
		return m_stations.values().stream().mapToLong(s -> s[index]).sum();
	}

	public long sizeUHD() { return sizeForTypeIndex(UHD); }

	public long totalWorkSize()
	{
		return m_stations.values().stream().mapToLong(s -> stationSize(s, false)).sum() + m_spatialIndexSize;
	}

	public long selectedWorkSize()
	{
		long size = m_settings.takeSpatialIndex ? m_spatialIndexSize : 0;
		synchronized (m_stations)
		{
			for (Map.Entry<StructureData, long[]> e : m_stations.entrySet())
				if (selected(e.getKey()))
					size += stationSize(e.getValue(), true);
		}
		return size;
	}

	public int scanNumber() { return m_stations.size(); }

	public int scanSelectd() { return (int) m_stations.keySet().stream().filter(this::selected).count(); }

	public int uhdNumber() { return (int) m_stations.values().stream().filter(s -> s[UHD] > 0).count(); }

	public int uhdSelectd()
	{
		return !m_settings.takeUHD ? 0 : (int) m_stations.entrySet().stream().filter(e -> selected(e.getKey()) && e.getValue()[UHD] > 0).count();
	}

	public int floorsNumber() { return m_floors.size(); }

	public int floorsSelected()
	{
		return (int) m_floors.stream().filter(f -> ((StructureData) f.getUserObject()).isSelected()).count();
	}

	public String readableSize(long size) { return RvUtil.readableByteSize(size); }

	public String describeSizes()
	{
		return m_state + " : " + scanSelectd() + "/" + scanNumber() + " stations, " + readableSize(selectedWorkSize()) + "/"
				+ readableSize(totalWorkSize());
	}

	/** @return the part of the copy done, from 0 to 1 */
	public double getProgress() { return m_toDo <= 0 ? 0 : (double) m_done / m_toDo; }

	public String describeProgress() { return readableSize(m_done) + "/" + readableSize(m_toDo); }

	/** @return the remaining time of the copy in ms, from the time spent so far */
	public long estimateTime()
	{
		double progress = getProgress();
		return progress <= 0 ? 0 : (long) ((System.currentTimeMillis() - m_startTime) * (1 - progress) / progress);
	}

	/** Checks in the background that the station files exist and can be read; the faults go to messages under LOCATOR_MISSING and LOCATOR_ERROR */
	public CompletableFuture<RvMessageManager> estimate(RvMessageManager messages)
	{
		return CompletableFuture.supplyAsync(() -> {
			State state = m_state;
			setState(State.STATUS_BUSY);
			List<RvLocator> locs;
			synchronized (m_locators) { locs = new ArrayList<>(m_locators.values()); }
			for (RvLocator loc : locs)
			{
				Path file = locatorFile(loc);
				if (file == null || !Files.exists(file))
					messages.logMessage("LOCATOR_MISSING", loc.name() + " : " + file);
				else if (!Files.isReadable(file))
					messages.logMessage("LOCATOR_ERROR", file.toString());
			}
			setState(state);
			return messages;
		});
	}

	private Path locatorFile(RvLocator loc)
	{
		Path file = loc.getPathLocFile();
		return file == null || file.isAbsolute() ? file : m_project.getPathData().resolve(file);
	}

	// ---------------------------------------------------------------- selection state

	public JsonObject getSelectedOptions()
	{
		return Json.createObjectBuilder().add("takeScan", m_settings.takeScan).add("takeUHD", m_settings.takeUHD)
				.add("takeColorImg", m_settings.takeColorImg).add("takeSpatialIndex", m_settings.takeSpatialIndex)
				.add("resolution", m_settings.resolution.name()).build();
	}

	public void setSelectedOptions(JsonObject options)
	{
		SelectionSettings s = new SelectionSettings();
		s.takeScan = options.getBoolean("takeScan", s.takeScan);
		s.takeUHD = options.getBoolean("takeUHD", s.takeUHD);
		s.takeColorImg = options.getBoolean("takeColorImg", s.takeColorImg);
		s.takeSpatialIndex = options.getBoolean("takeSpatialIndex", s.takeSpatialIndex);
		s.resolution = Resolution.valueOf(options.getString("resolution", s.resolution.name()));
		settings(s);
	}

	/** Writes the options and the names of the nodes left out as JSON */
	public void exportSelectionState(OutputStream os)
	{
		JsonArrayBuilder unselected = Json.createArrayBuilder();
		forAllNodes(d -> { if (!d.isSelected()) unselected.add(d.name()); });
		Json.createWriter(os).writeObject(Json.createObjectBuilder().add("options", getSelectedOptions()).add("unselected", unselected).build());
	}

	/** Reads what exportSelectionState wrote */
	public void importSelectionState(Reader reader)
	{
		JsonObject state = Json.createReader(reader).readObject();
		setSelectedOptions(state.getJsonObject("options"));
		List<String> unselected = state.getJsonArray("unselected").getValuesAs(JsonString.class).stream().map(JsonString::getString).toList();
		forAllNodes(d -> d.setSelected(!unselected.contains(d.name())));
		changed();
	}

	/** Takes everything */
	public void defaultSelectionSettings()
	{
		forAllNodes(d -> d.setSelected(true));
		settings(new SelectionSettings());
	}

	private void forAllNodes(Consumer<StructureData> action)
	{
		Enumeration<?> all = m_root.breadthFirstEnumeration();
		while (all.hasMoreElements())
			if (((DefaultMutableTreeNode) all.nextElement()).getUserObject() instanceof StructureData d)
				action.accept(d);
	}

	// ---------------------------------------------------------------- copy

	/**
	 * Copies the data folder of the project into dest: the folders of the selected stations, the
	 * spatial index when taken, and the site structure, crypted with key when the level asks.
	 */
	public CompletableFuture<Result> doWorkCrypto(Path dest, EncryptionLevel level, String key, RvMessageManager log)
	{
		return CompletableFuture.supplyAsync(() -> {
			if (level.crypted() && RvUtil.isNullOrEmpty(key))
			{
				log(log, "no key to crypt the copy");
				return Result.THERE_WERE_ERRORS;
			}
			m_bCancel = false;
			setState(State.STATUS_WORKING);
			Path src = m_project.getPathData();
			Path target = dest.resolve(m_project.getDataFolderName());
			List<Path> excluded = new ArrayList<>();
			synchronized (m_locators)
			{
				m_locators.forEach((d, loc) -> {
					Path file = locatorFile(loc);
					if (!selected(d) && file != null)
						excluded.add(file.getParent());
				});
			}
			if (!m_settings.takeSpatialIndex)
				excluded.add(m_project.getSpatialIndexRootFolder());
			Path structure = RvSiteStructure.getSiteStructurePlainFile(m_project, false).toPath();
			int errors = 0;
			try
			{
				List<Path> files = filesUnder(src).filter(p -> excluded.stream().noneMatch(p::startsWith)).toList();
				m_toDo = files.stream().mapToLong(p -> p.toFile().length()).sum();
				m_done = 0;
				m_startTime = System.currentTimeMillis();
				for (Path file : files)
				{
					if (m_bCancel)
					{
						setState(State.PATH_READY);
						return Result.INTERRUPTED;
					}
					Path to = target.resolve(src.relativize(file));
					try
					{
						Files.createDirectories(to.getParent());
						if (level.crypted() && file.equals(structure))
							RvCrypt.encryptFile(key, file.toFile(), to.resolveSibling(RvSiteStructure.get_sitestructure_CryptedFileName(m_project)).toFile());
						else
							Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
					}
					catch (IOException e)
					{
						errors++;
						log(log, file + " : " + e);
					}
					m_done += file.toFile().length();
					changed();
				}
			}
			catch (IOException e)
			{
				errors++;
				log(log, src + " : " + e);
			}
			setState(errors == 0 ? State.PATH_DONE : State.PATH_DONE_WITHERRORS);
			return errors == 0 ? Result.DONE : Result.THERE_WERE_ERRORS;
		});
	}

	private static void log(RvMessageManager log, String msg)
	{
		synchronized (log)
		{
			log.logMessage("ERROR", msg);
		}
	}

	private static Stream<Path> filesUnder(Path folder) throws IOException
	{
		try (Stream<Path> walk = Files.walk(folder))
		{
			return walk.filter(Files::isRegularFile).toList().stream();
		}
	}

	/**
	 * Writes the project.conf of a copy. It is copied as is for every level: the site structure
	 * name it holds is the plain one, the crypted name is derived from it.
	 */
	public static void writeProjectConfFile(File src, File dest, EncryptionLevel level) throws IOException
	{
		Files.createDirectories(dest.toPath().getParent());
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
