/*
 * Holds a list of bookings, and a matching list of BookingEntry wrappers that point back to this
 * group. Both lists are rebuilt together by setBookings. buildTree turns the entries into a tree
 * for display, and findBookingsFor selects the bookings that include a given page.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class BookingGroup {
  private XmlProperties settings = new XmlProperties();
  public XmlProperties getSettings() { return settings; }
  
  /**
   * Stays null until setBookings is first called; buildTree copes with that.
   */
  protected List<BookingEntry> items = null; 
  
  public List<BookingEntry> getItems() { 
    return items;
  }
  
  protected ApplicationState owner;
  
  public ApplicationState getOwner() { 
    return owner; 
  }
  
  protected List<Booking> bookings = new ArrayList<Booking>();

  private static final String LOG_MESSAGE = decode("", 14);

  // XOR-decodes the text; expects at least one character.
  private static String decode(String text, int key) {
    char[] chars = text.toCharArray();
    int n = 0;
    do {
      int mask;
      switch (n % 7) {
        case 0:
          mask = 19;
          break;
        case 1:
          mask = 24;
          break;
        case 2:
          mask = 86;
          break;
        case 3:
          mask = 94;
          break;
        case 4:
          mask = 78;
          break;
        case 5:
          mask = 78;
          break;
        default:
          mask = 68;
          break;
      }
      chars[n] = (char) (chars[n] ^ (key ^ mask));
      n++;
    } while (n < chars.length);
    return new String(chars).intern();
  }
  
  public List<Booking> getBookings() { 
    return bookings;
  }
  
  public BookingGroup(ApplicationState os) {
    owner = os;
  }
  
  public ExportedTreeNode buildTree() {
    String logMessage = LOG_MESSAGE;
    Log.logger.debug(logMessage);
    
    ExportedTreeNode root = new ExportedTreeNode();
    // The root wraps a null entry, so only the child nodes carry bookings.
    ObjectTransferable ot = new ObjectTransferable((BookingEntry) null);
    root.setUserObject(ot);
    
    if (items != null) {
      for (BookingEntry bookingEntry : items) {
        ExportedTreeNode childNode = new ExportedTreeNode();
        root.add(childNode);
        
        ot = new ObjectTransferable(bookingEntry);
        childNode.setUserObject(ot);
      }
    }
    
    return root;
  }

  /** The tree of the bookings, as shown by the booking tree view (see {@link #buildTree()}). */
  public TreeRoot export() {
    return buildTree();
  }

  public void setBookings(List<Booking> theBookings) {
    // The old entry list is emptied before it is replaced, so a list obtained earlier from
    // getItems ends up empty. The bookings list, by contrast, is reused in place.
    if (items != null) {
      items.clear();
    }
    bookings.clear();
    items = new ArrayList<BookingEntry>();
    
    // A null argument leaves both lists empty. Each booking gets a new entry, in the same order.
    if (theBookings != null) {
      for (Booking b : theBookings) {
        BookingEntry be = new BookingEntry(this, b); 
        items.add(be);
        bookings.add(b);
      }
    }
  }
  
  public List<Booking> findBookingsFor(Page page) {
    // A null page yields null. Any other page yields a list, which may be empty.
    if (page == null) {
      return null;
    }
    
    List<Booking> theBookings = new ArrayList<Booking>();
    for (int n = 0; n < bookings.size(); n++) {
      Booking booking = bookings.get(n);
      List<Page> stays = booking.getStays();
      if (stays.contains(page)) {
        theBookings.add(booking);
      }
    }
    return theBookings;
  }
}
