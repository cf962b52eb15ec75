/*
 * Shows a modal dialog with one text field, a red message line and Cancel and Save buttons. Enter
 * and Save pass the dialog to the callback without closing it, so the callback decides whether to
 * dispose it or report a problem through setErrorSMS. Escape, Cancel and closing the window all
 * clear the field first. showDialog blocks until the dialog is disposed and then returns the field
 * text, so an empty result means either a cancel or an empty entry.
 */
package util.components.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.components.RvIconHelper;

/**
 * Modal one-field dialog whose Enter key and Save button delegate to the given callback; the
 * dialog stays open unless the callback disposes it. Cancelling returns an empty text.
 */
public class RvStringFieldDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    private final JTextField m_txtName = new JTextField();
    private final JLabel m_lblMessage = new JLabel();

    public String getEnteredName()
    {
        return m_txtName.getText();
    }
    /**
     * The callback can use this to explain in red, under the field, why the entry was refused
     * while the dialog stays open.
     */
    public void setErrorSMS(String sms)
    {
        m_lblMessage.setText(sms);
    }
    public RvStringFieldDialog(String title, String label, Consumer <RvStringFieldDialog> doSaveClicked)
    {
        // With a null Frame owner, Swing gives the dialog a shared hidden owner; modal true makes
        // setVisible block.
        super((Frame)null, title, true);

        JButton btnSave = new JButton(
                String.format("  %s  ",
                RvTranslation.getString("Dialog_NewShare.ttc.Create")));
        btnSave.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 16));
        JButton btnCancel = new JButton(
                RvTranslation.getString("Dialog_NewShare.ttc.btnCancel"));
        btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel_small.png", 16));

        JPanel panel = new JPanel();
        // There is a single growing column of 300 pixels, and each "cell 0 n" constraint puts a
        // component on its own row.
        panel.setLayout(new MigLayout("", "[300.00px, grow]", "15px, grow"));
        panel.add(new JLabel(label), "cell 0 0,alignx left");
        panel.add(m_txtName, "cell 0 1, grow");
        m_lblMessage.setForeground(Color.red);
        panel.add(m_lblMessage, "cell 0 2, grow");
        // Both buttons share cell 0 3, so they sit side by side on the last row, Cancel before
        // Save.
        panel.add(btnCancel, "cell 0 3, alignx right");
        panel.add(btnSave, "cell 0 3, alignx right");

        setContentPane(panel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Closing from the title bar clears the text, so showDialog returns an empty
                // string, the same as Cancel.
                m_txtName.setText("");
            }
        });
        pack();

        // The text is cleared before dispose so that the getText call in showDialog, which runs
        // once the dialog is gone, sees an empty value.
        Runnable cancel = () ->
        {
            m_txtName.setText("");
            dispose();
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape and Enter work whichever component inside the dialog
        // has the focus.
        panel.registerKeyboardAction(event -> cancel.run(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        panel.registerKeyboardAction(event -> doSaveClicked.accept(this),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        btnCancel.addActionListener(event -> cancel.run());
        btnSave.addActionListener(event -> doSaveClicked.accept(this));
    }
    public String showDialog(Component relativeLocation)
    {
        setLocationRelativeTo(relativeLocation);
        // Because the dialog is modal, this call returns only after dispose, either from cancel or
        // from the callback.
        setVisible(true);
        return m_txtName.getText();
    }
}
