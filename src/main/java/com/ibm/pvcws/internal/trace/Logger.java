package com.ibm.pvcws.internal.trace;

import java.io.PrintStream;
import java.util.Date;
import java.util.Stack;
import java.util.logging.Level;

/**
 * <p>Logger that forwards messages to java.util.logging, or prints
 * them to the console when java.util.logging is not available.
 * You can turn the messages on/off by specifying the level.
 * The default level is WARNING.</p>
 */
public class Logger {
	/**
	 * Level 1 is for severe error.
	 */
	public static final int LOG_ERROR = 1;
	/** 
	 * Level 2 is slightly less serious error than level 1.
	 */
	public static final int LOG_WARNING = 2;
	/** 
	 * Level 3 is to display useful information.
	 */
	public static final int LOG_INFO = 3;

	/** 
	 * Level 4 is to display the debugging information.
	 */
	public static final int LOG_DEBUG = 4;
	
	/**
	 * For the java.util.Logging level.
	 */
	public static final String SEVERE = "SEVERE";
	public static final String WARNING = "WARNING";
	public static final String INFO = "INFO";
	public static final String FINEST = "FINEST";
	
	private static int _level;

	private static Stack dateStack = new Stack ();
	private static boolean infoLogged = false;
	private static boolean debugLogged = false;
	
	public static boolean isJavaUtilLogger = true;

	static public java.util.logging.Logger logger = null;
	static public java.util.logging.Logger securityLogger = null;
	
	// initialize the logger and logging level
	static {
		String levelInput = System.getProperty("logredirector.level");
		try {
			// fall back to console output if java.util.logging is missing
			Class.forName("java.util.logging.Level");
			logger = java.util.logging.Logger.getLogger("com.ibm.pvcws.osgi");
			securityLogger = java.util.logging.Logger.getLogger("com.ibm.pvcws.wss");
			 
			if (levelInput == null) {
				String level = null;
				if (logger.getLevel() != null) {
					level = logger.getLevel().getName();
				}
				if (level == null && securityLogger.getLevel() != null) {
					level = securityLogger.getLevel().getName();
				}
				
				if (level != null) {
					if (level.equals(SEVERE)) {
						_level = LOG_ERROR;
					}
					else if (level.equals(WARNING)) {
						_level = LOG_WARNING;
					}
					else if (level.equals(INFO)) {
						_level = LOG_INFO;
					}
					else if (level.equals(FINEST)) {
						_level = LOG_DEBUG;
					}
					
					setLogginglevel(_level);
				}
				else {
					// the default level is warning
					_level = LOG_WARNING;
					setLogginglevel(_level);
				}
			}
			else {
				// Names must match exactly and are case-sensitive. Any other value leaves _level
				// at 0 and does not change the java.util.logging levels.
				if (levelInput.equals(SEVERE)) {
					_level = LOG_ERROR;
					setLogginglevel(_level);
				}
				else if (levelInput.equals(WARNING)) {
					_level = LOG_WARNING;
					setLogginglevel(_level);
				}
				else if (levelInput.equals(INFO)) {
					_level = LOG_INFO;
					setLogginglevel(_level);
				}
				else if (levelInput.equals(FINEST)) {
					_level = LOG_DEBUG;
					setLogginglevel(_level);
				}
			}
		}
		catch (ClassNotFoundException e) {
			isJavaUtilLogger = false;

			// A property value other than the four level names leaves _level at 0, so console mode
			// prints nothing, since every level is at least LOG_ERROR.
			setLevelFromProperty(levelInput);

			// setLogginglevel cannot be used here because both java.util.logging loggers are still
			// null, so the flags are set directly.
			infoLogged = _level >= LOG_INFO;
			debugLogged = _level >= LOG_DEBUG;
		}
	}	

	/**
	 * Get the logging level defined in the property
	 * Set the global level also.
	 */
	private static void setLevelFromProperty(String levelInput) {
		if (levelInput == null) {
			_level = LOG_WARNING;
			return;
		}

		if (levelInput.equals(SEVERE))
			_level = LOG_ERROR;
		else if (levelInput.equals(WARNING))
			_level = LOG_WARNING;
		else if  (levelInput.equals(INFO))
			_level = LOG_INFO;
		else if  (levelInput.equals(FINEST))
			_level = LOG_DEBUG;
	}
	
	/** 
	 * Set the logging level for both java.util.logging loggers
	 */
	private static void setLogginglevel(int level) {
		logger.setLevel(intToLevel(level));
		securityLogger.setLevel(intToLevel(level));

		// These flags back isInfoLogged and isDebugLogged, so callers can skip building messages.
		infoLogged = level >= LOG_INFO;
		debugLogged = level >= LOG_DEBUG;
	}
	
	/**
	 * Current logger level.
	 */
	public static int getLevel() {
		return _level;
	}

	/**
	 * Change the level, for both java.util.logging loggers and the
	 * isInfoLogged/isDebugLogged flags as well.
	 */
	public static void setLevel(int level) {
		_level = level;
		setLogginglevel(level);
	}

	private static PrintStream out = System.err;
	
	/**
	 * Change the destination of stack traces printed
	 * when java.util.logging is not used.
	 */
	public static void setOutput(PrintStream out) {
		Logger.out = out;
	}

	/**
	 * Return the PrintStream used for stack traces
	 * when java.util.logging is not used.
	 */
	public static PrintStream getOutput() {
		return out;
	}

