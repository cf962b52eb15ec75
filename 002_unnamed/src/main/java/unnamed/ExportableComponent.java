package unnamed;

import java.util.Collection;

/**
 * The content a result-tree node shows: its name and type, the named queries and flags it answers,
 * and the context-menu entries it offers.
 */
public interface ExportableComponent extends Invoker {

	String getName();

	String getTypeName();

	/** The flag named {@code flag}, or {@code defaultValue} where the content does not set it. */
	Object evaluateFlag(String flag, boolean defaultValue);

	/** The menu entries offered where a context menu is opened on the content. */
	Collection<MenuItem> query(PointerContext context);
}
