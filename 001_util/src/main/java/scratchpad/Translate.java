package scratchpad;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Loads input.properties, prints each key and value followed by a blank line, and writes the same
 * properties to output_no.properties.
 */
public class Translate
{

	public static void main (String[] args) throws Exception
	{
		Properties p = new Properties ();
		p.load (new FileInputStream ("input.properties"));

		for (Map.Entry<?, ?> e : p.entrySet ())
		{
			System.out.println (e.getKey ());

			String value = (String) e.getValue ();

			System.out.println (value);
			System.out.println ();
		}

		// The header comment carries the current date and time.
		p.store (new FileOutputStream ("output_no.properties"), "Maskinoversat " + new Date ());

	}
}
