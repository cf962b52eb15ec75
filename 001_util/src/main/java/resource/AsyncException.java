/*
 * Carries a failure from loading a resource asynchronously. It holds the resource, the exception
 * and a throwable that records the call site. The log methods report cancellations as a single
 * info line. Any other failure gets a multi-line error report.
 */
package resource;

import java.io.PrintWriter;
import java.util.concurrent.CancellationException;

import javax.management.RuntimeErrorException;

import org.apache.logging.log4j.Logger;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

public class AsyncException extends RuntimeException {

	@NotNull public final Throwable callSite;
	@NotNull public final Exception exception;
	@NotNull private final Resource<?> resource;

	AsyncException(@NotNull Resource<?> res, @NotNull Throwable site, @NotNull Exception ex) {
		resource = res;
		exception = ex;
		callSite = site;
	}

	AsyncException(@NotNull Resource<?> res, @NotNull Throwable site, @NotNull Error err) {
		// Errors are wrapped in a RuntimeErrorException, so the exception field always holds an
		// Exception.
		this(res, site, new RuntimeErrorException(err, err.getMessage()));
	}

	/**
	 * Chooses the constructor by the kind of throwable.
	 */
	public static RuntimeException wrap(Resource<?> res, Throwable throwable, Throwable callSite) {
		if(throwable instanceof Error)
			return new AsyncException(res, callSite, (Error)throwable);
		else if(throwable instanceof Exception)
			return new AsyncException(res, callSite, (Exception)throwable);
		// A Throwable that is neither an Error nor an Exception becomes the cause of an
		// UnsupportedOperationException.
		return new AsyncException(res, callSite, new UnsupportedOperationException("unknown type of problem", throwable));
	}

	public void log(Logger logger) {
		if(isCancellation()) {
			logger.info("loading resource asynchronously was cancelled : "+resource.toString());
			return;
		}
		logger.error("Error loading resource asynchronously");
		logger.error(">> "+resource.toString());
		logger.error(RvUtil.sprintf(">> Error was : %s", exception));
		logger.error(Rvlog.exceptionToString(callSite,">> Asynchronous call site was :"));
	}

	public void log(PrintWriter logger) {
		if(isCancellation()) {
			logger.append("loading resource asynchronously was cancelled : "+resource.toString());
			return;
		}
		logger.append("Error loading resource asynchronously");
		logger.append(">> "+resource.toString());
		logger.append(RvUtil.sprintf(">> Error was : %s", exception));
		logger.append(Rvlog.exceptionToString(callSite,">> Asynchronous call site was :"));
	}

	private boolean isCancellation() {
		// Checks the exception and its direct cause only, not deeper causes.
		return exception instanceof CancellationException || exception.getCause() instanceof CancellationException;
	}
}
