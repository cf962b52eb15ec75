package unnamed;

public class CornerSet {}
