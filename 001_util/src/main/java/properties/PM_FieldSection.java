/*
 * Groups field descriptors into one panel, optionally with a titled border and a button that
 * collapses it. Descriptors are rendered in order through PM_Helper, each placed with its own cell
 * constraints or the section's child constraints, and null entries keep their grid slot as blank
 * labels. Collapsing uses an AtomicBoolean supplied by the caller, so sections sharing one flag
 * share the same collapsed state; true means collapsed.
 */
package properties;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.text.RvUtilText;

public class PM_FieldSection implements IFieldDescriptor
{

  public final IFieldDescriptor[] m_fields;
  public final RvTranslation m_trCaption;
  @Deprecated
  private final int m_id;
  private final RvConstraints m_constraints;

  /**
   * Null means the section cannot be collapsed; otherwise true means its contents are hidden.
   */
  private AtomicBoolean m_bCollapsed;

  {
    m_bCollapsed = null;
  }

  /**
   * Use "bCollapsed" instead
   */
  @Deprecated
  public PM_FieldSection collapsable(boolean bCollapsed)
  {
    return collapsable(new AtomicBoolean(bCollapsed));
  }

  public PM_FieldSection collapsable()
  {
    return collapsable(new AtomicBoolean(true));
  }

  public PM_FieldSection collapsable(AtomicBoolean bCollapsed)
  {
    m_bCollapsed = bCollapsed;
    return this;
  }

  public boolean isCollapsable()
  {
    if (m_bCollapsed != null)
    {
      return true;
    }
    return false;
  }

  public PM_FieldSection(
        RvTranslation trCaption,
        int id,
        RvConstraints constraints,
        IFieldDescriptor... fields)
  {
    m_trCaption = trCaption;
    // This is a shallow copy, so later changes to the caller's array do not affect the section.
    m_fields = Arrays.copyOf(fields, fields.length);
    m_id = id;

      if (constraints != null)
      {
        m_constraints = constraints;
      }
      else
      {
        // Default layout: one filling column with no insets and 2px vertical gaps between fields.
        m_constraints = new RvConstraints.Mig().gen("wrap 1, ins 0, fillx, gapy 2")
              .horiz("[grow,fill]")
              .vert("");
      }
  }

  public boolean isEmpty()
  {
    // Only the array length counts, so a section whose entries are all null is not empty.
    if (m_fields.length == 0)
    {
      return true;
    }
    return false;
  }

  public PM_FieldSection(
        RvTranslation sLabel,
        int id,
        IFieldDescriptor... fields)
  {
    this(sLabel, id, null, fields);
  }

  public PM_FieldSection(
        RvTranslation sLabel,
        IFieldDescriptor... fields)
  {
    this(sLabel, -1, null, fields);
  }

  public PM_FieldSection(IFieldDescriptor... fields)
  {
    this(null, -1, null, fields);
  }

  public PM_FieldSection(RvTranslation sLabel, List<IFieldDescriptor> subs)
  {
    this(sLabel, -1, null, subs.toArray(new IFieldDescriptor[subs.size()]));
  }

  @Override
  public int id()
  {
    return m_id;
  }

  @Override
  public RvConstraints getConstraints()
  {
    return m_constraints;
  }

  @Override
  public JComponent render()
  {
    if (isEmpty())
    {
      return new JLabel();
    }
    final String collapseString = "APPICONS/collapse_icon";
    final String expandString = "APPICONS/expand_icon";

    Icon expandIcon = RvIconHelper.setImageIcon("", expandString, 16);
    Icon collapseIcon = RvIconHelper.setImageIcon("", collapseString, 16);

    JPanel content = new JPanel(m_constraints.construct());
    // A collapsible section always gets a titled border, and a null caption gives a single-space
    // title. A collapsible caption is padded with leading spaces, leaving room for the button
    // placed over the title.
    if (m_trCaption != null || isCollapsable())
    {
      if (m_trCaption == null)
      {
        content.setBorder(BorderFactory.createTitledBorder(" "));
      }
      else if (m_trCaption.isEmpty() && !isCollapsable())
      {
        content.setBorder(BorderFactory.createTitledBorder(""));
      }
      else
      {
        if (isCollapsable())
        {
          content.setBorder(BorderFactory.createTitledBorder("       "+m_trCaption.toString()));
        }
        else
        {
          content.setBorder(BorderFactory.createTitledBorder(m_trCaption.toString()));
        }
        content.setToolTipText(m_trCaption.getTooltip().toString());
      }
    }

    if (isCollapsable())
    {
      JButton collapser = new JButton("");
      collapser.setContentAreaFilled(false);
      collapser.setBorder(BorderFactory.createEmptyBorder(2, 8, 0, 0));
      // Shared by the initial setup and by clicks: a null event only applies the current flag,
      // while a click flips it first. Collapsing removes everything from the panel, including the
      // button, so the button is added back after each change at a negative offset that puts it
      // over the border title.
      ActionListener l = e ->
      {
        collapser.setText(" ");
        if (e != null)
        {
          m_bCollapsed.set(!m_bCollapsed.get());
        }
        if (m_bCollapsed.get())
        {
          collapser.setIcon(expandIcon);
          content.removeAll();
        }
        else
        {
          collapser.setIcon(collapseIcon);
          renderContents(content);
        }
        content.add(collapser, "pos -10px -21px");
        collapser.setText("");
      };
      collapser.addActionListener(l);

      // Runs once without toggling so the panel opens in the stored state; e.g. a shared flag that
      // is already true renders collapsed, with the expand icon.
      l.actionPerformed(null);
    }
    else
    {
      renderContents(content);
    }

    return content;
  }

  private void renderContents(JPanel content)
  {
    for (int i = 0; i < m_fields.length; i++)
    {
      IFieldDescriptor sub = m_fields[i];
      if (sub != null)
      {
        Component render = PM_Helper.render(sub);
        RvConstraints constraints = sub.getConstraints();
        String sChild;
        if (constraints == null)
        {
          // Fields without constraints fall back to the section's child constraints.
          sChild = m_constraints.m_childConstraints;
        }
        else
        {
          sChild = constraints.child();
        }
        content.add(render, sChild);
      }
      else
      {
        content.add(new JLabel());//make sure the layout is regular
      }
    }
  }

  /**
   * This is included for the scripter only
   */
  @Override
  public IProperty getProperty()
  {
    return IRvPropertyProvider.SECTION_PROPERTY;
  }

  @Override
  public IRvPropertyProvider getProvider()
  {
    return null;
  }

  @Override
  public boolean toScript(List<String> vLines, int iIndent)
  {
    // indent is position in the structure and doesn't factor in the indent needed for the action
    String sIndent = RvUtilText.getIndent(iIndent);
    // Collapsed prints the flag's current value, or Disabled when the section cannot collapse.
    // Null children are skipped here, unlike in rendering, and children are indented two levels
    // deeper.
    vLines.add(sIndent + "Section : " + (m_trCaption == null ? "unset" : m_trCaption.getKey()));
    vLines.add(sIndent + "  Options : [TODO]");
    vLines.add(sIndent + "  Collapsed : " + (m_bCollapsed == null ? "Disabled" : m_bCollapsed));
    if (m_fields.length > 0)
    {
      vLines.add(sIndent + "  Children : [");
      for (IFieldDescriptor child : m_fields)
      {
        if (child != null)
        {
          child.toScript(vLines, iIndent + 2);
        }
      }
      vLines.add(sIndent + "  ]");
      return true;
    }
    return true;
  }
}
