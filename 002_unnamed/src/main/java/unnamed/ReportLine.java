/*
 * Represents one report line with a code, title, detail and source. toLine joins the code,
 * provider id, provider name, title and detail, then a newline, and writeTo writes that line to a
 * stream. A static flag decides, through checkValue, whether toLine emits a verbose log call.
 */
package unnamed;

import unnamed.Exported;

import java.io.DataOutputStream;

public class ReportLine {
  private final static String EMPTY = "";
  private final static String NEWLINE = "\n";
  
  public Object lookupRaw(String propertyName) {
    return PropertyResolver.resolve(propertyName, this);
  }
  
  @Exported
  public Object lookupTextValue(String propertyName) {
    Object value = lookupRaw(propertyName);
    if (value == null) {
      return new String(EMPTY);
    } else {
      return value.toString();
    }
  }
  
  private String code = "";
  
  @Exported
  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  private String title = "";
  
  @Exported
  public String getTitle() {
    return title;
  }
  
  String detail = "";
  
  @Exported
  public String getDetail() {
    return detail;
  }
  
  /**
   * Both provider getters need a non-null source.
   */
  @Exported
  public String getProviderName() {
    return source.getName();
  }  

  @Exported
  public String getProviderId() {
    return source.getId();
  }
  
  ReportSource source;
  
  public ReportSource getSource() {
    return source;
  }
  
  public ReportLine(String code, String title, String detail, ReportSource source) {
    this.code = code;
    this.title = title;
    this.detail = detail;
    this.source = source;
  }
  
  /**
   * EMPTY adds nothing, so the fields are joined with no separator between them.
   */
  public String toLine() {
    String text = EMPTY;
    int check = checkValue();
    
    text += code;
    text += EMPTY;
    text += getProviderId();
    text += EMPTY;
    text += getProviderName();
    text += EMPTY;
    text += title;
    text += EMPTY;
    text += detail;
    text += EMPTY;
    text += NEWLINE;
    
    // checkValue returns 0 only when the flag is non-zero, so that is the only case that logs.
    if (check == 0) {
      Logger2.verbose("");
    }
    
    return text;
  }

  /**
   * writeBytes keeps only the low eight bits of each character. Failures are logged, and the
   * method still returns true.
   */
  public boolean writeTo(DataOutputStream os) {
    try {
      os.writeBytes(toLine());
    } catch (Exception ex) {
      Log.logger.error(Log.stackTraceOf(ex));
    }
    return true;
  }
  
  private static int flag = 0;
  public static void setFlag(int flag) {
    ReportLine.flag = flag;
  }
  
  public static int getFlag() {
    return flag;
  }
  
  static {
    // At class load the flag is still 0 here, so this branch does not run then.
    if (getFlag() != 0) {
      setFlag(74);
    }
  }
  
  public static int checkValue() {
    int result = 0;
    if (getFlag() == 0) {
      result = 99;
    }
    
    return result;
  }
}
