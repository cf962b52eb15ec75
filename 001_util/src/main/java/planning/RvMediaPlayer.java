package planning;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import planning.IHM.RvDateTimePicker;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.dialogs.RvSingleSliderPanel;
import util.logging.Rvlog;
import util.units.UnitOfTime;

/**
 * Swing window that drives an RvAnimationManager: toolbar buttons call its play, pause, stop,
 * backward, forward and setPlayDate methods, and two sliders set its speed coefficient and time
 * unit while a label shows how one real second maps to simulated time.
 */
public class RvMediaPlayer extends JFrame {

	private final RvAnimationManager m_animationManager;
	/**
	 * Icon names and icon paths are both looked up with the same keys ("ICON_PLAY", "ICON_PAUSE",
	 * "ICON_STOP", "ICON_BACKWARD", "ICON_FORWARD", "ICON_CLOCK"); a missing key yields null for
	 * that button's icon.
	 */
	private final Map<String, String> m_mapIconNames;
	private final Map<String, String> m_mapIconPaths;

	private final JPanel m_contentPanel = new JPanel();
	private final JPanel m_mediaPlayerPanel = new JPanel();

	private JButton m_playButton = null;
	private JButton m_pauseButton = null;
	private JButton m_stopButton = null;
	private JButton m_backwardButton = null;
	private JButton m_forwardButton = null;
	private JButton m_clockButton = null;

