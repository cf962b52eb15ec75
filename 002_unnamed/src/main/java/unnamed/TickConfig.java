package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The tick sub-model of a shape: the tick lines written out with it and the options it was built
 * with. {@link #tickRate} is the spacing of the ticks, kept in the settings.
 */
public class TickConfig extends ProjectItem {

	public static double tickRate = 1.0;

	private final List<String> lines = new ArrayList<>();
	private Mesh mesh;

	public TickConfig(ApplicationState settings, Project2 project) {
		super(settings, project);
	}

	/** The tick lines, as written to the export. */
	public List<String> getLines() {
		return lines;
	}

	public Mesh getMesh() {
		return mesh;
	}

	/** Sets the tick mesh; marks the item changed when asked to. */
	public void setMesh(Mesh mesh, boolean markDirty) {
		this.mesh = mesh;
		if (markDirty) {
			this.dirty = true;
		}
	}

	public void setOptions(List<ModuleOption> options) {
		this.options.clear();
		if (options != null) {
			this.options.addAll(options);
		}
	}

	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		return MenuFactory.buildMenuItems(this, Workspace.query(Workspace::getFrame, null));
	}
}
