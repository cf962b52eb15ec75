package unnamed;

public class PickContext {}
