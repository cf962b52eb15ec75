package planning;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

import algo.IRvState;
import algo.IRvUpdatable;

import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.scenario.My4DynScenario;

import util.RvTranslation;
import util.units.UnitOfTime;

/**
 * Plays the active 4D scenarios: a timer ticking every dt milliseconds moves the play date
 * (speed coefficient times the time unit for each real second, forward or backward) between the
 * bounds, and sends it to every registered IRvUpdatable. The media player window drives it.
 */
public class RvAnimationManager {

	private final List<IRvUpdatable> m_updatables = new ArrayList<>();
	/** the scenarios the player was opened for, told when it closes */
	private final List<IRvUpdatable> m_activated = new ArrayList<>();
	private final long m_dtMilliSec;
	private final Timer m_timer;
	private final RvMediaPlayer m_mediaPlayer;

	private IRvState m_state = IRvState.MediaPlayerAction.STOP;
	private int m_direction = 1;
	private int m_speedCoeff = 1;
	private UnitOfTime m_timeUnit = UnitOfTime.SECONDS;

	private long m_startMilliSec = System.currentTimeMillis();
	private long m_endMilliSec = m_startMilliSec;
	/** kept in double, since one tick may move less than a millisecond */
	private double m_currentMilliSec = m_startMilliSec;

	/**
	 * @param dtMilliSec   the timer period
	 * @param mapIconNames the player's button icons (keys ICON_PLAY, ICON_PAUSE, ...)
	 * @param mapIconPaths the folders of these icons, same keys
	 */
	public RvAnimationManager(long dtMilliSec, Map<String, String> mapIconNames, Map<String, String> mapIconPaths) {
		m_dtMilliSec = Math.max(1, dtMilliSec);
		m_timer = new Timer((int) m_dtMilliSec, e -> tick());
		m_mediaPlayer = new RvMediaPlayer(this, RvTranslation.getString("RvMy4DModule.toolbar.mediaPlayer"), mapIconNames, mapIconPaths);
	}

	public void register(IRvUpdatable updatable) {
		if (updatable != null && !m_updatables.contains(updatable))
			m_updatables.add(updatable);
	}

	/** Marks the scenario as one the player is opened for (null is ignored). */
	public void activate(IRvUpdatable scenario) {
		if (scenario != null && !m_activated.contains(scenario))
			m_activated.add(scenario);
	}

	/**
	 * Sets the scenario active or not, registers or unregisters it, and sets the bounds from the
	 * active scenarios.
	 *
	 * @return a message on the move conflicts between the scenario and the other active ones, null if none
	 */
	public String activateScenario(My4DynScenario scenario, boolean activationStatus, List<My4DynScenario> actifScenarios,
			Calendar firstStartDate, Calendar lastEndDate) {
		List<My4DynScenario> scenarios = new ArrayList<>(actifScenarios);
		scenarios.remove(scenario);
		String message = null;
		if (activationStatus) {
			List<RvMy4DMoveConflictElement> conflicts = scenario.detectMoveConflictForOneScenario(scenarios);
			if (conflicts != null && !conflicts.isEmpty())
				message = conflicts.size() + " conflit(s) de mouvement avec les scénarios actifs";
			scenarios.add(scenario);
			register(scenario);
		} else {
			m_updatables.remove(scenario);
		}
		scenario.setActifStatut(activationStatus);
		setAnimationManagerBounds(scenarios, firstStartDate, lastEndDate);
		return message;
	}

	/** Sets the scenario inactive and forgets it. */
	public void deactivateScenario(My4DynScenario scenario) {
		if (scenario == null)
			return;
		scenario.setActifStatut(false);
		m_updatables.remove(scenario);
		m_activated.remove(scenario);
	}

