/*
 * Reconfigures the shared log4j root logger so that messages go to the console, split by severity,
 * and, once a folder is given, to a timestamped output file and a timestamped error file; static
 * helpers then log through that logger. A static initializer calls initialize with no folder, so
 * console logging exists before any caller picks a folder. A later initialize call stores the
 * folder and prefix in static fields and rebuilds the root configuration, and deleteOldestLogs and
 * getLatestLogs read that same folder. Every static log overload, and the instance methods printLn
 * and printErr, funnel into one package-level log method that formats through an Interpoler. The
 * remaining helpers turn exceptions, stack traces and millisecond durations into text.
 */
package util.logging;

import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.ExtendedLogger;

import resource.AsyncException;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;

/**
 *  Retrieve packaged logger (log4j) and adjust the configuration towards file and console storages 
 *  		1- one file for all output messages (from the chosen level, Level.INFO by default) 
 *  		2- one file for all output errors (from Level.ERROR) 
 *  		3- the console (standard output and standard error) 
 *  
 * @see  {@link #release()}
 * @see  {@link #deleteOldestLogs(int)}
 * @see  {@link #doStamp(String, long)}
 * @see  {@link #setStartTimeStamp()}
 * @see  {@link #flash(String)}
 *   
 */
public class Rvlog implements RvLogger 
{
	
	// constant :
	private static final String FQCN = Rvlog.class.getName();
	/**
	 * Custom level between WARN (300) and INFO (400) on log4j's scale, where lower numbers are
	 * more severe. An output file opened at INFO therefore records stamps, and the production
	 * console range WARN..INFO prints them.
	 */
	static private final Level STAMP  = Level.forName("STAMP",	350); 
	/**
	 * At 450 this level lies between INFO (400) and DEBUG (500). An output file opened at INFO
	 * drops it, the development console, whose range runs to ALL, shows it, and the production
	 * console range ends at INFO and drops it.
	 */
	static public final	Level FLASH  = Level.forName("FLASH",	450);
	
	/**
	 * Last path element added by defaultToolPath.
	 */
	public static final String LOG_DEFAULT_FOLDER_NAME = "logs" ; 
	public static long s_timeAt_Applicationstart = 0 ; 
	/**
	 * Set to the current time on each initialize call.
	 */
	public static long s_timeAt_logInitialized = 0 ; 
	public static long timeAt_customProcess  = 0 ; 
	public static long timeAt_customProcess2 = 0 ;	
	
	private static final String LOGOUTNAME = "outLog"; 
	private static final String LOGERRNAME = "errLog"; 
	private static final String LOGSCRNAME = "ScreenLog"; 
	private static final String LOGSTAMPNAME = "stampLog";
	
	/**
	 * Start of every log file name unless initialize receives a non-empty prefix.
	 */
	public static final String DEFAULT_LOG_PREFIX = "MS_";
	/**
	 * Extensions tell the file kinds apart inside one folder; deleteOldestLogs and getLatestLogs
	 * select files by them.
	 */
	private static final IRvFileExt LOGOUTEXTENSION  	= new IRvFileExt.RvFileExt( "log" );
	public static final IRvFileExt  LOGERREXTENSION  	= new IRvFileExt.RvFileExt( "err" );
	public static final IRvFileExt  LOGSCREXTENSION 	= new IRvFileExt.RvFileExt( "scr" );
	public static final IRvFileExt  LOGSTAMPEXTENSION  	= RvUtilFormat.EXT_TEXT ;	
	/**
	 * Root logger (empty name) of the context, bound when the class loads and before the static
	 * initializer runs; updateLoggers in updateContext rebinds this same object to each rebuilt
	 * configuration.
	 */
	public static final Logger logger = getContext().getLogger("") ;

	/**
	 * The cast assumes log4j-core backs the LogManager API, since appenders and logger
	 * configurations are manipulated directly below.
	 */
	private static LoggerContext getContext() {
		return (LoggerContext) LogManager.getContext(false);
	}
	
	/**
	 * Null until initialize receives a folder. While it is null no file appender is created,
	 * deleteOldestLogs returns false and getLatestLogs returns empty arrays.
	 */
	@Nullable
	private static Path m_logpath = null ;

