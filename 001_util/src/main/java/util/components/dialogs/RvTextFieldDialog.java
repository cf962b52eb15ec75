/*
 * A modal dialog for editing one text value, placed inside a JOptionPane whose two buttons carry
 * the translated OK and Cancel labels. The caller builds it and shows it with setVisible(true),
 * which blocks because the dialog is application-modal, and then reads statusIsOk and getValue. A
 * button press sets the pane's value property, and propertyChange records whether OK was chosen
 * and hides the dialog. Closing the window instead sets CLOSED_OPTION. While shown, the dialog is
 * passed to the current application state with pushConsumer, and it is passed to removeConsumer
 * when hidden or closed.
 */
package util.components.dialogs;

import app.appstate.RvAppState;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

import view.gen.IEventConsumer;

/** This class implements a modal text field dialog. */
public class RvTextFieldDialog extends JDialog
  implements ActionListener, PropertyChangeListener, IEventConsumer.KeyboardOnly
{

private String                 btnOkStr = null;
private JOptionPane            optionPane;
/**
 * Starts false and is set true only in propertyChange, when the chosen value equals the OK label;
 * Cancel and closing the window leave it false.
 */
private boolean                bStatusIsOk = false;
private JTextField textField; 
private JLabel lblNewLabel;

public JOptionPane      optionPane()                    { return optionPane; }
public boolean          statusIsOk()                    { return bStatusIsOk; }
/**
 * Returns the field text whether or not OK was pressed, so callers check statusIsOk before using
 * it.
 */
public String           getValue()                      { return textField.getText(); }

/** Creates a new text field dialog
 * @param parent associated windows
 * @param parentComponent component that must be at the center of that dialog
 * @param initialValue value to be edited
 * @param title of the dialog
 * @param label of that field
 */
public RvTextFieldDialog(Window parent, Component parentComponent, String initialValue, String title, String label)
{
    // APPLICATION_MODAL blocks input to the application's other windows, and setVisible(true) does
    // not return until the dialog is hidden.
    super(parent,Dialog.ModalityType.APPLICATION_MODAL);
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    setResizable(false);
    setTitle(title);

    // Get default frame dimensions
    Dimension parentSize = (parentComponent!=null) ? parentComponent.getSize() : new Dimension(0,0);
    if(parentSize!=null)
      setLocationRelativeTo(parentComponent);
    // With a null parentComponent the size is 0x0, so the dialog goes to (0,0); an 800x600
    // component gives a top-left corner at (400,300). The size is always a fixed 300x170.
    setBounds(parentSize.width/2, parentSize.height/2, 300, 170);
    
    // add some specific components
    JPanel panel = new JPanel();
    panel.setLayout(new MigLayout("", "[398px]", "[][][30px:n:30px]"));
    
    lblNewLabel = new JLabel(label);
    panel.add(lblNewLabel, "cell 0 1");
  
    
    textField = new JTextField(15);
    // String.valueOf turns a null initialValue into the text "null".
    textField.setText( String.valueOf(initialValue) );
    textField.selectAll();
    panel.add(textField, "cell 0 2,grow");
    
    // Create an array of the text and components to be displayed.
    btnOkStr    = RvTranslation.getString("DialogOptions.ok");
    String btnCancelStr = RvTranslation.getString("DialogOptions.cancel");
    Object[] options = {btnOkStr, btnCancelStr};
    // create image icon of default size
    Image image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    // create the JOptionPane.
    optionPane = new JOptionPane(panel, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, new ImageIcon(image), options, options[0]);
    setContentPane(optionPane);

    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      @Override public void windowClosing(WindowEvent we)
      {
        RvAppState.getCurrent().removeConsumer(RvTextFieldDialog.this);
        // Setting an Integer fires VALUE_PROPERTY, but propertyChange only sets the status for a
        // String equal to the OK label, so a closed dialog reports not OK.
        optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
      }
    });

    addComponentListener(new ComponentAdapter()
    {
      @Override public void componentShown(ComponentEvent ce)
      {
        RvAppState.getCurrent().pushConsumer(RvTextFieldDialog.this);
        // The text is reselected on each show, so typing replaces the whole value.
        textField.selectAll();
      }
    });

    // Handle setting this value programmatically.
    optionPane.addPropertyChangeListener(this);

    // Display 
    if(parent!=null)
      setLocationRelativeTo(parent);
}

@Override public void actionPerformed(ActionEvent e) {}

@Override public void propertyChange(PropertyChangeEvent e)
{
  String prop = e.getPropertyName();

  // The isVisible check ignores value changes fired while the dialog is hidden.
  if (isVisible() && ( e.getSource() == optionPane ) && (JOptionPane.VALUE_PROPERTY.equals(prop) || (JOptionPane.INPUT_VALUE_PROPERTY.equals(prop) )))
  {
    Object value = optionPane.getValue();

    if (value instanceof String && btnOkStr.equals((String)value))
        bStatusIsOk = true;

    RvAppState.getCurrent().removeConsumer(this);
    setVisible(false);
  }
}

@Override public void setVisible(boolean value)
{
  // Overriding setVisible keeps the consumer registration matched to visibility for every caller,
  // not only for button presses.
  if(value)
    RvAppState.getCurrent().pushConsumer(this);
  else
    RvAppState.getCurrent().removeConsumer(this);
  super.setVisible(value);  
}

//-------------------------------------------------------------------
// INTERFACE  IEventConsumer.KeyboardOnly
//-------------------------------------------------------------------
@Override public boolean consumeKeyEvent(KeyEvent e)
{return true;}

} // end of class
