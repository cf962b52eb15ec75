package ui.edition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.Graphics2D;

import org.jogamp.java3d.BranchGroup;
import org.junit.jupiter.api.Test;

import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

class RvEditionGizmoTest
{
  /** An editable that takes any action and only dispatches events. */
  private static final class Editable implements IRvEditable
  {
    @Override public RvEditMode.ActionType[] getPossibleActionTypes() { return RvEditMode.MANIPULATOR_ALL_ACTION_TYPES; }
    @Override public void applyEditAction(RvEditMode.ActionType type, RvConfigurationManager params) { }
  }

  /** A gizmo of an edit mode is active while an edition of its target runs, and no longer once it ends. */
  @Test
  void aGizmoIsActiveDuringAnEdition()
  {
    RvEditMode mode = new RvEditMode(RvEditMode.ActionType.TRANSLATE, null)
    {
      @Override protected Component createPropertyComponent() { return null; }
    };
    RvEditionGizmo gizmo = new RvEditionGizmo(mode)
    {
      @Override protected BranchGroup createBranchGroupForPanel(RvPanel panel) { return null; }
      @Override public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType frameType, RvPanel panel) { return false; }
      @Override protected void updateWithEditionEvent(RvEditionEvent event) { }
    };
    mode.addGizmo(gizmo);
    assertFalse(gizmo.isActive(null));

    Editable target = new Editable();
    mode.setTarget(target);
    assertTrue(gizmo.isActive(null));

    mode.setTarget(null);
    assertFalse(gizmo.isActive(null));
  }
}
