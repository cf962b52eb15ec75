package util.components;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import util.orga.RvMethodHandler;

/**
 * Pops up a small frame with a text zone
 * to edit a value of an object.
 */
public class RvComponentTextField extends javax.swing.JFrame implements ActionListener {

    /** the related object */
    private Object relatedObject;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField textField;

    /** names of the methods to get and set the value */
    private String getCurrentValueMethodName, setCurrentValueMethodName;

    /** the # columns and the size of the zone */
    private int columns, rows, width, height;

    /** whether we want ok/cancel or not */
    private boolean withOkCancel;

    public Object relatedObject() {
        return relatedObject;
    }

    /**
     * Builds the frame and fills it with the current value.
     *
     * @param relatedObject   Object to use for reflection operations --- may be <code>null</code>
     * @param methodToGetText method to use to know the displayed value (when opening)
     * @param methodToSetText method to use to know to change the displayed value
     * @param columns         number of columns
     * @param width           width of the frame
     * @param withOkCancel    whether one shall have Ok/Cancel instead of Updates
     */
    public RvComponentTextField(/* @Nullable */ Object relatedObject,
                                String methodToGetText,
                                String methodToSetText,
                                int posX,
                                int posY,
                                String title,
                                int columns,
                                int width,
                                int height,
                                boolean withOkCancel) {

        // +++ go
        super(title);
        // Bounds are set before initComponents, but the pack at the end of it recomputes the size
        // from the layout.
        super.setBounds(posX, posY, width, height);

        setAlwaysOnTop(true); // this window must be on top.

        this.relatedObject = relatedObject;
        this.getCurrentValueMethodName = methodToGetText;
        this.setCurrentValueMethodName = methodToSetText;

        this.columns = columns;
        this.width = width;
        this.height = height;
        this.withOkCancel = withOkCancel;
        // +++ init construction
        initComponents();
        // +++ setup value
        if ((this.getCurrentValueMethodName != null) && !this.getCurrentValueMethodName.equals("")) {
            // The getter is invoked even when relatedObject is null, which the constructor allows.
            RvMethodHandler mh = new RvMethodHandler(this.getCurrentValueMethodName, this.relatedObject);
            String text = (String) mh.invokeMethod(this.relatedObject);
            if (text != null) {
                textField.setText(text);
            }
        }
    }

    /**
     * @return current value of text
     */
    public String getText() {
        return textField.getText();
    }


    /**
     * This method is called from within the constructor to
     * initialize the form.
     */

    @SuppressWarnings("unchecked")
    private void initComponents() {
        JPanel commandPanel = null;
        // +++ Create panel
        commandPanel = new JPanel(new FlowLayout());
        JButton okButton = new JButton("Ok");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        commandPanel.add(okButton);
        JButton cancelButton = new JButton("Annuler");
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);
        commandPanel.add(cancelButton);
        // +++ settings
        jLabel1 = new javax.swing.JLabel(" ");// workaround to set the layout
        textField = new javax.swing.JTextField();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(
                new WindowAdapter() {
                    public void windowClosing(WindowEvent we) {
                        // +++ auto update in this case
                        if (!withOkCancel) {
                            // Setting is skipped when there is no related object, so the text is
                            // then only read through getText.
                            if (relatedObject != null) {
                                RvMethodHandler mh = new RvMethodHandler(setCurrentValueMethodName, relatedObject);
                                // simply invoke it
                                mh.invokeMethod(relatedObject, getText());
                            }
                        }
                        // +++
                        dispose();
                    }
                }
        );
        // +++ which map size
        textField.setColumns(columns);

        // +++  arrangement
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);

        //  +++ horizontal arrangement
        GroupLayout.ParallelGroup hGroup =
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);

        GroupLayout.SequentialGroup h1 = layout.createSequentialGroup();
        GroupLayout.ParallelGroup h2 =
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING);

        if (withOkCancel) {
            // Only one of the button panel and the label is laid out, and the other is never
            // added.
            h2.addComponent(commandPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE);
        } else {
            h2.addComponent(jLabel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE);
        }

        h2.addComponent(textField, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 212, Short.MAX_VALUE);

        h1.addContainerGap();
        h1.addGroup(h2);
        h1.addContainerGap();

        hGroup.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, h1);
        layout.setHorizontalGroup(hGroup);

        // +++ vertical arrangement
        GroupLayout.ParallelGroup vGroup =
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING);

        GroupLayout.SequentialGroup v1 = layout.createSequentialGroup();
        v1.addContainerGap();
        // The text field's preferred height is the height passed to the constructor, with a
        // minimum of -1 meaning its default size.
        v1.addComponent(textField, GroupLayout.DEFAULT_SIZE, height, Short.MAX_VALUE);
        if (withOkCancel) {
            v1.addComponent(commandPanel);
        } else {
            v1.addComponent(jLabel1);
        }
        v1.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED);
        v1.addContainerGap();

        vGroup.addGroup(v1);
        layout.setVerticalGroup(vGroup);
        // +++ say it
        pack();
    }


    /**
     * What to do when the user presses the Ok or Cancel button
     *
     * @param e the event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only "OK" writes back, and only when there is a related object. Both buttons close the
        // frame.
        switch (e.getActionCommand()) {
            case "OK":
                // do the work
                if (relatedObject != null) {
                    RvMethodHandler mh = new RvMethodHandler(setCurrentValueMethodName, relatedObject);
                    mh.invokeMethod(relatedObject, getText());
                }
                dispose();
                break;
            case "CANCEL":
                // do nothing..
                dispose();
                break;
        }
    }
}
