package app.de;

/**
 * RvDEAdapter reimplements all methods in RvDEListener; these methods are just empty,
 * letting the user just define some of them and not all (then no need to leave, in his/her
 * listener class, an empty implementation of all the others).
 *
 */

public abstract class RvDEAdapter implements RvDEListener {

	/**
	 * Empty on purpose, so a subclass overrides only the callbacks it cares about.
	 */
	@Override
	public void activeGroupModified(RvDEEvent ev) {
	}

}
