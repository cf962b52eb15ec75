/*
 * Shows a provider-held PropertyList as a JList in a titled scroll pane, with each row drawn by
 * its own property editor. The list model has no storage of its own and reads the provider's list
 * on every call. buildEditors creates one editor per element, in index order. The cell renderer
 * looks up rows in that editor list by index. informGUI rebuilds the editors and then fires a
 * contents-changed event so the JList repaints.
 */
package properties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import properties.IProperty.EditableState;
import properties.IProperty.GenericList;
import properties.PM_Helper.PropertyList;
import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Editor which displays a list of objects which have GUI properties attached to them.
 *
 * @param <T> the type of the list elements
 */
public class RvMultipleEditor<T> extends RvPropertyEditor<PropertyList<T>> implements IRvPropertyProvider,
    ListCellRenderer<T> {
  /**
   * Element type taken from the GenericList property; every per-element property in buildEditors
   * is created with it.
   */
  private final TypeField m_genType;

  /**
   * Size and elements are fetched from the provider on each call, so the model never holds stale
   * copies, but listeners only learn of changes through the event fired in informGUI.
   */
  private AbstractListModel<T> m_model = new AbstractListModel<>() {

    @Override
    public int getSize() {
      return getTypedValueFromProvider().size();
    }

    @Override
    public T getElementAt(int idx) {
      return getTypedValueFromProvider().get(idx);
    }
  };
  /**
   * Holds one editor per list index; if its size falls below the model size, the renderer's
   * get(index) throws.
   */
  private final List<RvPropertyEditor<T>> m_editors;

  protected RvMultipleEditor(AbstractFieldDescriptor desc) {
    super(desc);

    // Both the descriptor type and the property class are checked; a mismatch in either throws
    // before any field is assigned.
    if (desc.getType() != TypeField.GENERIC_LIST) {
      throw new IllegalArgumentException("This editor is for lists only");
    }

    IProperty property = desc.getProperty();
    if (!(property instanceof IProperty.GenericList)) {
      throw new IllegalArgumentException("This editor is for lists only");
    }

    GenericList list = getGenericListProperty();
    m_genType = list.getSubType();
    m_editors = new ArrayList<>();

  }

  @Override
  public String contextDependentType() {
    return "Multiple Editor";
  }

  private IProperty.GenericList getGenericListProperty() {
    return (IProperty.GenericList) getProperty();
  }

  @Override
  protected JComponent createComponent() {
    /*
     * Use a JList which has its content backed by a ListModel.
     */

    JList<T> list = new JList<>(m_model);
    list.setCellRenderer(this);
    list.setMinimumSize(new Dimension(0, 0));
    // Width is unbounded, but the preferred maximum height is capped at 150 pixels.
    list.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));

    PropertyList<T> listP = getTypedValueFromProvider();

    GenericList listProp = getGenericListProperty();

    // The editors must exist before the JList first renders, because each row's component comes
    // from m_editors.
    buildEditors(listP, listProp);

    list.setSelectedIndex(listP.getSelectedIndex());

    JScrollPane pane = new JScrollPane(list);
    pane.setBorder(BorderFactory.createTitledBorder(getTitle().toString()));
    return pane;
  }

  private void buildEditors(PropertyList<T> listP, GenericList listProp) {
    /*
     * Create the editors for all objects I have to edit
     */

    m_editors.clear();

    for (int i = 0; i < listP.size(); i++) {
      Object o = listP.get(i);

      RvPropertyEditor<?> ed;

      final PM_FieldDescriptor desc;
      // The editable state is asked per index, so a list can mix read-only and read-write rows.
      EditableState editable = listProp.getEditable(getProvider(), i);
      IProperty prop;
      if (editable == EditableState.READ_ONLY) {
        prop = IRvPropertyGetter.createSimpleReadOnly(m_genType, listProp.name(i), prov -> o);
      } else {
        final String idx = String.valueOf(i);
        prop = IRvPropertyProvider.createSimpleReadWrite(
            m_genType,
            listProp.name(i),
            prov -> o,
            (prov, v) -> {
              Rvlog.logger.info("updating value at index " + idx);
              return true;
            },
            (prov) -> IProperty.EditableState.ENABLED);
      }
      // An empty title is used because the row label comes from listProp.name(i); the unchecked
      // cast relies on the property having been built with m_genType.
      desc = new PM_FieldDescriptor(RvTranslation.EMPTY, prop, this);
      ed = desc.getEditor();
      @SuppressWarnings("unchecked")
      RvPropertyEditor<T> p = (RvPropertyEditor<T>) ed;
      m_editors.add(p);
    }
  }

  @Override
  public PropertyList<T> getValueFromGUI() {
    // Values are never read back from the list GUI as a whole; a call always throws.
    throw new UnsupportedOperationException();
  }

  /**
   * Type safe access to the value in the provider.
   * 
   * @return the list held by the provider
   */
  @Override
  protected PropertyList<T> getTypedValueFromProvider() {
    return (PropertyList<T>) super.getValueDirectFromProvider();
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
      boolean cellHasFocus) {

    // Expects one editor per row; the editors are rebuilt whenever the provider's list is applied.
    RvPropertyEditor<T> ed = m_editors.get(index);

    JComponent component = ed.getComponent();

    // Both branches use a 1-pixel border, so selecting a row does not change its size.
    if (isSelected) {
      component.setBorder(BorderFactory.createLineBorder(Color.ORANGE, 1));
    } else {
      component.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    return component;
  }

  @Override
  protected void updateComponent(PropertyEvent arg) {
    super.updateComponent(arg);
    // Re-reads the provider's current list and passes it to acceptFromProvider.
    acceptFromProvider(getTypedValueFromProvider());
  }

  @Override
  protected void informGUI(PropertyList<T> valueFromProvider) {
    /*
     * The list model reads the provider directly; rebuild the editors and tell the list to refresh.
     */
    buildEditors(valueFromProvider, getGenericListProperty());
    // For three elements the range is 0 to 2; an empty list yields 0 to 0 because of the max.
    ListDataEvent e = new ListDataEvent(m_model, ListDataEvent.CONTENTS_CHANGED, 0,
        Math.max(0, m_model.getSize() - 1));
    for (ListDataListener l : m_model.getListDataListeners()) {
      l.contentsChanged(e);
    }
  }

  /**
   * Provides no properties; the sub-editors are not exposed as properties.
   */
  @Override
  public Stream<IProperty> getAllPropertiesStream() {
    return Stream.of();
  }
}
