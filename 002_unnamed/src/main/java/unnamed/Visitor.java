/*
 * Visitor callback that is invoked once for each MenuChange it visits.
 */
package unnamed;

public interface Visitor {

	void visit(MenuChange menuChange);

}
