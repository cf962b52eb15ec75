package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import rv3D.Nullable;
import util.components.parsing.ParsedBlockInfo;
import util.orga.RvMessageManager;

/** What is known while a rule file is parsed: its node tree, open scopes and the first error. */
public class RuleDocument {
	@Nullable private final File file;
	private final Deque<ParsedBlockInfo> scopeStack = new ArrayDeque<>();
	private NodeItem rootNode;
	private NodeItem currentNode;
	@Nullable private Exception error;

	public RuleDocument(@Nullable File file) {
		this.file = file;
		reset();
	}

	public void reset() {
		scopeStack.clear();
		rootNode = new NodeItem(null);
		currentNode = rootNode;
		error = null;
	}

	@Nullable public File getFile() { return file; }
	public Deque<ParsedBlockInfo> getScopeStack() { return scopeStack; }
	public NodeItem getRootNode() { return rootNode; }
	public NodeItem getCurrentNode() { return currentNode; }

	/** Makes the node the current one; false if there is none (e.g. above the root). */
	public boolean accept(@Nullable NodeItem node) {
		if (node == null) return false;
		currentNode = node;
		return true;
	}

	/** Keeps the first error reported. */
	public void reportError(Exception e) { if (error == null) error = e; }
	public boolean hasError() { return error != null; }
	@Nullable public Exception getError() { return error; }

	/** All scopes closed and back at the root node. */
	public boolean isComplete() { return scopeStack.isEmpty() && currentNode == rootNode; }
	public boolean isDone() { return isComplete() && rootNode.getChildren().size() > 0; }
	public boolean isValid() { return isComplete() && !hasError(); }

	/**
	 * Writes the outcome of a failed parse to the log, the error also to the manager if one is given,
	 * and the scopes left open (as the 001 parser results' error report).
	 */
	public void setLevel(@Nullable RvMessageManager manager) {
		if (isValid()) return;
		if (error != null) Log.logger.error(Log.describe(error));
		if (error != null && manager != null) manager.logMessage(RvMessageManager.KEY_RULES, error.getMessage());
		for (ParsedBlockInfo scope : scopeStack) Log.logger.error(scope.toString());
	}
}