	/**
	 * default logs prefix
	 */
	@NotNull
	private static String s_prefixFileName = DEFAULT_LOG_PREFIX;

	   /**
	    * Paths.get throws InvalidPathException for a malformed path string.
	    */
	   @Deprecated
	   public static Path initialize(String dirPath) {
		   return initialize(Paths.get(dirPath));
	   }
       public static Path initialize(Path dirPath) {
    	   return initialize(dirPath, Level.INFO);
       }
       public static Path initialize(Path dirPath, Level startLevelForFile) {
			// A repeated call only logs a notice through the current configuration before
			// rebuilding it.
			if (m_logpath != null) {
				// possibly log started twice.
				logger.info("Initialized new log at level {} into folder : {}", startLevelForFile, dirPath);
			}
			// setStartTimeStamp only returns the current time, so the field records when this call
			// began.
			s_timeAt_logInitialized = setStartTimeStamp();//
			m_logpath = dirPath ;
			try {
				// A null folder, as passed by the static initializer, skips folder creation and
				// leads to console-only logging.
				File logfolder = (dirPath == null) ? null : dirPath.toFile() ;
				if (logfolder != null) {
					if (!logfolder.exists()) {
						// mkdirs also creates missing parents. A failure is reported on standard
						// error rather than through the logger being rebuilt, and configuration
						// still goes on.
						boolean success = logfolder.mkdirs() ;
						if (!success) {
							// only use console logging because creating file logging would create another failure.
							System.err.println("impossible de créer le dossier : " + m_logpath);							
						}
					}
				}
				// This is the error file path chosen by updateContext, or null when there is no
				// folder.
				Path err = updateContext(startLevelForFile);
				return err;
			} catch (Exception ex) {
				// Any failure during setup is logged through whatever configuration is active and
				// reported to the caller as a null return.
				logger.error(ex.getLocalizedMessage());
				return null;
			}
       }
       
       /**
        * use this method to initialize the log before the getLogger method will be called 
        * @param dirPath folder path containing log files
        * @param prefix   prefix of the log file names
        * @return  the path of the error log file, or {@code null} if there is none or the operation failed
        */
       public static Path initialize(Path dirPath, String prefix) {
    	   return initialize(dirPath, prefix, Level.INFO);
       }

	   public static Path initialize(Path dirPath, String prefix, Level level) {
		   // A null or empty prefix keeps the current one, either DEFAULT_LOG_PREFIX or one set by
		   // an earlier call. The prefix has to be stored before initialize runs, because
		   // updateContext reads it into the file names.
		   if (!RvUtil.isNullOrEmpty(prefix)) {
			   s_prefixFileName = prefix ;
		   }
		   return Rvlog.initialize(dirPath, level);
	   }

       public static String loggableCurrentTimeStamp() {
			Date dt = new Date();
			return loggableTimeStamp(dt);
		}

