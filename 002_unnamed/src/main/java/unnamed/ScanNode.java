package unnamed;

import java.nio.file.Path;
import java.util.function.Function;

/** A node of a point cloud being indexed: a tile that knows the folder its file is written to. */
public class ScanNode extends TileNode {
	private Path outputPath;

	public ScanNode(SceneBox bounds) {
		super(bounds);
	}

	/** The factory of the nodes, for a map of scan nodes. */
	public static Function<SceneBox, ScanNode> createDescriptor() {
		return ScanNode::new;
	}

	/** The folder the node's file is written to, fixed when the node is made. */
	public void setOutputPath(Path outputPath) {
		this.outputPath = outputPath;
	}

	public Path getOutputPath() {
		return outputPath;
	}
}