	/**
	 * Log for the OSGi bundle 
	 */
	public static void log(int level, String msg) {
		// With java.util.logging the level check is left to the java.util.logging loggers, so only
		// console output is filtered against _level here.
		if (!isJavaUtilLogger && level > _level) {
			return;  // nothing to do if not within output level.    
		}		
				
		StringBuffer b = new StringBuffer();
		b.append(levelString(level));
		b.append(": ");
		b.append(msg);
		if (isJavaUtilLogger) {
			javaUtilLogger(logger, intToLevel(level), msg, null);
		} else {
			System.out.println(b.toString());
		}
		
	}
	
	/**
	 * In console mode, a non-null exception prints only its stack trace to out. The message is not
	 * printed and the level is not checked.
	 */
	public static void log(int level, String msg, Throwable exc) {
		if (exc != null ) {
			if(isJavaUtilLogger) {
				javaUtilLogger(logger, intToLevel(level), msg, exc);
			} else {
				exc.printStackTrace(out);
			}
		} else {
			log(level, msg);
		}
	}
	
	private static String levelString(int level) {
		String s;

		switch (level) {
		case LOG_ERROR: s = SEVERE; break;
		case LOG_WARNING : s = WARNING; break;
		case LOG_INFO : s = INFO; break;
		case LOG_DEBUG : s = FINEST; break;
		default: s = "?????";
		}

		return s;
	}
	
	private static String int2str(int i) {
		StringBuffer sb = new StringBuffer();
		// Pads 0 to 9 to two digits. Negative values are not padded.
		if (i>=0 && i<=9) {
			sb.append('0');
		}
		sb.append(Integer.toString(i));
		return sb.toString();
	}
	
	/**
	 * determine time zone offset from current
	 * @param milli milliseconds (negative for west)
	 * @return string for offset, eg. -06:00
	 */
	static String tzOffset2Str(int milli) {
		// For example, -21600000 ms gives 6 h 0 min and "-06:00", and 19800000 ms gives "+05:30".
		// Seconds appear only when nonzero, as two digits like the others.
		int totalsec = Math.abs(milli)/1000;
		int hr   = totalsec / 3600;
		totalsec = (totalsec - (3600*hr));
		int min  = totalsec / 60;
		int sec  = totalsec - (60 * min);
		StringBuffer sb = new StringBuffer();
		sb.append((milli < 0) ? '-' : '+');
		sb.append(int2str(hr)).append(":").append(int2str(min)); 
		if (sec > 0) {
			sb.append(":").append(int2str(sec));
		}

		return sb.toString();
	}

	public static boolean isInfoLogged() {
		return infoLogged;
	}
	public static boolean isDebugLogged() {
		return debugLogged;
	}		

	/**
	 * The stack lets one Date be reused across calls. A new one is created only when the stack is
	 * empty.
	 */
	private static synchronized Date popDate () {
		Date date;
		if (dateStack.empty()) {
			date = new Date();
		}
		else {
			date = (Date)dateStack.pop();
		}

		return date;
	}

	private static void pushDate (Date date) {
		dateStack.push(date);
	}
	
	public static String toFixedLength(String what, int len) {
		String out = null;
		if(what!=null && what.length()!= 0) {
			out = what;
		} else {
			out = ""; // avoid a null-pointer exception
		}
		// A null or empty input becomes len blanks. A longer input is cut to len characters, and a
		// negative len makes substring throw.
		int diff = len - out.length();
		if((diff >= 0)) {
			StringBuffer sb = new StringBuffer();
			sb.append(out);
			for(int i=0;i<diff;i++){
				sb.append(" ");
			}
			out = sb.toString();
		} else {
			out = out.substring(0, len);
		}
		return out;
	}
	
	/**
	 *  Caller is ClassName. Log for the security logger.
	 * @param level Logging level
	 * @param caller class name of the caller
	 * @param msg message to log
	 */
	public static void log(int level, String caller, String msg) {
		if(!isJavaUtilLogger && level > _level) {
			return;
		}
		
		// Entries look like: caller: level: message
		StringBuffer sb = new StringBuffer();
		Date d = popDate();
		d.setTime(System.currentTimeMillis());
		pushDate(d);
		// caller must be non-null. Only the part after the last dot is kept, and a name starting
		// with its only dot is kept whole.
		int index = caller.lastIndexOf('.');
		if (index > 0) {
			caller = caller.substring(index+1);
		}
		// A width of 15 keeps the caller column aligned, so "SecurityManagerImpl" becomes
		// "SecurityManager".
		caller = Logger.toFixedLength(caller, 15);
		sb.append(caller);
		sb.append(": ");	
		sb.append(toFixedLength(levelString(level), 10));
		sb.append(": ");
		sb.append(msg);
		if (isJavaUtilLogger) {
			javaUtilLogger(securityLogger, intToLevel(level), msg, null);
		} else {
			System.out.println(sb.toString());
		}
	}
	
	public static Level intToLevel(int level) {
		Level output = null;
		if (level == LOG_ERROR) {
			output = Level.SEVERE;
		} else if (level == LOG_WARNING) {
			output = Level.WARNING;
		} else if (level == LOG_INFO) {
			output = Level.INFO;
		} else if (level == LOG_DEBUG) {
			output = Level.FINEST;
		}

		return output;
	}
	
	public static void javaUtilLogger(java.util.logging.Logger logger, Level level, String msg, Throwable t) {
		// logged the exception only if it is severe level.		
		if (level.equals(Level.SEVERE)) {
			if(t==null)
			   logger.severe(msg);
			else
			   logger.log(level, msg, t);
		} else if (level.equals(Level.WARNING)) {
			logger.warning(msg);
		} else if (level.equals(Level.INFO)) {
			logger.info(msg);
		} else if (level.equals(Level.FINEST)) {
			logger.finest(msg);
		} 
	}

}
