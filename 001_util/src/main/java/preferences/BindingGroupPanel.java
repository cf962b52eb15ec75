package preferences;

import input.InputBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import view.gen.CameraManipulator;

/** groups BindingPanels of different but related functions, for better visual separation.
 * Ex: "Switching Camera Perspectives, which could be by a keyboard button press, or a beam click on a targeted object, etc.*/
public class BindingGroupPanel extends JPanel {

  private static final long serialVersionUID = -7592507716837883231L;

  /** Panel containing all the bindings that are part of this group */
  @NotNull private final List<BindingPanel> m_bindingPanels = new ArrayList<BindingPanel>();

  /** Original group. */
  @NotNull final private List<InputBinding> m_bindingGroup;

  /** passed to every bindingPanel / MouseGesturePanel. Once the corresponding textField is changed by the user, this function will be run. (used to check its validity for ex.)*/
  @Nullable private final Runnable m_onChanged;


  /**
   * Creates a Panel that group all the listed bindingPanels together within a simple TitledBorder.
   *
   * @param bindingGroup - refers to the bindings that will be grouped in the panel
   * @param title - refers to the title you wish to give to this group of bindings.
   * @param onChanged - Runnable to be run whenever the user updates the content of a textfield within this panel.
   */
  public BindingGroupPanel(@NotNull List<InputBinding> bindingGroup, @NotNull String title, @Nullable Runnable onChanged) {
    // The layout set here is replaced by createBindingPanels as soon as the group holds at least
    // one binding; an empty group keeps this one, with its default insets.
    super(new MigLayout("wrap 1", "[grow, fill]", "[]"));
    m_bindingGroup = Objects.requireNonNull(bindingGroup);
    // Every child panel gets this wrapper rather than the caller's Runnable, so a text change
    // first runs the caller's check and then re-flags duplicates across the whole group, even when
    // onChanged is null.
    m_onChanged = () -> {
      if (onChanged != null) {
        onChanged.run();
      }
      onChanged();
    };
    setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), title));
    // Must come after m_onChanged is assigned, since each BindingPanel captures that field when it
    // is built.
    createBindingPanels();

  }


  /**
   * Adds all the BindingPanels of this group to the GUI ...
   */
  protected final void createBindingPanels() {
    for (InputBinding b : m_bindingGroup) {
      // Resetting the same layout on each pass is redundant but harmless; it only has to run once
      // before the first add.
      setLayout(new MigLayout("wrap 1, ins 0", "[grow, fill]", "[]"));
      add(createPanelBinding(b));
    }
  }

  /**
   * Instantiate a bindingPanel from the following binding, add it to the collection of bindingsPanels, returns that BindingPanel
   *
   * @param b binding displayed by the BindingPanel
   * @return the created BindingPanel
   */
  private JPanel createPanelBinding(@NotNull InputBinding b) {
    // The panel is recorded in m_bindingPanels before it is added to the GUI, so flagDuplicates,
    // d2g and g2d see every panel in display order.
    BindingPanel bp = new BindingPanel(b, m_onChanged);
    m_bindingPanels.add(bp);
    return bp;
  }

  /** Checks the validity of all bindingPanel linked to gestures in this groupPanel */
  public void onChanged() {
    flagDuplicates();
  }

  /**
   * Checks for duplicate bindings within this group and highlight them all. A duplicate is any binding that has an equivalent MouseGesture than any other one.
   *
   * @see BindingPanel
   *
   * @return number of duplicates found.
   */
  public int flagDuplicates() {
    // Counts pairs, not panels: three equivalent gestures give 3 (pairs 0-1, 0-2, 1-2) while all
    // three panels are flagged once.
    int iFound = 0;

    // Gestures are pooled across all bindings of the group, so the same gesture used by two
    // different functions is flagged too.
    List<MouseGesturePanel> gestures = new ArrayList<MouseGesturePanel>();
    for (BindingPanel bindingPanel : m_bindingPanels) {
      gestures.addAll(bindingPanel.getGesturePanels());
    }

    //Clear the flags
    for (MouseGesturePanel g : gestures) {
      // Every flag is cleared first, so a gesture that stopped matching loses its highlight;
      // without this, flags would only ever accumulate.
      g.flagDuplicate(false);
    }

    // look for duplicates
    for (int i = 0; i < gestures.size(); i++) {
      // Starting j at i + 1 compares each unordered pair once and never a panel with itself,
      // keeping the cost at n(n-1)/2 tests.
      for (int j = i + 1; j < gestures.size(); j++) {
        MouseGesturePanel gp1 = gestures.get(i);
        MouseGesturePanel gp2 = gestures.get(j);
        if (gp1.isEquivalent(gp2)) {
          gp1.flagDuplicate(true);
          gp2.flagDuplicate(true);
          iFound++;
        }
      }
    }

    //return number found
    return iFound;
  }

  /**
   * Data to Gui is an operation that fill the gui with our data : m_bindingGroup.
   *
   * @see BindingPanel#d2g()
   * @return false as soon as one bindingPanel fails, true otherwise
   */
  public boolean d2g() {
    // iterate over the binding panels
    for (BindingPanel panelBinding : m_bindingPanels) {
      {
        // Stops at the first failure, so panels after it keep their previous display.
        if (!panelBinding.d2g()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Data from Gui is an operation that saves the data of our gui to m_bindingGroup.
   *
   * @see BindingPanel#g2d()
   * @return false as soon as one bindingPanel fails, true otherwise
   */
  public boolean g2d() {
    // iterate over the bindingPanels
    for (BindingPanel panelBinding : m_bindingPanels) {
      {
        // Stops at the first failure; bindings before it are already saved and are not rolled
        // back.
        if (!panelBinding.g2d()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Only the first panel whose binding type is camParam is updated; false means no panel matched
   * or the value was rejected.
   */
  public boolean setDisplayedValue(CameraManipulator.CameraParameter camParam, String newValue) {
    for (BindingPanel panel : m_bindingPanels) {
      if (panel.getBinding().getType() == camParam) {
        return panel.setDisplayValue(newValue);
      }

    }

    return false;
  }
}
