package preferences;

import input.IGesture;
import input.InputBinding;
import input.MouseGesture;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

/** Groups all the MouseGesturePanel in & from an InputBinding */
public class BindingPanel extends JPanel {

  private static final long serialVersionUID = -4990050625432588048L;

  /** passed to every MouseGesturePanel that groups all of its textFields. Once a textField is changed by the user, this function will be run.*/
  @Nullable
  protected final Runnable m_onChanged;
  /**
   * Binding that is being displayed on the GUI.
   */
  @NotNull
  protected final InputBinding m_binding;

  /** Array that groups all the MouseGesturePanels ... and give easy access to them for tasks like flagging duplicates*/
  List<MouseGesturePanel> m_gesturePanels = new ArrayList<MouseGesturePanel>();


  /** Only getter for the Binding that this Panel is displaying ....*/
  public InputBinding getBinding() {
    return m_binding;
  }

  /** Only getter for the list of MouseGesturePanels within this panel ....*/
  public List<MouseGesturePanel> getGesturePanels() {
    return m_gesturePanels;
  }



/**
 * Instantiate with a binding and a Runnable to be run whenever the user updates the content of a textfield within this panel.
 * Then it call the method that creates the different Gesture Panels (itself creating the MouseGesturePanels) and calls d2g(), to show its current data.
 *
 * @param b - refers to the binding to display
 * @param onChanged - Runnable to be run whenever the user updates the content of a textfield within this panel.
 */
public BindingPanel(@NotNull InputBinding b, @Nullable Runnable onChanged) {

    super(new MigLayout("wrap 1, ins 0", "[grow, fill]", "[]"));
    m_binding = Objects.requireNonNull(b);
    m_onChanged = onChanged;

    setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), ""));
    // getTooltip() must not be null here, or the constructor throws.
    setToolTipText(m_binding.getTooltip().toString());

    createBindingPanels();

    // Runs after createBindingPanels so the freshly built gesture panels show the binding's stored
    // values.
    d2g(); // display current values.
  }

  /** For every gesture stored in this binding, create and add to itself a panel displaying said gesture.
   * When the binding holds several gestures, their captions are numbered. */
  protected final void createBindingPanels() {
    // Clearing keeps the list in step with the gestures, but panels already added to this
    // container are not removed, so a second call would duplicate them on screen.
    m_gesturePanels.clear();
    // Suffixes are added only when there are several gestures: two gestures captioned "Zoom"
    // become "Zoom (1)" and "Zoom (2)", a single one stays "Zoom".
    int numGestures = m_binding.getGestures().size();

    // iterate over the gestures by index ...
    for (int i = 0; i < m_binding.getGestures().size(); i++) {

      // store the gesture inside the loop ...
      IGesture g = m_binding.getGestures().get(i);

      // adds the gesture description
      String s = m_binding.getCaption().toString();
      if (numGestures > 1) {
        s += " (" + (i + 1) + ")";
      }
      add(createPanelGesture(g, s));
    }
  }

  /**
   * Creates a MouseGesturePanel from the provided gesture, or a simple label panel for unknown gesture types.
   *
   * @param g
   * @param sCaption
   * @return
   * @see MouseGesturePanel
   */
  @NotNull
  protected final JPanel createPanelGesture(@NotNull IGesture g, @NotNull String sCaption) {
    // Only MouseGesture panels join m_gesturePanels; the label panel for any other type is never
    // loaded, saved or checked for duplicates.
    if (g instanceof MouseGesture) {
      MouseGesture mg = (MouseGesture) g;
      MouseGesturePanel mp = new MouseGesturePanel(mg, sCaption, m_onChanged);
      m_gesturePanels.add(mp);
      return mp;
    }
    else {
      JPanel panel = new JPanel();
      panel.add(new JLabel(sCaption + ": Unknown Gesture Type"));
      return panel;
    }
  }

  /**
   * Data to Gui is an operation that fill the gui with our data : m_binding.
   * Basically, we change some displayed parameters without changing our saved data ...
   *
   * @return false as soon as one gesture panel fails, true otherwise
   */
  public final boolean d2g() {
    // iterate over the displayed gestures
    for (MouseGesturePanel mouseGesturePanel : m_gesturePanels) {
      if (!mouseGesturePanel.d2g()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Data from Gui is an operation that saves the data of our gui to m_binding.
   *
   * @return false as soon as one gesture panel fails, true otherwise
   */
  public final boolean g2d() {
    // iterate over the gestures
    for (MouseGesturePanel mouseGesturePanel : m_gesturePanels) {
      if (!mouseGesturePanel.g2d()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Changes only what is shown, not m_binding; g2d is needed to store it.
   */
  public boolean setDisplayValue(String newValue) {

    // turn the string passed as parameters into a collection a mousegesture.
    List<MouseGesture> settings = InputBinding.parseMouseGestureList(newValue);
    // A null result means newValue could not be parsed and nothing is shown.
    if (settings == null) {
      return false;
    }

    // iterate over the gesture panels and display the new setting
    for (int i = 0; i < settings.size(); i++) {
      // Extra parsed gestures beyond the existing panels are dropped, and panels beyond the parsed
      // list keep their current value; true is still returned.
      if (i < m_gesturePanels.size()) {
        MouseGesturePanel panel = m_gesturePanels.get(i);
        panel.setDisplayedValue(settings.get(i));
      }
    }

    return true;
  }
}
