/*
 * Logs one fixed error message at error level each time the action fires; the message is rebuilt
 * once, when the class loads.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ErrorLogAction extends AbstractAction
{
	private static final long serialVersionUID = 1L;
  private final static String message;
	
	// the message is stored xor-packed
	static
	{
		int[] mask = { 77, 26, 107, 2, 19, 64, 5 };
		char[] chars = "".toCharArray();
		
		for (int i = 0; i < chars.length; i++)
		{
			// Each character is XORed with 52 and a mask entry picked by its position modulo 7;
			// XOR undoes itself, so one pass restores the text.
			chars[i] = (char)(chars[i] ^ (52 ^ mask[i % 7]));
		}
		
		message = new String(chars).intern();
	}
	
	ErrorLogAction(String name)
	{
		super(name);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Log.logger.error(message);
	}
}
