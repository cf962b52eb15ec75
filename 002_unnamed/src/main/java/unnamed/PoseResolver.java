package unnamed;

public class PoseResolver {}
