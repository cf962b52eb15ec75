/*
 * Shows an application-modal dialog with a date picker inside a JOptionPane offering Ok and
 * Annuler, and reports the outcome through statusIsOk and getDate. Pressing a button changes the
 * option pane's value, which propertyChange turns into the status and a hide; closing the window
 * feeds CLOSED_OPTION down the same path. While shown, the dialog is pushed as a keyboard consumer
 * on the current RvAppState and removed again when hidden or closed.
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
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jdatepicker.impl.JDatePanelImpl;
import org.jdatepicker.impl.JDatePickerImpl;
import org.jdatepicker.impl.UtilDateModel;

import view.gen.IEventConsumer;

public class RvDateFieldDialog extends JDialog implements ActionListener, PropertyChangeListener, IEventConsumer.KeyboardOnly
{
    private static final String btnOkStr = "Ok";
    private static final String btnCancelStr = "Annuler";
    
    private JOptionPane optionPane;
    /**
     * Set only when the Ok button is chosen; closing or Annuler leave it unchanged.
     */
    private boolean bStatusIsOk = false;
    private Object [] options = { btnOkStr, btnCancelStr };
    
    private JDatePickerImpl m_datePicker;
    
    public JOptionPane optionPane() { return optionPane; }
    
    public boolean statusIsOk() { return bStatusIsOk; }
    
    /**
     * Reads the picker model's value, which starts on today's date and selected.
     */
    public Date getDate()
    {
        Date selectedValue = (Date)m_datePicker.getModel().getValue(); 
        return selectedValue;
    }
    
    public RvDateFieldDialog(Window parent, Component parentComponent, String title, String label)
    {
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setResizable(false);
        setTitle(title);
        
        // With no parent component the bounds start at (0, 0); with one, the dialog starts at half
        // its width and height, e.g. (400, 300) under 800×600, with size 300×150. When parent is
        // non-null, the last call of the constructor places it relative to that window instead.
        Dimension parentSize = parentComponent != null ? parentComponent.getSize() : new Dimension(0, 0);
        if (parentSize != null)
        {
            setLocationRelativeTo(parentComponent);
        }
        setBounds(parentSize.width / 2, parentSize.height / 2, 300, 150);

        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "[398px]", "[][][30px:n:30px]"));
        
        UtilDateModel model = new UtilDateModel();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        // The model starts on today's year, month and day from the default Calendar, and
        // setSelected makes that date the picker's value.
        model.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        model.setSelected(true);
        Properties p = new Properties();
        p.put("text.today", "Today");
        p.put("text.month", "Month");
        p.put("text.year", "Year");
        JDatePanelImpl datePanel = new JDatePanelImpl(model, p);
        m_datePicker = new JDatePickerImpl(datePanel, null);
        m_datePicker.addActionListener(e -> System.out.println("TTTTTT"));
        panel.add(m_datePicker);

        // A transparent 1×1 image replaces the option pane's icon, so WARNING_MESSAGE shows no
        // visible warning glyph.
        Image image = new BufferedImage(1, 1,  BufferedImage.TYPE_INT_ARGB);
        // Create the JOptionPane.
        optionPane = new JOptionPane(panel,
                                    JOptionPane.WARNING_MESSAGE,
                                    JOptionPane.DEFAULT_OPTION,
                                    new ImageIcon(image),
                                    options, options[0]);
        
        // Make this dialog display it.
        setContentPane(optionPane);
        
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent we)
            {
                // The dialog is still visible here, so the CLOSED_OPTION value passes the
                // isVisible test in propertyChange; being an Integer, not the Ok string, it leaves
                // the status unchanged and hides the dialog.
                RvAppState.getCurrent().removeConsumer(RvDateFieldDialog.this);
                // Report the close through the JOptionPane's
                // value property.
                optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
            }
        });
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent ce)
            {
                RvAppState.getCurrent().pushConsumer(RvDateFieldDialog.this);
            }
        });
        optionPane.addPropertyChangeListener(this);
        if (parent != null)
        {
            setLocationRelativeTo(parent);
        }
    }
    @Override
    public void actionPerformed(ActionEvent e)
    {
    }

    /** This method reacts to state changes in the option pane. */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();

        // Only value changes of this option pane while the dialog is showing are handled, so
        // changes after it is hidden are ignored.
        if (isVisible() && (e.getSource() == optionPane)
        && (   JOptionPane.VALUE_PROPERTY.equals(prop)
            || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop)))
        {
            Object value = optionPane.getValue();

            // The options are strings, so a button press yields its label; only the "Ok" label
            // sets the status.
            if (value instanceof String && btnOkStr.equals((String)value))
                bStatusIsOk = true;
            RvAppState.getCurrent().removeConsumer(RvDateFieldDialog.this);
            setVisible(false);
        }
    }

    /**
     * The consumer is pushed before super.setVisible(true), since for this modal dialog that call
     * blocks until the dialog is hidden.
     */
    @Override
    public void setVisible(boolean value)
    {
        if (value)
            RvAppState.getCurrent().pushConsumer(this);
        else
            RvAppState.getCurrent().removeConsumer(this);

        super.setVisible(value);
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        // ne consomme aucun évènement
        return true;
    }
}
