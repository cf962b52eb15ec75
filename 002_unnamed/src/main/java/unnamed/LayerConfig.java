package unnamed;

public class LayerConfig {}