	/**
	 * Prefix and suffix of the conversion label text, for example "1 seconde (réalité) => 5
	 * minutes (simulation)".
	 */
	final String timeConversionBeginString = "1 seconde (réalité) => ";
	final String timeConversionEndString = "(simulation)";
	private JLabel m_timeConversionLabel;
	private RvSingleSliderPanel m_timeUnitSlider;
	private RvSingleSliderPanel m_speedPlaySlider;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds the frame on the Swing event thread; any exception during construction is only
		// logged at debug level.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					RvMediaPlayer frame = new RvMediaPlayer(null, "", new HashMap<String, String>(),
							new HashMap<String, String>());
					frame.setVisible(true);
				} catch (Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
		});
	}


	/**
	 * Create the frame.
	 */
	public RvMediaPlayer(@NotNull RvAnimationManager animationManager, String title,
			Map<String, String> mapIconNames, Map<String, String> mapIconPaths)
	{
		// The manager is kept and called directly by every slider and button listener, as well as
		// during construction.
		this.m_animationManager = animationManager;
		this.m_mapIconNames = mapIconNames;
		this.m_mapIconPaths = mapIconPaths;

		// Keeps the player above the frames it controls.
		setAlwaysOnTop(true);
		setTitle(title);

		// Notify the animation manager when the window is closed
		this.handleWindowListener();

		// Closing from the title bar disposes the frame after the window listener has notified the
		// manager.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 450, 300);
		m_contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(m_contentPanel);
		m_contentPanel.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		{
			JPanel headerPanel = new JPanel();
			m_contentPanel.add(headerPanel, "cell 0 0,grow");
			// This header panel gets a layout but no child components.
			headerPanel.setLayout(new MigLayout("", "[fill][][][][][grow]", "[bottom][][][][][][grow]"));
			{
				// add tool bar with the player buttons
				JToolBar toolbar = createToolBar();
				// The toolbar goes into its own panel so the player buttons stay together in row 1
				// of the content layout.
				m_mediaPlayerPanel.add(toolbar);
				m_contentPanel.add(m_mediaPlayerPanel, "cell 0 1,grow");
			}
		}

		// Adding slider to change display speed
		UnitOfTime[] times = UnitOfTime.values();
		// Slider labels are the enum constant names in ordinal order, so a slider index maps
		// straight back to times[index].
		String[] names = new String[times.length];
		for (int i = 0; i < times.length; i++) {
			names[i] = times[i].name();
		}
		// Speed coefficient runs from 1 to 60 at first; the time unit listener swaps this maximum
		// when the unit changes.
		m_speedPlaySlider = new RvSingleSliderPanel("Vitesse de lecture", 1, 60, 1);
		m_speedPlaySlider.addActionListener(e -> {
			int speedCoeff = m_speedPlaySlider.getValue();
			m_animationManager.setMediaPlayerSpeedCoeff(speedCoeff);

			// At time unit index 0 the coefficient is divided by 1000, so a speed of 500 reads
			// "0.5 secondes"; other indexes show the coefficient as is, e.g. 5 at index 2 gives "5
			// minutes".
			String timeConversion = timeConversionBeginString +
					(m_timeUnitSlider.getValue() != 0 ? speedCoeff : speedCoeff / 1000.0) + " " +
					timeUnitString() + " " + timeConversionEndString;
			m_timeConversionLabel.setText(timeConversion);
		});

		m_contentPanel.add(m_speedPlaySlider, "cell 0 2,grow");

		// Slider starts on the SECONDS position, and the next line tells the manager the same unit
		// so both agree before any user change.
		m_timeUnitSlider = new RvSingleSliderPanel("Unité de temps", names, UnitOfTime.SECONDS.ordinal());
		m_animationManager.setMediaPlayerTimeUnit(UnitOfTime.SECONDS);
		m_timeUnitSlider.addActionListener(e -> {
			int value = m_timeUnitSlider.getValue();
			UnitOfTime timeUnit = times[value];
			// Speed is reset to 1 before the maximum changes, so the current value always fits the
			// new range.
			m_speedPlaySlider.setValue(1);
			if(timeUnit == UnitOfTime.MILLISECONDS)
			{
				// Ranges are 1-1000 for milliseconds, 1-60 for seconds and minutes, 1-24 for hours
				// and 1-31 for days; any other unit keeps the previous maximum.
				m_speedPlaySlider.setMaxValue(1000);
			}
			else if(timeUnit == UnitOfTime.SECONDS || timeUnit == UnitOfTime.MINUTES)
			{
				m_speedPlaySlider.setMaxValue(60);
			}
			else if(timeUnit == UnitOfTime.HOURS)
			{
				m_speedPlaySlider.setMaxValue(24);
			}
			else if(timeUnit == UnitOfTime.DAY)
			{
				m_speedPlaySlider.setMaxValue(31);
			}
			m_animationManager.setMediaPlayerTimeUnit(timeUnit);

			// Rebuilds the label with the reset speed of 1, so the unit word is always singular
			// here, e.g. "1 heure".
			String timeConversion = timeConversionBeginString +
					(m_timeUnitSlider.getValue() != 0 ? m_speedPlaySlider.getValue() : m_speedPlaySlider.getValue() / 1000.0) + " " +
					timeUnitString() + " " + timeConversionEndString;
			m_timeConversionLabel.setText(timeConversion);
		});

		m_contentPanel.add(m_timeUnitSlider, "cell 0 3,grow");

		String timeConversion = timeConversionBeginString + "1 seconde simulée";
		// Created after both listeners are registered; the lambdas only read this field when a
		// slider fires, by which time it is set.
		m_timeConversionLabel = new JLabel(timeConversion);
		m_contentPanel.add(m_timeConversionLabel, "cell 0 4,grow");
		{
			JPanel footerPane = new JPanel();
			footerPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(footerPane, BorderLayout.SOUTH);
			// OK and Cancel both only hide the frame; they do not dispose it and do not trigger
			// windowClosing, so the manager is not notified.
			JButton okButton = new JButton("OK");
			okButton.setActionCommand("OK");
			okButton.addActionListener(e -> {
				setVisible(false);
			});
			footerPane.add(okButton);
			getRootPane().setDefaultButton(okButton);

			JButton cancelButton = new JButton("Cancel");
			cancelButton.setActionCommand("Cancel");
			cancelButton.addActionListener(e -> {
				setVisible(false);
			});
			footerPane.add(cancelButton);
		}
	}

	/**
	 * Add a listener notifying the animation manager when the window is closed
	 */
	protected void handleWindowListener() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {

				m_animationManager.fireMediaPlayerClosed();
			}
		});
	}

	/**
	 * Builds six buttons in a fixed order with the same recipe: one icon name serves as the
	 * standard, selected, hovered and selected-hovered image, no action command, a translated
	 * tooltip and 32-pixel icons.
	 */
	private JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
		toolbar.setFloatable(false);

		String iconName = "";
		String iconPath = "";
		int iconSize = 32;

		// Play
		iconName = m_mapIconNames.get("ICON_PLAY");
		iconPath = m_mapIconPaths.get("ICON_PLAY");
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		RvTranslation tooltip = new RvTranslation("Player.Play");
		// The action reads m_playButton and m_pauseButton only when clicked, after both fields
		// have been assigned below.
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_animationManager.play();
				// Play and pause act as a pair: selecting one clears the other.
				m_playButton.setSelected(true);
				m_pauseButton.setSelected(false);
			}
		};
		m_playButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_playButton.setSelected(false);
		toolbar.add(m_playButton);

		// Pause
		iconName = m_mapIconNames.get("ICON_PAUSE");
		iconPath = m_mapIconPaths.get("ICON_PAUSE");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("Player.Pause");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_animationManager.pause();
				m_pauseButton.setSelected(true);
				m_playButton.setSelected(false);
			}
		};
		m_pauseButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_pauseButton.setSelected(false);
		toolbar.add(m_pauseButton);

		// Stop
		iconName = m_mapIconNames.get("ICON_STOP");
		iconPath = m_mapIconPaths.get("ICON_STOP");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("Player.Stop");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stop clears both play and pause selection but leaves the backward/forward
				// selection untouched.
				m_animationManager.stop();
				m_pauseButton.setSelected(false);
				m_playButton.setSelected(false);
			}
		};
		m_stopButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_stopButton.setSelected(false);
		toolbar.add(m_stopButton);

		// Backward
		iconName = m_mapIconNames.get("ICON_BACKWARD");
		iconPath = m_mapIconPaths.get("ICON_BACKWARD");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("Player.Backward");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_animationManager.backward();
				// Backward and forward form a second exclusive pair, independent of play and
				// pause.
				m_backwardButton.setSelected(true);
				m_forwardButton.setSelected(false);
			}
		};
		m_backwardButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_backwardButton.setSelected(false);
		toolbar.add(m_backwardButton);

		// Forward
		iconName = m_mapIconNames.get("ICON_FORWARD");
		iconPath = m_mapIconPaths.get("ICON_FORWARD");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("Player.Forward");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_animationManager.forward();
				m_forwardButton.setSelected(true);
				m_backwardButton.setSelected(false);
			}
		};
		m_forwardButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		// Forward is the only button that starts selected, so the direction pair shows forward
		// before any click.
		m_forwardButton.setSelected(true);
		toolbar.add(m_forwardButton);

		// Clock
		iconName = m_mapIconNames.get("ICON_CLOCK");
		iconPath = m_mapIconPaths.get("ICON_CLOCK");
		iconStd = iconName;
		iconSelected = iconName;
		iconHovered = iconName;
		iconSelectedHovered = iconName;
		actionCmd = null;
		tooltip = new RvTranslation("RvMediaPlayer.date");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The picker is seeded with the manager's preferred start date, and whatever date
				// it returns becomes the play date.
				RvDateTimePicker dateTimePicker =
						new RvDateTimePicker(RvDateTimePicker.DATETIME,
								m_animationManager.getPreferredStartDate().getTime());
				m_animationManager.setPlayDate(dateTimePicker.getDate());
				// After the play date changes, neither play nor pause is shown as selected.
				m_pauseButton.setSelected(false);
				m_playButton.setSelected(false);
			}
		};
		m_clockButton = ButtonFeatures.createButton(null, iconStd, iconSelected,
				iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_clockButton.setSelected(false);
		toolbar.add(m_clockButton);

		return toolbar;
	}

	/**
	 * Returns the French unit word for the label from the time unit slider index, singular when
	 * speed is 1 and plural otherwise; indexes 0 and 1 both give seconds because index 0 values
	 * are already converted to seconds by the callers.
	 */
	public String timeUnitString() {
		String timeUnit ="";
		if (m_timeUnitSlider.getValue() == 0)
		{
			timeUnit = m_speedPlaySlider.getValue() == 1 ? "seconde" : "secondes";
		}
		else if (m_timeUnitSlider.getValue() == 1)
		{
			timeUnit = m_speedPlaySlider.getValue() == 1 ? "seconde" : "secondes";
		}
		else if (m_timeUnitSlider.getValue() == 2)
		{
			timeUnit = m_speedPlaySlider.getValue() == 1 ? "minute" : "minutes";
		}
		else if (m_timeUnitSlider.getValue() == 3)
		{
			timeUnit = m_speedPlaySlider.getValue() == 1 ? "heure" : "heures";
		}
		else if (m_timeUnitSlider.getValue() == 4)
		{
			timeUnit = m_speedPlaySlider.getValue() == 1 ? "jour" : "jours";
		}

		// Any index above 4 falls through and yields an empty unit word.
		return timeUnit;
	}
}
