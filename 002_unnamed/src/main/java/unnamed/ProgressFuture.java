package unnamed;

public class ProgressFuture {}
