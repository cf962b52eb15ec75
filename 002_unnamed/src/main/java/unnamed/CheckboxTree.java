package unnamed;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import rv3D.NotNull;

/**
 * A store whose items sit in a tree of nodes that can be checked on and off; queries walk the checked nodes.
 */
public abstract class CheckboxTree extends AbstractStore {

	public abstract void treeFetchWeighted(@NotNull Consumer<Item2> operator, @NotNull QueryBuilder query,
			boolean sortByEntryChange, boolean preferOnScreen, EmbeddedPanel panel, double weight, int splatCount,
			boolean homogeneous);

	public abstract void treeFetch(@NotNull Consumer<Item2> operator, @NotNull QueryBuilder query,
			boolean sortByEntryChange, boolean preferOnScreen, EmbeddedPanel panel, int skip,
			boolean setThisOneParentsNull);

	public abstract List<Item2> treeQueryList(@NotNull QueryBuilder query, int rootDepth);

	public abstract List<Item2> treeQueryByRadius(@NotNull QueryBuilder query, double lim, int rootLim);

	/** Rebuilds the store in the background once its checks changed; the future completes when it is rebuilt. */
	public CompletableFuture<Void> refresh() {
		return CompletableFuture.runAsync(this::rebuild);
	}
}
