/*
 * Holds up to four objects. The first two are fixed at construction, and the last two are set
 * later and stay null until then.
 */
package unnamed;

public class ValueTriple {

  private Object first = null, second = null, third = null, fourth = null;

  public ValueTriple(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  public Object getFirst() {
    return first;
  }

  public Object getSecond() {
    return second;
  }

  public Object getThird() {
    return third;
  }

  public Object getFourth() {
    return fourth;
  }

  public void setThird(Object third) {
    this.third = third;
  }

  public void setFourth(Object fourth) {
    this.fourth = fourth;
  }
}
