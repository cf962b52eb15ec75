package tags.checks;

import java.util.EventListener;
import java.util.Map;

/**
 * 
 * IRFIntegrityCheck<br>
 * <br>
 * Represent an integrity check of the following RFTest.
 * As the check failed this interface should be used to
 * show relevant informations to user.
 *
 */
public interface IRFIntegrityCheck
{
  /**
   * @return true if test pass successfully.
   */
  boolean passTest();
  
  /**
   * Get the fileName of file where check have failed.
   * @return A {@link String} representing file name.
   */
  String getFileName();
  
  /**
   * Get the line number where the test fail.
   * @return the line where check fail.
   */
  int getLineNumber();
  
  /**
   * @return All possible actions to resolve found inconsistencies,
   *         keyed by a text label for the user.
   */
  Map<String, EventListener> getActions();

  /**
   * Get type of represented Test.
   * 
   * @return Type of RFTest.
   */
  public RFTestType getType();
}
