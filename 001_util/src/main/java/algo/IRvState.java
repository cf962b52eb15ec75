/*
 * Marker type whose nested enum lists media player control actions.
 */
package algo;

public interface IRvState
{

	public enum MediaPlayerAction implements IRvState
	{
		FORWARD, BACKWARD, PLAY, PAUSE, STOP
	}

}
