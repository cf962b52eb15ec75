package unnamed;

/** How an archive is opened; the options of {@link io.MountableZip.MountOptions}. */
public enum MountOption {
	/** The archive is mounted when opened, if not mounted already. */
	AUTO_MOUNT,
	/** A missing archive is created empty. */
	CREATE,
	/** Only reading is permitted. */
	READONLY,
	NONE;
}
