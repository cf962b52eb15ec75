package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class Panel_LicenceHelperTest
{
  @Test
  void textWithoutProjectIdIsNoRequest() throws Exception
  {
    Panel_LicenceHelper panel = new Panel_LicenceHelper(null);
    Method parse = Panel_LicenceHelper.class.getDeclaredMethod("parseContent", String.class);
    parse.setAccessible(true);
    parse.invoke(panel, "Hello,\nplease send me a licence.\nDATE:: 19-12-2026\n");
    Field id = Panel_LicenceHelper.class.getDeclaredField("tf_ProjectID");
    id.setAccessible(true);
    assertEquals("", ((JTextField) id.get(panel)).getText());
  }

  @Test
  void pastedRequestWithAMalformedLimitDateKeepsItsProjectId() throws Exception
  {
    Panel_LicenceHelper panel = new Panel_LicenceHelper(null);
    Method parse = Panel_LicenceHelper.class.getDeclaredMethod("parseContent", String.class);
    parse.setAccessible(true);
    parse.invoke(panel, "PROJECTID:: 1_Site_Owner_ABCD2301157\nLICDATE:: 15-01-2027 vingt-huit\n");
    Field id = Panel_LicenceHelper.class.getDeclaredField("tf_ProjectID");
    id.setAccessible(true);
    assertEquals("1_Site_Owner_ABCD2301157", ((JTextField) id.get(panel)).getText());
  }
}
