/*
 * A small Swing test frame that builds one modeless RvProgressDialog when it starts and lets two
 * buttons drive it. One button shows or hides the dialog. The other passes the text field's
 * contents to the dialog through setAdditionalInfo.
 */
package scratchpad;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import util.components.dialogs.RvProgressDialog;

public class testDialogs extends JFrame {

    private JPanel contentPane;
    private JFrame currentFrame = null;
    private RvProgressDialog progressDialog;
    private JTextField tf_text;
    private JButton btn_test;

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // The frame is built and shown on the Swing event dispatch thread, and any exception
        // thrown while building it is printed instead of propagated.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    testDialogs frame = new testDialogs();
                    frame.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Create the frame.
     */
    public testDialogs() {
        // The frame keeps a reference to itself so it can pass itself as the owner of the progress
        // dialog created below.
        currentFrame = this;

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 687, 300);
        contentPane = new JPanel();
        contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        setContentPane(contentPane);
        // The layout has one row and two columns, and the second column grows; "flowx" on the text
        // field lets the test button share cell 1 0 with it.
        contentPane.setLayout(new MigLayout("", "[][grow]", "[]"));

        // The dialog is created once and reused by both buttons; MODELESS keeps the frame usable
        // while the dialog is open, so the test button can update it live.
        progressDialog = new RvProgressDialog(currentFrame, Dialog.ModalityType.MODELESS, "test", false, true, null);

        JButton btn_showdialog = new JButton("ProgressDialog");
        btn_showdialog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click flips visibility: a shown dialog is hidden, a hidden one is shown.
                progressDialog.setVisible(!progressDialog.isVisible());
            }
        });
        contentPane.add(btn_showdialog, "cell 0 0");

        tf_text = new JTextField();
        contentPane.add(tf_text, "flowx,cell 1 0,growx");
        tf_text.setColumns(10);

        btn_test = new JButton("test");
        btn_test.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                 // Whatever the field holds is sent on each click, including an empty string.
                 progressDialog.setAdditionalInfo(tf_text.getText());
            }
        });
        contentPane.add(btn_test, "cell 1 0");
    }

}
