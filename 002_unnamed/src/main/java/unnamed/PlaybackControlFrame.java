package unnamed;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * The playback control of a clip version, a toggle named by its label: playing sets the controller's range
 * to the version's time span and starts it; pausing stops it. Closing the frame stops the playback.
 */
public class PlaybackControlFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final Controller controller;
	private final ClipVersion version;

	public PlaybackControlFrame(MainFrame2 owner, ClipVersion version) {
		super(version.getName());
		this.controller = owner.getController();
		this.version = version;
		JToggleButton play = new JToggleButton(version.getLabel(), this.controller.isPlaying());
		play.addActionListener(e -> setPlaying(play.isSelected()));
		getContentPane().add(play, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(owner);
	}

	private void setPlaying(boolean playing) {
		if (playing) {
			this.controller.setRange(this.version.getStart(), this.version.getEnd());
		}
		this.controller.setPlaying(playing);
	}

	@Override
	public void dispose() {
		this.controller.setPlaying(false);
		super.dispose();
	}
}
