package unnamed;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import io.CountingDataInputStream;
import rv3D.NotNull;

/**
 * An item entry of a group archive (001 ArchivedDEGroupIO.Loader.ItemReader): checks on construction that the
 * stream begins with the class id given by the entry name.
 */
public record HeaderCheckedFile(int classId, @NotNull CountingDataInputStream in, Path path) implements app.deitem.ItemReader {
	public HeaderCheckedFile {
		try {
			if (Objects.requireNonNull(in, "").readInt() != classId) {
				throw new IllegalArgumentException("item class wasn't consistent in " + path);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("item reader couldn't access the stream for " + path);
		}
	}
}
