package app.filter;

import unnamed.StateListener;
import unnamed.Event;
import unnamed.Segment;

public interface ElementVisitor extends StateListener
{
	public void visitEventOpen(Event event);
	public void visitEventClose(Event event);
	public void visitEventUpdate(Event event);
	public void visitSegmentOpen(Segment seg);
	public void visitSegmentClose(Segment seg);
	public void visitSegmentUpdate(Segment seg);
	public void visitSegmentRemove(Segment seg);
}
