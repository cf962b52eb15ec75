/*
 * Groups static switches and helpers for debugging. The only state they share is the cached
 * development check and the CLI running flag with its version. The deadlock watcher is a
 * background loop that polls the JVM's thread bean. The development check looks at where this
 * class was loaded from. The nested repaint manager inspects its own call stack on each dirty
 * region to catch Swing use from other threads.
 */
package util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.text.RvUtilText;

/**
 * Debugging helpers: deadlock detection, Swing thread violation checks,
 * development environment detection and CLI state.
 * 
 * @see CheckThreadViolationRepaintManager#checkThreadViolations(JComponent)
 * @see #deadLockDetectionThread()
 */
public final class RvDebug
{	
	protected static final boolean FORCE_NOT_ECLIPSE_AFTER_APPSTATE_READY = false;
	private final static boolean LOG_SWING_THREAD_VIOATIONS = false;
	
	public final static boolean LOG_DEADLOCKS = false;
	public final static boolean LOG_MODEL3D = false;
	public final static boolean LOG_PCNODE_GEOMERTY_PROBLEMS = false;
	public static boolean LOG_PCNODE_PERFO = false;
	public static final boolean LOG_CLASH_PROBLEMS = false;
	public final static boolean LOG_MODEL3D_OCTREE_TASK = false;

	private static boolean isCLIRunning = false;
	private static String versionCLI;

	public static boolean runDismissed()
	{
		return false;
	}

	//constructor made private
	private RvDebug() {}
	
	/**
	 * Starts a daemon thread that checks for deadlocked threads every 5 seconds.
	 */
	public static void deadLockDetectionThread()
	{
		// Each call starts another thread. The loop ends only when the thread is interrupted, and
		// as a daemon thread it does not keep the JVM running.
		Thread daemonThread = new Thread( () ->
		{
			while (!Thread.currentThread().isInterrupted())
			{
				detectDeadlock();
				
				try {
					Thread.sleep(5*1000);
				} catch (InterruptedException e) 
				{
					// Restores the interrupt flag, which sleep cleared when it threw, before
					// leaving the loop.
					Thread.currentThread().interrupt();
					break;
				}
			}
		})
		;
		
		daemonThread.setDaemon(true);
		daemonThread.start();
	}
	
	
	private static void detectDeadlock()
	{
		ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
        long[] ids = tmx.findDeadlockedThreads();
        
        // findDeadlockedThreads returns null when no thread is deadlocked.
        if (ids == null) {
            return;
        }
        // Also requests locked monitors and synchronizers, so the log shows what each thread
        // holds.
        ThreadInfo[] infos = tmx.getThreadInfo(ids, true, true);
        Rvlog.logger.info("The following threads are deadlocked:");
        
        for (ThreadInfo ti : infos) {
            Rvlog.logger.error(ti);
        }
	}
	
	
	/**
	 * Cache for isDevelopmentEnvironment; it is null until the first call.
	 */
	private static Boolean s_isEclipse = null;
	
	// Not running from a jar means running from the IDE
	public static boolean isDevelopmentEnvironment()
	{	
		if (s_isEclipse == null)
		{
			String sNameLeaf = RvUtilText.trimBeforeLast( RvDebug.class.getName() , '.');
			URL urlClass = RvDebug.class.getResource(sNameLeaf + ".class");

			// A class loaded from a jar has a resource URL with the jar: scheme. Any other scheme,
			// such as a file URL pointing into a build folder, counts as development.
			s_isEclipse = !urlClass.toString().startsWith("jar:");
		}
		
		return s_isEclipse;
	}
	
	public static boolean isDebugEnabled()
	{
		return Feature.DebugMode.isAllowed(); 
	}
	
	public static boolean isDebugOrDev()
	{
		return ( isDebugEnabled() || isDevelopmentEnvironment() );
	}
	
	public static void logStackToDebug(String header, int numberOfLines )
	{
		Rvlog.logger.debug(stackMessage(header, numberOfLines));
	}
	
	
	public static String stackMessage(String header, int numberOfLines)
	{
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();	
		// %n puts the platform line separator between the header and the stack text.
		String message = RvUtil.sprintf("%s%n%s", header, Rvlog.stackToString( stackTrace, 2, numberOfLines ) );
		return message;
	}
	
	
	public static void doNothing()
	{
		
	}
	
	
	/* -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	-																																						-
	-		 									When a component in not anymore in EDT, we are breaking EDT Rule					 							-
	-																																						-
	* -------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	 * Repaint manager that prints a stack trace when a component is repainted outside the EDT
	 */
	public static class CheckThreadViolationRepaintManager extends RepaintManager  {
		
	    // it is recommended to pass the complete check
	    private boolean completeCheck = true;

	    public boolean isCompleteCheck() {
	        return completeCheck;
	    }

	    public void setCompleteCheck(boolean completeCheck) {
	        this.completeCheck = completeCheck;
	    }

	    @Override
	    public synchronized void addInvalidComponent(JComponent component) 
	    {
	        super.addInvalidComponent(component);
	    }

	    @Override
	    public void addDirtyRegion(JComponent component, int x, int y, int w, int h) 
	    {
	        checkThreadViolations(component);
	        super.addDirtyRegion(component, x, y, w, h);
	    }

	    private void checkThreadViolations(JComponent c) {
	        // Checks only when off the event dispatch thread. When completeCheck is false,
	        // components that are not showing are skipped.
	        if (!SwingUtilities.isEventDispatchThread() && (completeCheck || c.isShowing())) 
	        {
	            Exception exception = new Exception();
	            boolean repaint = false;
	            boolean fromSwing = false;
	            
	            StackTraceElement[] stackTrace = exception.getStackTrace();
	            // Frames run from the current method outward to its callers. A javax.swing frame
	            // counts only after a repaint frame has been seen, meaning Swing code called
	            // repaint. Because this test comes before the repaint test, the repaint frame
	            // itself does not count. So a worker thread calling repaint directly returns
	            // quietly. A dirty region reached by any other route, or through Swing code
	            // calling repaint, prints the stack trace.
	            for (StackTraceElement st : stackTrace) 
	            {
					if (repaint && st.getClassName().startsWith("javax.swing.")) 
	                { fromSwing = true; }
	                
	                if ("repaint".equals(st.getMethodName())) 
	                { repaint = true; }
	            }
	            if (repaint && !fromSwing) 
	            {
	                //no problems
	                return;
	            }
	            //violation
	            exception.printStackTrace();
	        }
	    }
	}
	
	

public static boolean isCLIRunning() {
	return isCLIRunning;
}


public static String getCLIVersionDefined() {
	// The stored version is hidden, as an empty string, while the CLI flag is false.
	return isCLIRunning?versionCLI:"";
}


public static void setCLIRunning(boolean value, String version) {
	// The flag and the version are always set together.
	RvDebug.isCLIRunning = value;
	RvDebug.versionCLI = version;
	}

}
