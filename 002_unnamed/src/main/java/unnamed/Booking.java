/*
 * Models one booking that links pages ("stays") and object groups ("segments") over a time span,
 * with a note, a flag and text accessors for export. findGroups sweeps a page list in order,
 * keeping a list of earlier pages that are still open. It passes each open page and the current
 * page to findPairs, which creates one Booking per matching pair of groups. draw hands the booking
 * to each of its stays for painting. describe builds a summary from the static TEXTS table, which
 * the static initializer fills by decoding packed strings. findGroups and describe share the
 * static guard array.
 */
package unnamed;

import unnamed.Exported;
import tuples.Points.Point2i;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Booking implements Exportable {
  private String label = "";
  
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  private boolean flagged = false;
  public boolean isFlagged() {
    return flagged;
  }
  
  public void setFlagged(boolean flag) {
    this.flagged = flag;
  }

  /**
   * Resolution is done by PropertyResolver using the property name against this booking;
   * getPropertyText builds on it.
   */
  public Object lookupProperty(String propertyName) {
    return PropertyResolver.resolve(propertyName, this);
  }
  
  @Exported
  public Object getPropertyText(String propertyName) {
    // A missing property becomes an empty string, so callers always get text back.
    Object value = lookupProperty(propertyName);
    if (value == null) {
      return new String("");
    } else {
      return value.toString();
    }
  }
  
  private String note = "";

  @Exported
  @SuppressWarnings("unused")
  public String getNote() {
    return note;
  }

  public void setNote(String aNote) {
    note = aNote;
  }

  @SuppressWarnings("unused")
  @Exported
  public String getDefaultText() {
    return "";
  }

  public String getBlankText() {
    return "";
  }

  @SuppressWarnings("unused")
  @Exported
  public String formatValue(String formatCode) {
    return "";
  }

  @SuppressWarnings("unused")
  @Exported
  public String getFormatted(String label) {
    return "";
  }

  private Calendar start;

  public Calendar getStart() {
    return start;
  }

  public void setStart(Calendar start) {
    this.start = start;
  }

  private Calendar end;
  
  public Calendar getEnd() {
    return end;
  }
  
  public void setEnd(Calendar end) {
    this.end = end;
  }

  /**
   * Needs start to have been set; formatEnd has the same need for end. Both apply the given
   * pattern through DateTimeUtils.
   */
  public String formatStart(String format) {
    return DateTimeUtils.formatDateWith(start.getTime(), format);
  }

  public String formatEnd(String format) {
    return DateTimeUtils.formatDateWith(end.getTime(), format);
  }
  
  private static final int MINUTES_PER_DAY = 1440;
  private static final int SECONDS_PER_DAY = 86400;
  
  /**
   * The millisecond difference is cut to whole minutes before dividing by 1440. For example, a
   * 36-hour span is 2160 minutes, giving 1.5. Leftover seconds are dropped, so 90 seconds counts
   * as 1 minute. An end before the start gives a negative result.
   */
  public double getDurationDays() {
    long s = start.getTimeInMillis();
    long diff = end.getTimeInMillis() - s;
    long minutes = (diff / 1000) / 60;
    return minutes / (double) MINUTES_PER_DAY;
  }

  public String getDurationText() {
    return ("" + getDurationDays());
  }

  @SuppressWarnings("unused")
  @Exported
  public String formatDuration() {
    // The cast to long drops the fraction, so 1.5 days is passed on as 1.
    return UiHelper.formatDuration((long) getDurationDays());
  }
  
  /**
   * The pages this booking spans, in insertion order; addStay keeps them free of duplicates.
   */
  private ArrayList<Page> stays = new ArrayList<Page>();

  public ArrayList<Page> getStays() {
    return stays;
  }
  
  @Exported
  public String getFirstStayName() {
    return ((stays != null) && (stays.size() >= 1))?stays.get(0).getName():"";
  }

  @Exported
  public String getSecondStayName() {
    return ((stays != null) && (stays.size() >= 2))?stays.get(1).getName():"";
  }

  private ArrayList<ObjectGroup> segments = new ArrayList<ObjectGroup>();

  /**
   * Set to null by the static initializer and to a new array by findGroups when Logger2 has no
   * instance. describe only logs when it is non-null.
   */
  private static int[] guard;
  private static final String[] TEXTS;

  static {
    // The first unpack call fills slots from index 0 and returns how many it wrote. The second
    // call continues from that index.
    String[] texts = new String[15];
    setGuard((int[]) null);
    int count = unpack("", 4, 104, texts, 0);
    unpack("", 14, 118, texts, count);
    TEXTS = texts;
  }

  // Splits a packed string into segments (each later one prefixed by its length char) and decodes them into out.
  private static int unpack(String packed, int firstLength, int key, String[] out, int count) {
    int length = packed.length();
    int segmentLength = firstLength;
    int pos = 0;
    while (true) {
      out[count++] = decode(packed.substring(pos, pos + segmentLength), key);
      pos += segmentLength;
      if (pos >= length) {
        return count;
      }
      segmentLength = packed.charAt(pos);
      pos++;
    }
  }

  // XOR-decodes the text; expects at least one character.
  private static String decode(String text, int key) {
    char[] chars = text.toCharArray();
    int n = 0;
    do {
      int mask;
      switch (n % 7) {
        case 0:
          mask = 125;
          break;
        case 1:
          mask = 65;
          break;
        case 2:
          mask = 58;
          break;
        case 3:
          mask = 79;
          break;
        case 4:
          mask = 51;
          break;
        case 5:
          mask = 117;
          break;
        default:
          mask = 104;
          break;
      }
      // Each character is XORed with key ^ mask, where the mask cycles through seven fixed values
      // by position. The result is interned.
      chars[n] = (char) (chars[n] ^ (key ^ mask));
      n++;
    } while (n < chars.length);
    return new String(chars).intern();
  }

  @SuppressWarnings("unused")
  public ArrayList<ObjectGroup> getSegments() {
    return segments;
  }

  @SuppressWarnings("unused")
  @Exported
  public String getFirstSegmentName() {
    return ((segments != null) && segments.size() >= 1)?segments.get(0).getItem().getName():"";
  }

  @SuppressWarnings("unused")
  @Exported
  public String getSecondSegmentName() {
    return ((segments != null) && segments.size() >= 2)?segments.get(1).getItem().getName():"";
  }
  
  /**
   * Duplicates are detected with contains, so equals decides them. Returns true only when the list
   * grew.
   */
  public boolean addSegment(ObjectGroup seg) {
    boolean result = false;
    if (!segments.contains(seg)) {
      segments.add(seg);
      result = true;
    }
    return result;
  }

  /**
   * Returns true only when the segment was present and has been removed.
   */
  public boolean removeSegment(ObjectGroup seg) {
    boolean result = false;
    if (segments.contains(seg)) {
      segments.remove(seg);
      result = true;
    }
    return result;
  }

  public boolean addStay(Page stay) {
    boolean result = false;
    if (!stays.contains(stay)) {
      stays.add(stay);
      result = true;
    }
    return result;
  }

  public boolean removeStay(Page stay) {
    boolean result = false;
    if (stays.contains(stay)) {
      stays.remove(stay);
      result = true;
    }
    return result;
  }
  
  /**
   * Each stay draws this booking and reports back. The result is true if any stay returned true.
   */
  public boolean draw(boolean processHover, Point2i clickPoint, Graphics2D g, Calendar tstart, TimelineState timelineState, PaintState paintState, int gap) {
    boolean handled = false;
    boolean isContinued = false;
    for (int n = 0; n < stays.size(); n++) {
      Page stay = stays.get(n);
      isContinued = stay.drawBooking(processHover, clickPoint, g, this, paintState, tstart, timelineState, gap, start, end);
      handled = (handled || isContinued);
      
      // The booking is appended once for each stay that returned true, so it can appear more than
      // once in paintState.bookings. The list there is created on first use.
      if (isContinued) {
        if (paintState.bookings == null) {
          paintState.bookings = new ArrayList<Booking>();
        }
        paintState.bookings.add(this);
      }
    }
    return handled;
  }
  
  /**
   * Interleaves fixed TEXTS entries with the note, the first two stay and segment names, the start
   * and end dates, and the day duration. Absent names become empty strings. Start and end must be
   * set.
   */
  public String describe() {
    int[] currentGuard = getGuard();
    String text = TEXTS[14] + note + TEXTS[5];
    text += TEXTS[4];
    
    String firstStayName = getFirstStayName();
    text += TEXTS[6] + firstStayName + TEXTS[0];
    String secondStayName = getSecondStayName();
    text += TEXTS[11] + secondStayName + TEXTS[7];

    text += TEXTS[1];

    String firstSegmentName = getFirstSegmentName();
    text += TEXTS[11] + firstSegmentName + TEXTS[7];
    String lastSegmentName = (getSecondSegmentName());
    text += TEXTS[11] + lastSegmentName + TEXTS[7];
    
    text += TEXTS[12];
    // The start and end dates are formatted with two different patterns taken from the table.
    String startDate = (DateTimeUtils.formatDateWith(start.getTime(), TEXTS[9]));
    String endDate = (DateTimeUtils.formatDateWith(end.getTime(), TEXTS[3]));
    text += TEXTS[13] + startDate + TEXTS[2] + endDate + TEXTS[7];
    
    double durationDays = getDurationDays();
    text += TEXTS[8] + durationDays + TEXTS[7];
    
    if (currentGuard != null) {
      Logger2.verbose("");
    }
    
    return text;
  }

  /**
   * Compares every group of the first page with every group of the second. Each pair that is the
   * same object, or whose items match by key, yields its own booking. Returns null, not an empty
   * list, when nothing matches.
   */
  public static List<Booking> findPairs(Page missingObject, Page candidate) {
    List<Booking> candidates = null;
    
    int n = 0;
    while (n < missingObject.getGroups().size()) {
      ObjectGroup oi1 = missingObject.getGroups().get(n);
      int e = 0;
      while (e < candidate.getGroups().size()) {
        ObjectGroup oi2 = candidate.getGroups().get(e);
        if ((oi1 == oi2) || oi1.getItem().matches(oi2.getItem().getKey())) {
          Booking b = new Booking();
          // Both pages are marked matched as soon as one pair matches.
          missingObject.setMatched(true);
          candidate.setMatched(true);
          b.addStay(missingObject);
          b.addStay(candidate);
          b.addSegment(oi1);
          b.addSegment(oi2); 

          // The booking runs from the candidate's start to the earlier of the two ends. For
          // example, ends at 12:00 and 14:00 give an end of 12:00.
          b.setStart(candidate.getStart());
          long tb = Math.min(missingObject.getEnd().getTimeInMillis(), candidate.getEnd().getTimeInMillis());
          Calendar ce = Calendar.getInstance();
          ce.setTimeInMillis(tb);
          b.setEnd(ce);
          
          if (candidates == null) {
            candidates = new ArrayList<Booking>();
          }
          candidates.add(b);
        }
        e++;
      }
      n++;
    }
    
    return candidates;
  }
  
  /**
   * Clears every page's matched flag first, then pairs each page with the earlier pages that have
   * not yet ended before it starts.
   */
  public static List<Booking> findGroups(List<Page> pages) {
    List<Booking> bookings = new ArrayList<Booking>();
    List<Page> pageAs = new ArrayList<Page>();
    for (Page bellyLabel : pages) {
      bellyLabel.setMatched(false);
    }

    for (int n = 0; n < pages.size(); n++) {
      Page bellyLabel = pages.get(n);
      long ts1 = bellyLabel.getStart().getTimeInMillis(); 
      
      // snapshot of the pages still open, so removals below do not disturb the iteration
      List<Page> x = new ArrayList<Page>();
      for (Page page : pageAs) {
        x.add(page);
      }
      
      for (int e = 0; e < x.size(); e++) {
        Page page = x.get(e);
        long ts2 = page.getEnd().getTimeInMillis();
        // A page that ends strictly before the current start is dropped and never compared again.
        // Equal times still pair. The pruning relies on pages arriving in start order to keep
        // every overlapping page.
        if (ts1 > ts2) {
          pageAs.remove(page);
        } else {
          List<Booking> candidates = findPairs(page, bellyLabel);
          if ((candidates != null) && (candidates.size() > 0)) {
            bookings.addAll(candidates);
          }
        }
      }
      
      // The current page only becomes a candidate for the pages after it.
      pageAs.add(bellyLabel);
    }
    
    int bn = 0;
    for (Booking bk : bookings) {
      // Notes are numbered from 0 in the order the bookings were found.
      String label = TEXTS[10] + bn + "";
      bk.setNote(label);
      bn++;
    }
    
    if (Logger2.getInstance() == null) {
      setGuard(new int[3]); 
    }
    
    return bookings;
  }

  public static void setGuard(int[] value) {
    guard = value;
  }

  public static int[] getGuard() {
    return guard;
  }
}
