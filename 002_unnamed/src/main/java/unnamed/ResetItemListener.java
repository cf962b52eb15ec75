package unnamed;

public class ResetItemListener {}
