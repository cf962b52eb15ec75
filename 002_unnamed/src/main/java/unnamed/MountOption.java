package unnamed;

/** How an archive is opened as a file system: mounted on its own when reached by a path, created when missing. */
public enum MountOption {
	AUTO_MOUNT, CREATE;
}
