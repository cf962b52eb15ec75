/*
 * Console check for reading a text file: main passes a fixed path to testRvFileAccess, which
 * reports whether the file exists and, if it does, prints each of its lines.
 */
package scratchpad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class testRvFile {

	public static void main(String[] args) {
		
		try {
			
			String fname = "F:\\testAccess\\testfile.txt";
			testRvFileAccess (fname);
			
		} catch (Exception e) {
			// The exception's details are dropped; only the word is printed.
			System.out.println("Exception");
		}
		
	}

	public static void testRvFileAccess (String fname) {
		
		String line = null;
		File f = new File(fname);
		
		// A missing file ends the test with a message instead of an exception.
		if (! f.exists()) {
			System.out.println("File access test - file not found : " + fname);
			return;
		}
			
		System.out.println("File access test - file found : " + fname);
		try {
			FileReader fileReader = new FileReader(fname);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null) 
				System.out.println("file access line : " + line);
			bufferedReader.close();
			bufferedReader=null;
			fileReader.close();
			fileReader=null;
		}
		catch (Exception e) {
			System.out.println("file access error : " + e.getMessage());
		}
	
	}

}
