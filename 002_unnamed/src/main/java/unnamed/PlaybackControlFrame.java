package unnamed;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * The playback control of a clip version, a toggle named by its label: playing starts the controller;
 * pausing stops it. Closing the frame stops the playback.
 */
public class PlaybackControlFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final Controller controller;

	public PlaybackControlFrame(MainFrame2 owner, ClipVersion version) {
		super(version.getName());
		this.controller = owner.getController();
		JToggleButton play = new JToggleButton(version.getLabel(), this.controller.isPlaying());
		play.addActionListener(e -> setPlaying(play.isSelected()));
		getContentPane().add(play, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLocationRelativeTo(owner);
	}

	private void setPlaying(boolean playing) {
		this.controller.setPlaying(playing);
	}

	@Override
	public void dispose() {
		this.controller.setPlaying(false);
		super.dispose();
	}
}
