package unnamed;

public class AdjustmentPanel {}
