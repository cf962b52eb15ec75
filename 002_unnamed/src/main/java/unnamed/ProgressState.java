/*
 * Mutable progress snapshot filled by newProgress; all fields start at zero and stage stays unset
 * there.
 */
package unnamed;

public class ProgressState {
   public int stage;
   public float remaining;
   public int percent;
   public float completed;

   public ProgressState() {
      this.stage = 0;
      this.remaining = 0.0F;
      this.percent = 0;
      this.completed = 0.0F;
   }
}
