package unnamed;

public class PlaybackControlFrame {}
