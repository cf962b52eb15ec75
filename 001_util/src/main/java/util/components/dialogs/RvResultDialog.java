/*
 * Builds a non-modal window that shows a message above a read-only, scrollable text of details,
 * with an OK button that disposes it. The same message and details can later be written to the
 * application log through saveContentAsLog, even after the window is closed.
 */
package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import util.logging.Rvlog;

/**
 * Result of a process: a message and its details in a scrollable text.
 */
public class RvResultDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    private final String m_message;
    private final String m_details;

    public RvResultDialog(String title, String message, String details, Window parent)
    {
        // MODELESS lets the caller go on at once and leaves the other windows usable while the
        // result stays open.
        super(parent, title, ModalityType.MODELESS);
        m_message = message;
        // A null details value becomes an empty string, so the text area and the log line both get
        // text instead of null.
        m_details = details == null ? "" : details;

        JLabel label = new JLabel(message);
        label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        JTextArea text = new JTextArea(m_details);
        text.setEditable(false);
        // Setting the caret to 0 keeps long details shown from their first line instead of
        // scrolled to the end.
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(600, 300));

        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(label, BorderLayout.NORTH);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack comes before setLocationRelativeTo because placing the window relative to the
        // parent needs its final size.
        pack();
        setLocationRelativeTo(parent);
    }

    /** Writes the message and the details into the application log, under the given name */
    public void saveContentAsLog(String name)
    {
        // The placeholders are filled in order: the name, then the message, then the details on a
        // new line.
        Rvlog.logger.info("[{}] {}\n{}", name, m_message, m_details);
    }
}
