package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

import util.RvTranslation;

/**
 * Modal dialog with a panel of fields built by the subclass, and Ok / Cancel buttons.
 * <p>
 * Use: {@link #create(Component)}, {@link #setVisible(boolean)}, then {@link #statusIsOk()}
 * and {@link #isValueAdmissible()} before reading the values.
 * </p>
 */
public abstract class RvSimpleFieldsDialogBase extends JDialog implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final JButton m_btnOk = new JButton(RvTranslation.getString("RvSimpleFieldsDialogBase.ttc.ok"));
    private final JButton m_btnCancel = new JButton(RvTranslation.getString("RvSimpleFieldsDialogBase.ttc.cancel"));
    private boolean m_bStatusIsOk;

    protected RvSimpleFieldsDialogBase(JFrame frame, RvTranslation title)
    {
        super(frame, title.toString(), true);
    }

    /** Fills the panel with the fields; may also place the dialog next to the parent component */
    protected abstract void buildPanel(Component parentComponent, JPanel panel);

    /** @return true if every field holds an acceptable value */
    public abstract boolean isValueAdmissible();

    /** @return the kind of dialog */
    public abstract String contextDependentType();

    /** Builds the content of the dialog, before it is shown */
    public void create(Component parentComponent)
    {
        JPanel panel = new JPanel();
        buildPanel(parentComponent, panel);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        m_btnOk.addActionListener(this);
        m_btnCancel.addActionListener(this);
        buttons.add(m_btnOk);
        buttons.add(m_btnCancel);
        getRootPane().setDefaultButton(m_btnOk);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /** @return true if the dialog was closed with Ok */
    public boolean statusIsOk()
    {
        return m_bStatusIsOk;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == m_btnOk || e.getSource() == m_btnCancel)
        {
            m_bStatusIsOk = e.getSource() == m_btnOk;
            dispose();
        }
    }
}
