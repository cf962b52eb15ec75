/*
 * Modal, ownerless dialog asking for two strings, a name and a caption, with a red line for error
 * text and Cancel and Save buttons. Save and Enter hand the dialog to the doSaveClicked callback,
 * which can read both fields and call setErrorSMS. Cancel, Escape and the close box empty the
 * first field and dispose the dialog. showDialog blocks until the dialog goes away and returns the
 * first field, so an empty string marks a cancelled dialog.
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

public class RvDoubleStringFieldDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    private final JTextField m_txtURL = new JTextField();
    private final JTextField m_txtCaption;
    private final JLabel m_lblMessage;

    public String getEnteredName()
    {
        return m_txtURL.getText();
    }
    public String getCaption()
    {
        return m_txtCaption.getText();
    }
    public void setErrorSMS(String sms)
    {
        m_lblMessage.setText(sms);
    }
    public RvDoubleStringFieldDialog(String title, String label, String caption,
            Consumer <RvDoubleStringFieldDialog> doSaveClicked)
    {
        // A null Frame owner with modal set to true makes setVisible block in showDialog.
        super((Frame)null, title, true);

        JButton btnSave = new JButton(
                String.format("  %s  ",
                RvTranslation.getString("Dialog_NewShare.ttc.Create")));
        btnSave.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 16));
        btnSave.setActionCommand("OK");
        JButton btnCancel = new JButton(
                RvTranslation.getString("Dialog_NewShare.ttc.btnCancel"));
        btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel_small.png", 16));
        btnCancel.setActionCommand("Cancel");

        JPanel panel = new JPanel();
        // Single column; every component takes its own row except the two buttons sharing row 5,
        // where Cancel is added first so it sits left of Save.
        panel.setLayout(new MigLayout("", "[300.00px, grow]", "15px, grow"));

        panel.add(new JLabel(label), "cell 0 0,alignx left");
        panel.add(m_txtURL, "cell 0 1, grow");
        m_txtCaption = new JTextField();
        panel.add(new JLabel(caption), "cell 0 2,alignx left");
        panel.add(m_txtCaption, "cell 0 3, grow");

        m_lblMessage = new JLabel();
        m_lblMessage.setForeground(Color.red);
        panel.add(m_lblMessage, "cell 0 4, grow");

        panel.add(btnCancel, "cell 0 5, alignx right");
        panel.add(btnSave, "cell 0 5, alignx right");

        setContentPane(panel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                m_txtURL.setText("");
            }
        });
        pack();

        // WHEN_IN_FOCUSED_WINDOW makes Escape and Enter work whichever field has focus.
        panel.registerKeyboardAction(event ->
        {
            m_txtURL.setText("");
            dispose();
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Save does not close the dialog itself; the callback must dispose or hide it for
        // showDialog to return.
        panel.registerKeyboardAction(event -> doSaveClicked.accept(this),
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        btnCancel.addActionListener(event ->
        {
            m_txtURL.setText("");
            dispose();
        });
        btnSave.addActionListener(event -> doSaveClicked.accept(this));
    }
    public String showDialog(Component relativeLocation)
    {
        setLocationRelativeTo(relativeLocation);
        setVisible(true);
        return m_txtURL.getText();
    }
}
