/*
 * Offers a modal dialog for picking a date, a time of day, or both, and returning the result as a
 * Date. The constructor seeds a Calendar from the given date, then builds a JXDatePicker and hour,
 * minute and second spinners from it, adding only the panels the type calls for. OK merges the
 * picker's day with the spinner values into that Calendar and sets the accepted flag; Cancel only
 * closes, so the starting date is kept. Because the dialog is modal, making it visible blocks
 * until it is disposed, after which callers read wasAccepted and getDate.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

public class RvDateTimePicker extends JDialog {

    /**
     * Any type other than DATE or TIME is treated as DATETIME: the date panel is shown unless the
     * type is TIME, and the time panel unless it is DATE.
     */
    public static final int DATE = 0;
    public static final int TIME = 1;
    public static final int DATETIME = 2;
    private boolean accepted = false;
    /**
     * Holds the starting date and, after OK, the combined result; getDate reads it either way.
     */
    private Calendar m_date;
    private JSpinner m_hour;
    private JSpinner m_minute;
    private JSpinner m_second;

    /**
     *
     * @param type
     */
    public RvDateTimePicker(int type) {
        this(type, new Date());
    }

    /**
     *
     * @param type
     * @param bVisible
     */
    public RvDateTimePicker(int type,  boolean bVisible) {
        this(type, new Date(), bVisible);
    }

    /**
     *
     * @param type
     * @param cur
     */
    public RvDateTimePicker(int type, Date cur) {
        // Showing by default means this constructor blocks until the user closes the dialog.
        this(type, cur, true);
    }

    /**
     *
     * @param type
     * @param cur
     * @param bVisible
     */
    public RvDateTimePicker(int type, Date cur, boolean bVisible) {
        if (type == DATE)
            this.setTitle("Choose Date");
        else if (type == TIME)
            this.setTitle("Choose Time");
        else
            this.setTitle("Définir la date et l'heure");
        this.setModal(true);

        JPanel mainPanel;
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
        this.setContentPane(panel);

        mainPanel = new JPanel();
        panel.add(mainPanel, "cell 0 0,growx");
        JButton okButton = new JButton("Ok");

        mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
        mainPanel.setBorder(
                new TitledBorder(
                        new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Date et Heure",
                        TitledBorder.CENTER, TitledBorder.TOP, null, null));


        m_date = Calendar.getInstance();
        m_date.setTime(cur);
        JPanel datePanel = new JPanel();
        JXDatePicker picker = new JXDatePicker();
        picker.setDate(m_date.getTime());
        picker.setFormats(new SimpleDateFormat("dd.MM.yyyy"));
        datePanel.add(picker);
        if (type != TIME)
            mainPanel.add(datePanel, "cell 0 0,growx");

        JPanel timePanel = new JPanel();
        timePanel.setLayout(new FlowLayout(FlowLayout.CENTER));

        timePanel.add(new JLabel("Hour:"));
        // HOUR_OF_DAY runs 0 to 23, matching the hour model, so a start of 14:05:30 seeds the
        // spinners with 14, 5 and 30.
        SpinnerModel hourModel = new HourModel(m_date.get(Calendar.HOUR_OF_DAY));
        m_hour = new JSpinner(hourModel);
        timePanel.add(m_hour);

        timePanel.add(new JLabel("Minute:"));
        SpinnerModel minuteModel = new MinuteModel(m_date.get(Calendar.MINUTE));
        m_minute = new JSpinner(minuteModel);
        timePanel.add(m_minute);

        timePanel.add(new JLabel("Second:"));
        SpinnerModel secondModel = new SecondModel(m_date.get(Calendar.SECOND));
        m_second = new JSpinner(secondModel);
        timePanel.add(m_second);
        // The spinners exist and are read on OK even when hidden, so a DATE dialog opened at
        // 14:05:30 returns the picked day at 14:05:30.
        if (type != DATE) {

            mainPanel.add(timePanel, "cell 0 1,growx");
        }

        JPanel footerPanel = new JPanel();
        panel.add(footerPanel, "cell 0 1,alignx right,growy");


        JButton okButton2 = new JButton("Ok");
        okButton2.addActionListener((l) ->
        {
            accepted = true;
            Calendar date = Calendar.getInstance();
            date.setTime(picker.getDate());
            // set replaces year through second but leaves the milliseconds of the starting date;
            // picking 03.07.2020 with spinners 9, 0, 0 gives that day at 09:00:00.
            m_date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                    ((Number) m_hour.getValue()).intValue(), ((Number) m_minute.getValue()).
                            intValue(), ((Number) m_second.getValue()).intValue());
            dispose();
        }
        );

        footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
        footerPanel.add(okButton2, "cell 0 0,growx,aligny top");

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener((l) ->
        {
            // m_date is not touched here, so getDate still returns the date passed in.
            accepted = false;
            dispose();
        }
        );
        footerPanel.add(cancelButton, "cell 1 0,growx,aligny top");

        this.pack();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the packed dialog on the screen: on 1920x1080 a 400x200 dialog is placed at
        // (760, 440).
        this.setLocation((screen.width - this.getWidth() ) / 2, (screen.height - this.getHeight() ) / 2);
        this.setAlwaysOnTop( true );

        // With bVisible false the dialog is built but not shown, and the caller must make it
        // visible to block and collect input.
        this.setVisible( bVisible );
    }

    /**
     *
     * @return
     */
    public boolean wasAccepted()
    {
        return accepted;
    }

    /**
     *
     * @return
     */
    public Date  getDate()
    {
        return m_date.getTime();
    }

    /**
     * Heures de 0 à 23, avec retour au début en fin de plage
     */
    class HourModel extends SpinnerNumberModel
    {
        /**
         * A plain SpinnerNumberModel returns null past its bounds; the overrides below turn that
         * into a wrap, so the next value after 23 is 0 and the previous value before 0 is 23.
         */
        public HourModel(int value)
        {
            super(value, 0, 23, 1);
        }

        public Object getNextValue()
        {
            Object value = super.getNextValue();
            if (value == null) value = super.getMinimum();
            return value;
        }

        public Object getPreviousValue()
        {
            Object value = super.getPreviousValue();
            if (value == null) value = super.getMaximum();
            return value;
        }
    }

    /**
     * Minutes de 0 à 59, avec retour au début en fin de plage
     */
    class MinuteModel extends SpinnerNumberModel
    {
        public MinuteModel(int value)
        {
            // Same wrapping as the hour model over 0 to 59: 59 steps forward to 0, and 0 steps
            // back to 59.
            super(value, 0, 59, 1);
        }

        public Object getNextValue()
        {
            Object value = super.getNextValue();
            if (value == null) value = super.getMinimum();
            return value;
        }

        public Object getPreviousValue()
        {
            Object value = super.getPreviousValue();
            if (value == null) value = super.getMaximum();
            return value;
        }
    }

    /**
     * Secondes de 0 à 59, avec retour au début en fin de plage
     */
    class SecondModel extends SpinnerNumberModel
    {
        public SecondModel(int value)
        {
            // Seconds wrap like minutes, between 59 and 0.
            super(value, 0, 59, 1);
        }

        public Object getNextValue()
        {
            Object value = super.getNextValue();
            if (value == null) value = super.getMinimum();
            return value;
        }

        public Object getPreviousValue()
        {
            Object value = super.getPreviousValue();
            if (value == null) value = super.getMaximum();
            return value;
        }
    }
}
