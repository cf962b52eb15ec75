package properties;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Graphics2D;

import org.jogamp.java3d.BranchGroup;
import org.junit.jupiter.api.Test;

import app.appstate.RvAppState;
import view.gen.RvPanel;

class AbstractToolTest
{
	@Test
	void aToolStopsWhenNoApplicationStateIsCurrent()
	{
		assertNull(RvAppState.getCurrent());
		AbstractTool tool = new AbstractTool()
		{
			@Override protected BranchGroup createBGImpl() { return new BranchGroup(); }
			@Override protected void updateBG(BranchGroup bg) {}
			@Override protected void clearInternalFields() {}
			@Override public boolean drawOverlay(Graphics2D g, RvAppState.FrameType frametype, RvPanel editor) { return false; }
			@Override public boolean isActive(RvPanel editor) { return false; }
		};
		tool.createBG();

		assertDoesNotThrow(tool::stop);
	}
}
