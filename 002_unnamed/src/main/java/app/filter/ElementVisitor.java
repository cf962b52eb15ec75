/*
 * Declares open, close and update callbacks for events and for track segments, plus a removal
 * callback for segments only, on top of what StateListener requires.
 */
package app.filter;

import unnamed.StateListener;
import unnamed.Event;
import unnamed.TrackEvent;

public interface ElementVisitor extends StateListener
{
	public void visitEventOpen(Event event);
	public void visitEventClose(Event event);
	public void visitEventUpdate(Event event);
	public void visitSegmentOpen(TrackEvent seg);
	public void visitSegmentClose(TrackEvent seg);
	public void visitSegmentUpdate(TrackEvent seg);
	public void visitSegmentRemove(TrackEvent seg);
}
