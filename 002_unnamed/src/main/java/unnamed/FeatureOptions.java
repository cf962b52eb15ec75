package unnamed;

public class FeatureOptions {
}
