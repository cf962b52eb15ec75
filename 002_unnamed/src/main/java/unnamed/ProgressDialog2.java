package unnamed;

public class ProgressDialog2 {}