	/**
	 * The play runs from the earliest start to the latest end of the active scenarios, or on from
	 * the start date given when there is none (the planning gives now for both dates then, and the
	 * play has no end); a play date out of these bounds goes back to the start.
	 */
	public void setAnimationManagerBounds(List<My4DynScenario> actifScenarios, Calendar firstStartDate, Calendar lastEndDate) {
		long start = firstStartDate.getTimeInMillis();
		long end = Long.MAX_VALUE;
		if (actifScenarios != null && !actifScenarios.isEmpty()) {
			start = Long.MAX_VALUE;
			end = Long.MIN_VALUE;
			for (My4DynScenario scenario : actifScenarios) {
				start = Math.min(start, scenario.getStartDate().getTimeInMillis());
				end = Math.max(end, scenario.getEndDate().getTimeInMillis());
			}
		}
		m_startMilliSec = start;
		m_endMilliSec = Math.max(start, end);
		if (m_currentMilliSec < m_startMilliSec || m_currentMilliSec > m_endMilliSec)
			m_currentMilliSec = m_startMilliSec;
	}

	public Calendar getPreferredStartDate() {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(m_startMilliSec);
		return date;
	}

	/** Pauses the play and moves it to this date (kept within the bounds). */
	public void setPlayDate(Date date) {
		if (date == null)
			return;
		if (m_state == IRvState.MediaPlayerAction.PLAY)
			pause();
		m_currentMilliSec = Math.min(m_endMilliSec, Math.max(m_startMilliSec, date.getTime()));
		sendPlayDate();
	}

	public void setMediaPlayerSpeedCoeff(int speedCoeff) {
		m_speedCoeff = speedCoeff;
	}

	public void setMediaPlayerTimeUnit(UnitOfTime timeUnit) {
		m_timeUnit = timeUnit;
	}

	/** Starts or resumes the play; from a stop, every updatable is first set back to the start. */
	public void play() {
		if (m_state == IRvState.MediaPlayerAction.STOP) {
			m_currentMilliSec = m_startMilliSec;
			for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
				updatable.init();
		}
		changeState(IRvState.MediaPlayerAction.PLAY);
		m_timer.start();
	}

	public void pause() {
		m_timer.stop();
		changeState(IRvState.MediaPlayerAction.PAUSE);
	}

	public void stop() {
		m_timer.stop();
		m_currentMilliSec = m_startMilliSec;
		changeState(IRvState.MediaPlayerAction.STOP);
	}

	public void backward() {
		m_direction = -1;
		fireStateChanged(m_state, IRvState.MediaPlayerAction.BACKWARD);
	}

	public void forward() {
		m_direction = 1;
		fireStateChanged(m_state, IRvState.MediaPlayerAction.FORWARD);
	}

	public RvMediaPlayer getMediaPlayer() {
		return m_mediaPlayer;
	}

	public void showMediaPlayer() {
		m_mediaPlayer.setVisible(true);
	}

	public boolean isMediaPlayerVisible() {
		return m_mediaPlayer.isVisible();
	}

	/** Stops the play, hides the player and tells every updatable, once for each scenario it was opened for. */
	public void fireMediaPlayerClosed() {
		stop();
		m_mediaPlayer.setVisible(false);
		List<IRvUpdatable> scenarios = new ArrayList<>(m_activated);
		m_activated.clear();
		for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
			for (IRvUpdatable scenario : scenarios)
				updatable.onMediaPlayerClosed(scenario);
	}

	private void tick() {
		// simulated milliseconds for each real one: speed times the unit, per second
		double rate = m_speedCoeff * m_timeUnit.relativeToDefault() / 1000.0;
		m_currentMilliSec += m_direction * m_dtMilliSec * rate;
		if (m_direction > 0 ? m_currentMilliSec >= m_endMilliSec : m_currentMilliSec <= m_startMilliSec) {
			m_currentMilliSec = Math.min(m_endMilliSec, Math.max(m_startMilliSec, m_currentMilliSec));
			sendPlayDate();
			pause();
			return;
		}
		sendPlayDate();
	}

	private void sendPlayDate() {
		for (IRvUpdatable updatable : new ArrayList<>(m_updatables)) {
			// an inactive scenario stays where it is
			if (updatable instanceof My4DynScenario && !((My4DynScenario) updatable).getActifStatut())
				continue;
			updatable.update(m_startMilliSec, (long) m_currentMilliSec);
		}
	}

	private void changeState(IRvState newState) {
		IRvState oldState = m_state;
		m_state = newState;
		fireStateChanged(oldState, newState);
	}

	private void fireStateChanged(IRvState oldState, IRvState newState) {
		for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
			updatable.stateChanged(oldState, newState);
	}
}
