package unnamed;

/**
 * Options of a feature look-up in a licence.
 */
public class FeatureOptions {
}
