/*
 * Writes trace messages to the log4j root logger on behalf of one class. Each call first logs a
 * location line naming the nearest stack frame of that class. It then logs each argument on its
 * own tab-indented line, at the level that matches the method.
 */
package br.gov.pb.mp.framework.persistence.util;

import org.apache.log4j.Logger;

public class TraceLogger {

	public static final String ENTERING = "ENTERING";
	public static final String EXITING = "EXITING";
	public static final String EXCEPTION = "EXCEPTION";

	protected static final Logger logger = Logger.getRootLogger();
	private String className;

	public TraceLogger(Class<?> clazz) {
		className = clazz.getName();
	}

	public void exception(Object msg, Throwable exc) {
		writeCurrent("(EXCEPTION) ");

		try {
			if (msg == null) {
				// Concatenation turns a null cause into the text "null".
				msg = exc.getCause() + "";
			}
			logger.error(msg, exc);
		} catch (Exception e) {
			logger.error("Logger error!");
		}
	}

	public void exception(Throwable exc) {

		// A throwable with no message gets its cause's text instead.
		exception(exc.getMessage(), exc);
	}

	private void writeCurrent(String id) {
		StackTraceElement element = getCurrentElement();

		// If no frame of the class is on the stack, the location line is skipped.
		if (element != null) {
			logger.info(id + element);
		}
	}

	private StackTraceElement getCurrentElement() {
		Thread thread = Thread.currentThread();
		StackTraceElement[] elements = thread.getStackTrace();

		// Frames run from the innermost call outward, so the first match is the most recent call
		// in the class.
		for (StackTraceElement element : elements) {
			if (element.getClassName().equals(className)) {
				return element;
			}
		}
		return null;
	}

	public void log(Object... objs) {
		writeCurrent("");
		logInfo(objs);
	}

	private void logInfo(Object... objs) {
		if (objs == null)
			return;

		for (Object obj : objs) {
			logger.info("\t" + obj);
		}
	}

	public void warning(Object... objs) {
		writeCurrent("");

		if (objs == null)
			return;

		for (Object obj : objs) {
			logger.warn("\t" + obj);
		}
	}

	public void fatal(Object... objs) {
		writeCurrent("(FATAL)");

		if (objs == null)
			return;

		for (Object obj : objs) {
			logger.fatal("\t" + obj);
		}
	}

	public void entering(Object... objs) {
		writeCurrent("(ENTERING) ");
		logInfo(objs);
	}

	public void exiting(Object... objs) {
		writeCurrent("(EXITING) ");
		logInfo(objs);
	}

	public static TraceLogger getLogger(Class clazz) {
		return new TraceLogger(clazz);
	}
}
