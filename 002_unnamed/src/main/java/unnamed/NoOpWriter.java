/*
 * A Section whose write method leaves the writer untouched and emits nothing.
 */
package unnamed;

import java.io.PrintWriter;

class NoOpWriter implements Section
{
    @Override
    public void write (final PrintWriter writer) {
    }
}