		private static String loggableTimeStamp(Date dt) {
			String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt) ;
			// The replacements turn a time part such as 14_05.09 into 14h05m09.
			fdt =fdt.replace("_", "h");
			fdt =fdt.replace(".", "m");
			return fdt;
		}

	    private static Path updateContext(Level startLevelForFile) {

	    	Date dt = new Date();
			String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt) ;
			// Same conversion as loggableTimeStamp. The result goes into both file names, so the
			// output and error files of one session share a stamp, and names with one prefix sort
			// in time order.
			fdt =fdt.replace("_", "h");
			fdt =fdt.replace(".", "m");

			System.out.println("Initializing logs in path : " + m_logpath);

			Path errorPath = null ;
			final LoggerContext logContext = getContext();
			// Locking on the context object serializes concurrent rebuilds that go through this
			// method.
			synchronized(logContext) 	{
		        final Configuration config = logContext.getConfiguration();
		        // The first reference carries a range filter admitting WARN (300) through DEBUG
		        // (500); the STDERR and file references rely on their levels alone.
		        final AppenderRef[] refs = 
		        		{
		        				// only shows below error. 
		        				AppenderRef.createAppenderRef("STDOUT", Level.DEBUG, LevelRangeFilter.createFilter(Level.WARN, Level.DEBUG, null, null)),
		        				AppenderRef.createAppenderRef("STDERR", Level.ERROR, null),
		        				AppenderRef.createAppenderRef("FileLogout", startLevelForFile, null),
		        				AppenderRef.createAppenderRef("FileLogerr", Level.ERROR, null),
		        				};
		        // Arguments are additivity false, level DEBUG, the empty root name, and location
		        // included so that %F and %L resolve. The DEBUG level gates every event before any
		        // appender sees it, so TRACE is dropped even where an appender range reaches ALL.
		        final LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.DEBUG, "", "true",
		                refs, null, config, null);
		        // Without a folder no file appender is attached and errorPath stays null.
		        if (m_logpath != null) {
		        	Path outfname = m_logpath.resolve(s_prefixFileName + fdt + LOGOUTEXTENSION.getDotExt());
		        	errorPath = m_logpath.resolve(s_prefixFileName + fdt + LOGERREXTENSION.getDotExt());
		        	
		        	// The output file takes events from startLevelForFile upward: with INFO that
		        	// means FATAL, ERROR, WARN, STAMP and INFO, but not FLASH. The error file on
		        	// the next line keeps only ERROR and FATAL.
		        	addFileLogger(loggerConfig, config, "%d{yyyyMMdd_HH:mm:ss} %-5p %c{2} (%F:%L) [%t] - %m%n" , "FileLogout", outfname, startLevelForFile);
		        	addFileLogger(loggerConfig, config, "%d %-5p %c{2} (%F:%L) [%t] - %m%n" , "FileLogerr", errorPath, Level.ERROR);
		        	
		        }

		        // Standard error gets ERROR and FATAL in both environments. Development adds file
		        // and line to the layout and lets standard output show WARN and everything less
		        // severe, while production limits standard output to WARN through INFO.
		        if (RvDebug.isDevelopmentEnvironment()) {
		        	addStdLogger(loggerConfig, config, "%-5p (%F:%L) %m %n" , ConsoleAppender.Target.SYSTEM_ERR, Level.ERROR,Level.FATAL);
		        	addStdLogger(loggerConfig, config, "[%-5p] (%F:%L) %m %n" , ConsoleAppender.Target.SYSTEM_OUT, Level.ALL, Level.WARN);
		        }
		        else {
		        	addStdLogger(loggerConfig, config, "[%-5p] %m %n" , ConsoleAppender.Target.SYSTEM_ERR, Level.ERROR, Level.FATAL);
		        	addStdLogger(loggerConfig, config, "[%-5p] %m %n" , ConsoleAppender.Target.SYSTEM_OUT, Level.INFO, Level.WARN);
		        }
		        // Registering under the empty name replaces the root logger configuration, and
		        // updateLoggers then points existing Logger objects, such as the static logger, at
		        // it.
		        config.addLogger("", loggerConfig);
		        logContext.updateLoggers();
		        logContext.initialize();

			}
			// The host name comes from the current configuration when one exists, otherwise from
			// the local lookup.
			String computerName = (RvConfiguration.getcurrent()!= null)
									? RvConfiguration.getcurrent().get_HOSTCOMPUTER_NAME()
									: RvConfiguration.getComputerName_Local();
			// This message goes through the new configuration, so it reaches the output file when
			// a folder was given and the file level admits INFO.
			logger.info("log started on " + computerName + " at " +fdt);

			return errorPath ;
		}
	    

		/**
	     * Dynamically register a new file appender
	     *
	     * @param root
	     *            logger config, to which the appender needs to be added to
	     * @param config
	     *            current configuration
	     * @param pattern
	     *            pattern that the appender will use
	     * @param name
	     *            name of the appender. Used as the reference when specifying
	     *            which appender to use in a message
	     * @param filePath
	     *            the file to be processed by the appender
	     * @param level
	     *            logging level
	     */
	    private static void addFileLogger(final LoggerConfig root, final Configuration config, final String  pattern, final String name, final Path filePath, final Level level)
	    {
	        // The appender receives an absolute path string.
	        final String fullPath = filePath.toAbsolutePath().toString();
	        final PatternLayout layout = PatternLayout
	                .newBuilder()
	                .withConfiguration(config)
	                .withPattern(pattern)
	                .withCharset(StandardCharsets.UTF_8)
	                .build();
	        final Appender appender = FileAppender
	                .newBuilder()
	                .setName(name)
	                .withFileName(fullPath)
	                .setLayout(layout)
	                .build();
	        // The appender is started before registration, since log4j will not pass events to an
	        // appender that has not been started.
	        appender.start();
	        config.addAppender(appender); 
	        // The level acts as the reference threshold: events less severe than it never reach
	        // this file.
	        root.addAppender(appender, level, null);
	    }

	    /**
	     * Adds a console appender, named after its target, whose filter accepts levels from
	     * minLevel (most severe) to maxLevel (least severe) and denies the rest. For example,
	     * FATAL (100) to ERROR (200) accepts just those two levels, and WARN (300) to INFO (400)
	     * accepts WARN, STAMP and INFO.
	     */
	    private static ConsoleAppender addStdLogger(final LoggerConfig root, final Configuration config, String pattern, ConsoleAppender.Target target, Level maxLevel, Level minLevel) {

			PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withCharset(StandardCharsets.UTF_8).withPattern(pattern).build();
			String name = target.name() ;
			Filter filter = LevelRangeFilter.createFilter(minLevel, maxLevel, Filter.Result.ACCEPT, Filter.Result.DENY);
			final ConsoleAppender appender = ConsoleAppender.newBuilder().setName(name)
																		.setTarget(target)
																		.setFilter(filter)
																		.setLayout(layout)
																		.build();
			appender.start();

			config.addAppender(appender);
			// maxLevel also serves as the reference threshold, matching the least severe bound of
			// the filter.
			root.addAppender(appender, maxLevel, null);
			return appender;
		}


		/**
		 * One level serves both normal and error output.
		 */
		Rvlog(final Level level, final Interpoler type) {
			this.level = level;
			this.levelErr = level;
			this.type = type;
		}

		Rvlog(final Level levelOut, final Level levelErr, final Interpoler type) {
			this.level = levelOut;
			this.levelErr = levelErr;
			this.type = type;
		}

	    static {
	        // Set up a simple configuration that logs on the console.
	        initialize(null, Level.OFF); 
	    }

		
	/**
	 * Runs only in the development environment. Stack element 1 is the caller (element 0 is this
	 * method), so the message is prefixed with the caller's class, method, file and line, and it
	 * is logged at FLASH, which the development console shows.
	 */
	public static void EclipseLog(String message) {
		if (RvDebug.isDevelopmentEnvironment())
		{
			Throwable t = new Throwable();
	        StackTraceElement[]se = t.getStackTrace();
	        logger.log(FLASH, se[1].toString() + " " + message) ;			
		}
	}

    /**
     * Retrieves the {@link Logger}  .
     *
     * @param cname a class, generally the name of the caller's class.
     * @return a new or cached logger for the category. When no configuration has been specified
     * the returned {@link Logger} instance will always be the same.
     */
	public static Logger getLogger(final String cname) {
        // Loggers fetched here fall back to the root configuration that updateContext builds
        // unless a configuration defines them separately.
        return LogManager.getLogger(cname);
    }
	
	/**
	 * release ressources 
	 * @return always {@code true}
	 */
	public static boolean release() {
		// Stopping the shared context stops its appenders, which flushes and closes the log files.
		getContext().stop();
		boolean success = true;
		logger.exit();
		return success;
	}

	/**
	 * The same retention applies to each of the four extensions; only the result of the last call
	 * is returned.
	 */
	public static boolean deleteOldestLogs(int latestLogToKeep) {
		boolean success = false;
		success = deleteOldestLogs(LOGOUTEXTENSION, latestLogToKeep);
		success = deleteOldestLogs(LOGERREXTENSION, latestLogToKeep);
		success = deleteOldestLogs(LOGSCREXTENSION, latestLogToKeep);
		success = deleteOldestLogs(LOGSTAMPEXTENSION, latestLogToKeep);
		return success;
	}

	private static boolean deleteOldestLogs(IRvFileExt logExtension,  int latestLogToKeep) {
		boolean success = false;
		if (m_logpath == null) {
			return false;
		}
		List<File> files = RvUtilFile.getFilesByExt(m_logpath.toFile(), logExtension);
		if (files.size() > latestLogToKeep) {
			int nblogstoDelete = files.size() - latestLogToKeep;
			int ctr = 0 ;
			// File ordering compares path names, and those are prefix plus a date-time stamp, so
			// with one prefix the oldest files sort first. Example: 5 files with latestLogToKeep 2
			// give nblogstoDelete 3, so ctr counts 1, 2, 3 while deleting the three oldest and the
			// method returns at 4. A value of 0 or below deletes every matching file.
			Collections.sort(files);
			for (File logfile : files) {
				if (++ctr > nblogstoDelete)
					return success;
				try {
					logfile.delete();
				} catch (Exception e) {
					logger.error("can't delete old log file: " + logfile.getAbsolutePath());
				}
			}
		}

		return success;
	}
	/**
	 * Stores nothing; callers keep the returned milliseconds and pass them to getTimeSpan_seconds,
	 * doStamp or durationSinceMilli.
	 */
	public static long setStartTimeStamp() {
		return System.currentTimeMillis();
	}

	public static double getTimeSpan_seconds(long timeStart) {
		long timeFinish = System.currentTimeMillis();
		// Example: 1500 ms elapsed gives 1.5.
		double timespan = timeFinish - timeStart ;
		timespan /= 1e3;
		return timespan;
	}

	/** to set a time stamp in logs */
	public static String doStamp(String text, long startTime) {
		// Stack element 1 is the caller, so the stamp reads caller location, text, then elapsed
		// seconds, as in "text : 1.5s". Unlike flash, it is logged in every environment.
		Throwable t = new Throwable();
        StackTraceElement[] se = t.getStackTrace();
		String s = se[1].toString() + " " + text + " : " + getTimeSpan_seconds(startTime) + "s";
		logger.log(STAMP, s);
		return s;
	}
	
	/**
	 * Same as EclipseLog: development only, caller location taken from stack element 1, logged at
	 * FLASH.
	 */
	public static void flash(String text) {
		if (RvDebug.isDevelopmentEnvironment())
		{
	       Throwable t = new Throwable();
	        StackTraceElement[] se = t.getStackTrace();
	        logger.log(FLASH, se[1].toString() + " " + text) ;
		}
	}
	// ---- console logger and stored log  ----

	public static final Level defaultLevel = Level.INFO;
	/**
	 * Used together with defaultLevel by the overloads that leave out the Interpoler or the level.
	 */
	public static final Interpoler defaultInterpoler = Interpolers.LOG;

	/**
	 * Logs a message built from the template and its arguments, at the given level.
	 */
	static void log(Level level, Interpoler interpoler, Throwable callSite, Throwable error, Marker marker, String template, Object...arguments) {
		// The static field is read once into a local.
		Logger logger = Rvlog.logger;
		// This path passes FQCN so log4j treats frames of this class as the logging boundary and
		// %F:%L name the code that called Rvlog. It also checks the level and keeps both the
		// marker and the throwable.
		if (logger instanceof ExtendedLogger) {
			ExtendedLogger el = (ExtendedLogger)logger;
			el.logIfEnabled(FQCN, level, marker, interpoler.toMessage(callSite, template, arguments), error);
		}
		else if (Rvlog.logger != null) {
			Rvlog.logger.log(level, interpoler.interpolate(template, arguments));
		}
		else {
			System.out.println(RvUtil.sprintf("%[s]%s", level.name(), interpoler.interpolate(template, arguments)));
		}
	}

	/**
	 * The overloads below fill in what is missing: no level means defaultLevel and no Interpoler
	 * means defaultInterpoler. Names ending in s use Interpolers.SPRINTF and names ending in f use
	 * Interpolers.FMT, with DEBUG, ERROR or WARN set by the name and a leading Throwable passed on
	 * as the logged error.
	 */
	public static void log(Level level, Interpoler interpoler, String template, Object...arguments) {
		log(level, interpoler, null, null, null, template, arguments);
	}

	public static void log(Level level, String template, Object...arguments) {
		log(level, defaultInterpoler, null, null, null, template, arguments);
	}

	public static void log(Interpoler interpoler, String template, Object...arguments) {
		log(defaultLevel, interpoler, null, null, null, template, arguments);
	}

	public static void log(String template, Object...arguments) {
		log(defaultLevel, defaultInterpoler, null, null, null, template, arguments);
	}

	public static void logs(String template, Object...arguments) {
		log(defaultLevel, Interpolers.SPRINTF, null, null, null, template, arguments);
	}

	public static void logf(String template, Object...arguments) {
		log(defaultLevel, Interpolers.FMT, null, null, null, template, arguments);
	}

	public static void debugs(String template, Object...arguments) {
		log(Level.DEBUG, Interpolers.SPRINTF, null, null, null, template, arguments);
	}

	public static void debugf(String template, Object...arguments) {
		log(Level.DEBUG, Interpolers.FMT, null, null, null, template, arguments);
	}

	public static void errors(Throwable problem, String template, Object...arguments) {
		log(Level.ERROR, Interpolers.SPRINTF, null, problem, null, template, arguments);
	}

	public static void errorf(Throwable problem, String template, Object...arguments) {
		log(Level.ERROR, Interpolers.FMT, null, problem, null, template, arguments);
	}

	public static void errors(String template, Object...arguments) {
		log(Level.ERROR, Interpolers.SPRINTF, null, null, null, template, arguments);
	}

	public static void errorf(String template, Object...arguments) {
		log(Level.ERROR, Interpolers.FMT, null, null, null, template, arguments);
	}

	public static void warns(Throwable problem, String template, Object...arguments) {
		log(Level.WARN, Interpolers.SPRINTF, null, problem, null, template, arguments);
	}

	public static void warnf(Throwable problem, String template, Object...arguments) {
		log(Level.WARN, Interpolers.FMT, null, problem, null, template, arguments);
	}

	public static void warns(String template, Object...arguments) {
		log(Level.WARN, Interpolers.SPRINTF, null, null, null, template, arguments);
	}

	public static void warnf(String template, Object...arguments) {
		log(Level.WARN, Interpolers.FMT, null, null, null, template, arguments);
	}
	
	public static String toString(Throwable exception)
	{
		// Null yields a fixed text instead of a trace.
		if (exception == null)
			return "Exception was NULL" ;
		
		// This header names the full class name and the message; printStack then appends the
		// simple class name and the message again on the same line.
		String message = String.format( "showing stacktrace for exception of type %s with message \"%s\""
				, exception.getClass().getName()
				, exception.getMessage());
		return exceptionToString(exception, message);
	}

	/**
	 * Get exception stack as String.
	 * @param exception the exception to print
	 * @param headerLine optional line printed before the stack
	 * @return the printed stack, including the causes
	 */
	public static String exceptionToString(@NotNull final Throwable exception, @Nullable String headerLine)
	{
		// StringWriter.close declares IOException, which is why the outer catch exists.
		try (StringWriter sw = new StringWriter())
		{
			try (PrintWriter pw = new PrintWriter(sw))
			{
				// A fresh set tracks the throwables already printed during this one call.
				printStack(exception, headerLine, pw, new HashSet<>());
				return sw.toString();
			}
		} catch (IOException e) {
			return "impossible to log exception " + exception.toString();
		}
	}

	public static String stackToString(StackTraceElement[] trace, int start, int maxLength)
	{
		try (StringWriter sw = new StringWriter())
		{
			try (PrintWriter pw = new PrintWriter(sw))
			{
				printStack(trace, pw, start, maxLength);
				return sw.toString();
			}
		} catch (IOException e) {
			return "impossible to log exception stack ";
		}	
	}
	
	private static void printStack(@NotNull final Throwable exception, String headerLine, PrintWriter pw, Set<Throwable> dejaVu)
	{
		// Throwable does not override equals, so the set compares identity. A cause chain that
		// loops back prints one marker line and stops instead of recursing forever.
		if (!dejaVu.add(exception))
		{
			pw.println("[Circular exception reference] : " + exception.toString());
			return;
		}
		// The top call may leave out the header, but each cause always receives one.
		if (headerLine != null)
		{
			pw.println(headerLine + " : " + exception.getClass().getSimpleName() + " | message : " + exception.getMessage());
		}
		StackTraceElement[] stackTrace = exception.getStackTrace();
		printStack(stackTrace, pw, 0, stackTrace.length);
		Throwable cause = exception.getCause();

		// An AsyncException prints its own extra content, and its cause is not walked here.
		if (exception instanceof AsyncException)
		{
			((AsyncException) exception).log(pw);
		}
		else if (cause != null)
		{
			String subHeader = String.format(" >>> caused by exception of type %s with message \"%s\"",
					cause.getClass().getName(), cause.getMessage());
			// The recursion shares dejaVu, so each throwable in the chain is printed at most once.
			printStack(cause, subHeader, pw, dejaVu);
		}
	}	
	
	public static void printStack(StackTraceElement[] trace, PrintWriter pw, int start, int maxLength)
	{
		// Example: a 10-element trace with start 3 and maxLength 20 clamps maxLength to 7 and
		// prints indices 3 to 9. A start past the end, or a negative maxLength, prints nothing.
		start = Math.max(0, start);
		maxLength = Math.min(maxLength, trace.length - start);
		for (int i = start; i < start + maxLength; ++i)
		{
			StackTraceElement traceElement = trace[i];
			pw.println("\tat " + traceElement);
		}
	}
	
	public static String durationSinceMilli(long startMillis)
	{
		return durationBetweenMilli(startMillis, System.currentTimeMillis());
	}
	
	public static String durationBetweenMilli(long startMillis, long currentTimeMillis)
	{	
		long duration = currentTimeMillis - startMillis;
		// A span whose end precedes its start prints as 0ms.
		if (duration < 0)
		{
			duration = 0 ;
		}
		return durationMilli(duration);
	}
	
	public static String durationMilli(long duration)
	{	
		// Under one second the raw milliseconds are returned, for example 999ms.
		if (duration < 1000)
		{
			return duration + "ms";
		}
		// Example: 3725500 ms gives totalSeconds 3725.5, minutes 62 and seconds 5.5, then hours 1
		// and minutes 2, producing "1h 2m 5.50s". The minutes unit appears whenever there are
		// hours, even as 0m.
		float totalSeconds = duration / 1000f;
		int minutes = (int) ( totalSeconds / 60.f);
		float seconds = totalSeconds - 60 * minutes;
		int hours = minutes / 60;
		minutes -= 60 * hours;
		StringBuilder sb = new StringBuilder();
		if (hours > 0)
		{
			sb.append(hours + "h ");
		}
		if (minutes > 0 || hours > 0)
		{
			sb.append(minutes + "m ");
		}
		// %.2f follows the default locale, so the decimal separator may be a comma.
		sb.append(String.format("%.2fs", seconds));
		return sb.toString();
	}
	
	public static String durationMilliSimplified(long duration)
	{	
		if (duration < 1000)
		{
			return duration + "ms";
		}
		// Same split as durationMilli; only the seconds part differs.
		float totalSeconds = duration / 1000f;
		int minutes = (int) ( totalSeconds / 60.f);
		float seconds = totalSeconds - 60 * minutes;
		int hours = minutes / 60;
		minutes -= 60 * hours;
		StringBuilder sb = new StringBuilder();
		if (hours > 0)
		{
			sb.append(hours + "h ");
		}
		if (minutes > 0 || hours > 0)
		{
			sb.append(minutes + "m ");
		}
		// Seconds keep two decimals under one minute (12.34s) and become whole from 1 to 9
		// minutes, so 425300 ms gives "7m 5s".
		if (hours == 0)
		{
			if (minutes == 0)
			{
				sb.append(String.format("%.2fs", seconds));
			}
			else if (minutes < 10)
			{
				sb.append(String.format("%ds", (int) seconds));
			}
			//seconds are dropped from ten minutes on, or when there are hours.			
		}
		return sb.toString();
	}

	/**
	 * Collects the latest log files of every kind (out, err, stamp, screen).
	 * @param nbSession number of latest files to take for each kind
	 * @return the latest log files, never {@code null}
	 */
	@NotNull
	public static File[] getLatestLogs(int nbSession) 
	{
		// Per-kind results are concatenated in the order out, err, stamp, screen; a kind with
		// fewer than nbSession files contributes nothing.
		List<File> latestFiles = new ArrayList<>();		
		latestFiles.addAll(Arrays.asList(getLatestLogs(LOGOUTEXTENSION, nbSession)));	
		latestFiles.addAll(Arrays.asList(getLatestLogs(LOGERREXTENSION, nbSession)));	
		latestFiles.addAll(Arrays.asList(getLatestLogs(LOGSTAMPEXTENSION, nbSession)));	
		latestFiles.addAll(Arrays.asList(getLatestLogs(LOGSCREXTENSION, nbSession)));	
		File[] files = new File[latestFiles.size()];
		for (int i = 0 ; i < files.length ; i++)
		{
			files[i] = latestFiles.get(i);
		}
		return  files;		
	}
	
	public static File [] getLatestLogs(IRvFileExt logExtension, int nbSession)
	{		
		if (m_logpath != null) {
			List<File> logFiles = RvUtilFile.getFilesByExt(m_logpath.toFile(), logExtension);
			// Files are returned only when at least nbSession exist. Otherwise, including when
			// nbSession is 0 or below, the result is empty rather than partial.
			if (logFiles.size() >= nbSession && nbSession > 0) { 
				File [] latestLogFiles = new File[nbSession];
				// After the ascending name sort the newest files sit at the end, so the array is
				// filled newest first: with 5 files and nbSession 2 it holds indices 4 and 3.
				Collections.sort(logFiles);
				for( int i = 0 ; i < nbSession ; i++)
				{
					latestLogFiles[i] = logFiles.get(logFiles.size() - 1 - i);
				}
				return latestLogFiles ;
			}
		}
		return new File[0] ;
	}
	
	public static Path defaultToolPath(String tool) {
		 // getenv returns null when APPDATA is unset, and Paths.get then throws
		 // NullPointerException. Otherwise the path is APPDATA, a fixed vendor folder, the tool
		 // name and the logs folder.
		 String appdata = System.getenv("APPDATA");
		 return Paths.get(appdata, "Acmeworks", tool, LOG_DEFAULT_FOLDER_NAME);
	}
	// todo faire une méthode log qui regroupe les log normaux, les logError, les logDebug et les exceptions.
	public static void logError(String header, Throwable e) {
		// The whole trace, causes included, is sent as one ERROR message; standard error is used
		// only when the logger field is null.
		String message = exceptionToString(e, header);
		if (logger != null) {
			logger.error(message);
		}
		else {
			System.err.println(message);
		}
	}

	// todo faire une méthode log qui regroupe les log normaux, les logError, les logDebug et les exceptions.
	public static void logDebug(String header, Throwable e) {
		// Same as logError, but at DEBUG, falling back to standard output.
		String message = exceptionToString(e, header);
		if (logger != null) {
			logger.debug(message);
		}
		else {
			System.out.println(message);
		}
	}

	/**
	 * Fixed per instance by the constructors: printLn logs at level, printErr logs at levelErr,
	 * and both format their text through type.
	 */
	private final Level level;
	private final Level levelErr;
	private final Interpoler type;

	@Override
	public void printLn(String template, Object...args) {
		log(level, type, null, null, null, template, args);
	}

	@Override
	public void printErr(Throwable problem, String template, Object...args) {
		log(levelErr, type, null, problem, null, template, args);
	}

	/**
	 * Interpolates the text without logging it, using the same Interpoler the instance logs with.
	 */
	String format(String template, Object...args) {
		return type.interpolate(template, args);
	}

}
