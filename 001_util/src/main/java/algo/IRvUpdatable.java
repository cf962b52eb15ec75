package algo;

/**
 * Something the media player updates while a scenario plays.
 */
public interface IRvUpdatable
{
	/**
	 * Called for each played time (milliseconds), with the start time of the play.
	 */
	boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec);

	/**
	 * Called when the play starts again from the start time.
	 */
	boolean init();

	void onMediaPlayerClosed(IRvUpdatable scenario);

	void stateChanged(IRvState oldState, IRvState newState);
}
