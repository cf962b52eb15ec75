/*
 * Wraps one Booking together with the BookingGroup that created it, and exposes its properties by
 * name for export. lookupValue sends the request to the booking as an action when it is an
 * ActionProvider, and otherwise to PropertyResolver. lookupText turns the result into text.
 */
package unnamed;

import unnamed.Exported;

public class BookingEntry implements Exportable {
  private BookingGroup parent;
  private unnamed.Booking booking;

  /**
   * Decoded once at class load and passed as the first argument of every ActionProvider invoke
   * call.
   */
  private static final String KEY = decode("", 86);

  // XOR-decodes the text; expects at least one character.
  private static String decode(String text, int key) {
    char[] chars = text.toCharArray();
    int n = 0;
    do {
      int mask;
      switch (n % 7) {
        case 0:
          mask = 73;
          break;
        case 1:
          mask = 78;
          break;
        case 2:
          mask = 102;
          break;
        case 3:
          mask = 86;
          break;
        case 4:
          mask = 4;
          break;
        case 5:
          mask = 119;
          break;
        default:
          mask = 85;
          break;
      }
      // Each character is XORed with key ^ mask, where the mask repeats every seven positions.
      chars[n] = (char) (chars[n] ^ (key ^ mask));
      n++;
    } while (n < chars.length);
    return new String(chars).intern();
  }
  
  public BookingGroup getParent() { 
    return parent;
  }
  
  public unnamed.Booking getBooking() {
    return booking;
  }

  public boolean isAvailable() {
    return true;
  }
  
  @Exported
  public Object lookupValue(String propertyName) {
    // Without a booking there is nothing to resolve, so the result is null.
    if (booking == null) {
      return null;
    }

    if (booking instanceof unnamed.ActionProvider) { 
      // Splitting on an empty pattern passes the property name on as single characters.
      return ((unnamed.ActionProvider) booking).invoke(KEY, propertyName.split(""));
    } else {
      return unnamed.PropertyResolver.resolve(propertyName, booking);
    }
  }
  
  @Exported
  public Object lookupText(String propertyName) {
    Object value = lookupValue(propertyName);
    if (value == null) {
      // A null value becomes an empty string.
      return new String("");
    } else {
      return value.toString();
    }
  }
  
  public Object resolve(String propertyName) { return null; }  
  public String resolveLabel(String propertyName) { return null; }  
  
  public BookingEntry(BookingGroup bookingGroup, Booking b) {
    parent = bookingGroup;
    booking = b;
  }
}
