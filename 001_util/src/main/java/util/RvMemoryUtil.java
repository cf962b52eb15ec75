package util;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.Calendar;

import util.logging.Rvlog;

@SuppressWarnings("restriction")
public class RvMemoryUtil {
	
	public static void printJVMMemoryInformations(Boolean Onlyallocated){
		// Available memory (Mb)
		if(!Onlyallocated){
			System.out.print("JVM Memory (Mbytes): ");
			// Calculate the free memory
			long freemem_MB = Runtime.getRuntime().freeMemory() / 1048576;
			System.out.print("Free= " + freemem_MB);
		
			//--- MAX
			long maxMemory_MB = Runtime.getRuntime().maxMemory() / 1048576;
			// maxMemory returns Long.MAX_VALUE when there is no limit, but after division by
			// 1048576 this comparison no longer matches it.
			System.out.print("  Max= " + ((maxMemory_MB == Long.MAX_VALUE) ? "no limit" : maxMemory_MB));
		
			//--- TOTAL
			long totalMemory_MB = Runtime.getRuntime().totalMemory() / 1048576;
			System.out.println("  In use= " + totalMemory_MB);
		    }
		        
		    // Used heap minus current heap in use gives what the JVM can still claim up to its
		    // maximum, not just what is free now.
		    long allocatedMemory = Runtime.getRuntime().totalMemory()- Runtime.getRuntime().freeMemory(); 
		    long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
		    
		    System.out.println("-- JVM  Allocated (Mb)= " + allocatedMemory/1048576 + "  Available (Mb)= " + presumableFreeMemory/1048576);
	}
	
	//Needed for computing optimum number of jpg images to keep in memory
	public static long get_JVMAvailableMemoryInMegabytes(){
		long allocatedMemory = Runtime.getRuntime().totalMemory()- Runtime.getRuntime().freeMemory(); 
		long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
		return presumableFreeMemory/1048576;
	}
	
	  //Estimation of the occupation of  Jpeg image (of image size imSize) in memory assuming 
	  //24 bits RGB pixel information (in Mbytes). This is to know if it is necessary to reduce the resolution in order
	  //to be able to show the image without memory problems
	public static long get_JpegMemoryOccupationinMegabytes(Dimension imSize) {
		//Get pixels
		long pixels = imSize.width*imSize.height;
		
		//Get Mbytes
		long Mbytes = pixels*24/8/1048576;
		
		return Mbytes;
	}
	public static String bytesToStringMO(long b)
	{
	    // Integer division truncates, so anything under 1 Mb prints as 0.
	    long mo = b / 1024 / 1024;

	    String formatStr = "#,###";
		DecimalFormat formatter = new DecimalFormat(formatStr);
	    return formatter.format(mo);
	}
	
	public static long Get_OSTotalMemory_bytes()
	{
		long lval = 0;
		// The cast requires the platform bean to be the com.sun.management variant, which exposes
		// physical memory sizes.
		OperatingSystemMXBean op=(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		lval = op.getTotalPhysicalMemorySize();
		return lval;
	} 

	public static long Get_OSFreeMemory_bytes()
	{
		long lval = 0;
		OperatingSystemMXBean op=(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		lval = op.getFreePhysicalMemorySize();
		String str = bytesToStringMO(lval) + " Mb";
		return lval;
	} 

	public static void Print_OSmemoryinformation() {
		long lval = 0;
		OperatingSystemMXBean op=(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		lval = op.getTotalPhysicalMemorySize();
		Rvlog.logger.debug("amount of total physical memory : " + bytesToStringMO(lval) + " Mb");
		lval = op.getFreePhysicalMemorySize();
		Rvlog.logger.debug("amount of free physical memory  : " + bytesToStringMO(lval) + " Mb");
	}
    private static void readOutput(Process process) {

	    InputStream in = process.getInputStream();
	    int c;

	    try {
	    	while((c = in.read()) != -1) {
	    		Rvlog.logger.debug(Character.valueOf((char) c));
	    	}
	    	in.close();
	    } catch(IOException e) {

	    	Rvlog.logger.debug(Rvlog.toString(e));
	    }
    }

	public static String writeTimespan(String processName, long starttime){
		// print elapsed time
		long stop = Calendar.getInstance().getTimeInMillis();	//epoch-based
		// the span is split into hours, minutes and seconds
		long span = (stop-starttime) / 1000;
		String timeAsString = String.format("%d:%02d:%02d", span / 3600, (span / 60) % 60, span % 60);
		String str = processName+" duration: " + timeAsString;
		// Falls back to standard output when no logger has been set up.
		if (Rvlog.logger == null) {
			System.out.println(str);
		} else {
			Rvlog.logger.debug(str);
		}
		return str;
	}
}
