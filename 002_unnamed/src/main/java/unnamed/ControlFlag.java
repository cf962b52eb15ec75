package unnamed;

/** A loop switch of the callers (see {@link ControlFlags}); none is defined. */
public enum ControlFlag {
}
