package unnamed;

/**
 * Where a licence is activated: by the hosted service or on the premises.
 */
public enum ActivationMode {
	HOSTED, ON_PREMISE;
}
