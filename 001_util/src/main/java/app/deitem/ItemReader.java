/*
 * Pairs an integer class id with a counting input stream.
 */
package app.deitem;

import io.CountingDataInputStream;

public interface ItemReader {
	int classId();
	CountingDataInputStream in();
}
