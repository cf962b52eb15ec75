package unnamed;

public class ResetOptionsListener {}
