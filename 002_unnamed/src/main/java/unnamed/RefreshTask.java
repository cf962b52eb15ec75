/*
 * Runs a config event's refresh in the background, passing on the reverse and force flags and this
 * task itself, and returns null.
 */
package unnamed;

class RefreshTask extends Task {
  private final ConfigEvent target;
  private final boolean reverse;
  private final boolean force;

  /**
   * Creates a new Task.
   */
  RefreshTask(final ConfigEvent target,
              final boolean reverse, final boolean force) {
    this.target = target;
    this.reverse = reverse;
    this.force = force;
  }

  @Override
  public Integer doInBackground() {
    super.doInBackground();
    target.refresh(reverse, force, this);
    return null;
  }
}
