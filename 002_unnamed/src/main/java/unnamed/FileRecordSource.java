package unnamed;

/**
 * The source a failed read came from.
 */
public interface FileRecordSource {
}
