/*
 * Runs the Windows dxdiag tool through cmd.exe, which writes a plain-text system report to
 * DiagResults.txt in the working directory, and waits for it to finish. It then returns an empty
 * string, or null after logging any exception at debug level.
 */
package util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.logging.Rvlog;

public class PCDiag
{

	public static void main(String[] args) 
	{
		getGraphicCardInfo();
	}
	
	public static String getGraphicCardInfo () 
	{
		String strInfo = "";
		Date dt;
		SimpleDateFormat sdf;
		String fdt;
		BufferedReader buf;
		
		try
		{
			dt = new java.util.Date();
			sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH_mm.ss");
			fdt = sdf.format (dt);
			
			// The pattern's separators are swapped for letters; for example 14_05.30 becomes
			// 14h05m30.
			fdt = fdt.replace ("_", "h");
			fdt = fdt.replace (".", "m");
			
			String dir = ".";
			String filePath = dir+"/DiagResults.txt";
			
			ProcessBuilder pb = new ProcessBuilder ("cmd.exe", "/c", "dxdiag", "/t", filePath);
			System.out.println ("-- Executing dxdiag command --");
			Process p = pb.start ();
			p.waitFor ();
			
			File f = new File (filePath);
			if (f.exists ())
			{
				buf = new BufferedReader(new FileReader(filePath));
				buf.close ();
			}
		}
		
		catch(Exception ex){
			Rvlog.logger.debug (Rvlog.toString (ex));
		    return null;
		}
		
		System.out.println ("-- End of diagnostic --");
		
		return strInfo;
	}
}
