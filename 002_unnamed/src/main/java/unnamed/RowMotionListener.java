package unnamed;

public class RowMotionListener {}
