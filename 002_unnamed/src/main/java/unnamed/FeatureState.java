package unnamed;

public class FeatureState {
}
