/*
 * Tests the trace Logger in its java.util.logging mode and its console mode. In java.util.logging
 * mode, records are captured by a handler attached to the com.ibm.pvcws.osgi and com.ibm.pvcws.wss
 * loggers; in console mode, output is captured by pointing System.out at a byte buffer. Logger
 * keeps its mode, level and output stream in static state, so tearDown puts every shared setting
 * back before the next test. Tests that check start-up behaviour load a fresh copy of the class
 * with load() and reach it only by reflection.
 */
package com.ibm.pvcws.internal.trace;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggerTest {
	private static final java.util.logging.Logger osgi = java.util.logging.Logger.getLogger("com.ibm.pvcws.osgi");
	private static final java.util.logging.Logger wss = java.util.logging.Logger.getLogger("com.ibm.pvcws.wss");
	private static final String nl = System.getProperty("line.separator");

	/**
	 * Every record the handler receives is kept here in publish order, so tests read it by index.
	 */
	private final List<LogRecord> records = new ArrayList<LogRecord>();
	private final Handler handler = new Handler() {
		public void publish(LogRecord record) {
			records.add(record);
		}
		public void flush() {
		}
		public void close() {
		}
	};
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		osgi.addHandler(handler);
		wss.addHandler(handler);
		// Without this, each captured record would also reach the root logger's console handler.
		osgi.setUseParentHandlers(false);
		wss.setUseParentHandlers(false);
		// Autoflush makes each console-mode line show up in the buffer as soon as it is printed.
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void tearDown() {
		System.clearProperty("logredirector.level");
		System.setOut(stdout);
		osgi.removeHandler(handler);
		wss.removeHandler(handler);
		osgi.setUseParentHandlers(true);
		wss.setUseParentHandlers(true);
		// Clearing the levels lets the loggers inherit again, because a level left here by one
		// test or by Logger's initializer would decide the start-up level of the next fresh load.
		osgi.setLevel(null);
		wss.setLevel(null);
		Logger.isJavaUtilLogger = true;
		Logger.setOutput(System.err);
	}

	/** Loads Logger afresh, so that its static initializer runs again. */
	private static Class<?> load() throws Exception {
		// The loader has a null parent and only Logger's code location, so it defines the class
		// anew instead of returning the copy already loaded, and initialize=true runs the static
		// initializer; java.util.logging comes from the bootstrap loader, so the fresh copy still
		// sees the same osgi and wss loggers.
		URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
		return Class.forName(Logger.class.getName(), true, new URLClassLoader(new URL[] {classes}, null));
	}

	private static Object call(Class<?> c, String method) throws Exception {
		// Only static methods with no arguments are called here, and their results come back
		// boxed, which is why assertEquals compares them with an int or boolean.
		return c.getMethod(method).invoke(null);
	}

	@Test
	public void startLevelFromProperty() throws Exception {
		String[] names = {"SEVERE", "WARNING", "INFO", "FINEST"};
		for (int i = 0; i < names.length; i++) {
			System.setProperty("logredirector.level", names[i]);
			Class<?> c = load();
			// Each name maps to its index plus one, so "INFO" at index 2 gives level 3, and that
			// same level is put on both loggers.
			assertEquals(i + 1, call(c, "getLevel"));
			assertEquals(names[i], osgi.getLevel().getName());
			assertEquals(names[i], wss.getLevel().getName());
			assertEquals(i >= 2, call(c, "isInfoLogged"));
			assertEquals(i >= 3, call(c, "isDebugLogged"));
		}
		osgi.setLevel(null);
		wss.setLevel(null);
		// A lowercase name yields level 0 and leaves both loggers unset.
		System.setProperty("logredirector.level", "info");
		assertEquals(0, call(load(), "getLevel"));
		assertNull(osgi.getLevel());
		assertNull(wss.getLevel());
	}

	@Test
	public void startLevelFromLoggingConfiguration() throws Exception {
		// With the property cleared, the start-up level comes from the configured levels: osgi's
		// INFO wins over wss's FINEST, and wss is then lowered to INFO.
		osgi.setLevel(Level.INFO);
		wss.setLevel(Level.FINEST);
		assertEquals(Logger.LOG_INFO, call(load(), "getLevel"));
		assertEquals(Level.INFO, wss.getLevel());

		osgi.setLevel(null);
		wss.setLevel(Level.FINEST);
		assertEquals(Logger.LOG_DEBUG, call(load(), "getLevel"));

		osgi.setLevel(null);
		wss.setLevel(null);
		// With neither logger configured, WARNING is the default; it is put on both loggers, and
		// an info message is then dropped.
		Class<?> c = load();
		assertEquals(Logger.LOG_WARNING, call(c, "getLevel"));
		assertEquals(Level.WARNING, osgi.getLevel());
		assertEquals(Level.WARNING, wss.getLevel());
		c.getMethod("log", int.class, String.class).invoke(null, Logger.LOG_INFO, "info msg");
		assertTrue(records.isEmpty());
	}

	@Test
	public void setLevelChangesWhatIsLogged() {
		Logger.setLevel(Logger.LOG_ERROR);
		Logger.log(Logger.LOG_WARNING, "warn msg");
		assertTrue(records.isEmpty());
		assertFalse(Logger.isInfoLogged());

		Logger.setLevel(Logger.LOG_DEBUG);
		assertTrue(Logger.isDebugLogged());
		Logger.log(Logger.LOG_DEBUG, "debug msg");
		assertEquals(Level.FINEST, records.get(0).getLevel());
	}

	@Test
	public void plainMessage() {
		Logger.log(Logger.LOG_WARNING, "warn msg");
		assertEquals("com.ibm.pvcws.osgi", records.get(0).getLoggerName());
		assertEquals(Level.WARNING, records.get(0).getLevel());
		assertEquals("warn msg", records.get(0).getMessage());

		Logger.isJavaUtilLogger = false;
		Logger.setLevel(Logger.LOG_WARNING);
		Logger.log(Logger.LOG_INFO, "info msg");
		Logger.log(Logger.LOG_WARNING, "warn msg");
		// The count stays at one, so console mode writes only to System.out and publishes no
		// record.
		assertEquals(1, records.size());
		assertEquals("WARNING: warn msg" + nl, console.toString());
	}

	@Test
	public void messageWithException() {
		Exception exc = new Exception("boom");
		Logger.log(Logger.LOG_ERROR, "severe msg", exc);
		Logger.log(Logger.LOG_WARNING, "warn msg", exc);
		// The cast selects the Throwable overload, with a null exception.
		Logger.log(Logger.LOG_WARNING, "plain msg", (Throwable) null);
		assertSame(exc, records.get(0).getThrown());
		// Only the error-level record keeps its exception; the warning passed with the same
		// exception carries none.
		assertNull(records.get(1).getThrown());
		assertEquals("warn msg", records.get(1).getMessage());
		assertEquals("plain msg", records.get(2).getMessage());

		Logger.isJavaUtilLogger = false;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		Logger.setOutput(new PrintStream(trace, true));
		Logger.log(Logger.LOG_ERROR, "severe msg", exc);
		// printStackTrace output starts with the exception's toString, which shows the trace went
		// to the stream given to setOutput.
		assertTrue(trace.toString().startsWith("java.lang.Exception: boom"));
	}

	@Test
	public void securityMessage() {
		Logger.log(Logger.LOG_ERROR, "com.example.SecurityManagerImpl", "sec msg");
		assertEquals("com.ibm.pvcws.wss", records.get(0).getLoggerName());
		assertEquals("sec msg", records.get(0).getMessage());

		Logger.isJavaUtilLogger = false;
		Logger.setLevel(Logger.LOG_WARNING);
		Logger.log(Logger.LOG_INFO, "com.example.Other", "info msg");
		Logger.log(Logger.LOG_ERROR, "com.example.SecurityManagerImpl", "sec msg");
		Logger.log(Logger.LOG_WARNING, "Auth", "warn msg");
		// The caller column is padded to 15 characters and the level to 10, and the info message
		// is dropped because it is below WARNING.
		assertEquals("SecurityManager: SEVERE    : sec msg" + nl
				+ "Auth           : WARNING   : warn msg" + nl, console.toString());
	}

	@Test
	public void securityMessageFromManyThreads() throws Exception {
		// a fresh Logger each round starts with an empty date stack, where threads could pop it empty
		osgi.setLevel(Level.SEVERE);
		final List<Throwable> failures = new ArrayList<Throwable>();
		for (int round = 0; round < 100 && failures.isEmpty(); round++) {
			final Method log = load().getMethod("log", int.class, String.class, String.class);
			Thread[] threads = new Thread[4];
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new Thread() {
					public void run() {
						try {
							for (int j = 0; j < 2000; j++) {
								log.invoke(null, Logger.LOG_DEBUG, "com.example.Caller", "debug msg");
							}
						} catch (Exception e) {
							synchronized (failures) {
								// getCause unwraps the InvocationTargetException so that the
								// Logger's own throwable is what gets recorded.
								failures.add(e.getCause());
							}
						}
					}
				};
				threads[i].start();
			}
			for (int i = 0; i < threads.length; i++) {
				threads[i].join();
			}
		}
		// Comparing the string form puts any collected failures into the assertion message.
		assertEquals("[]", failures.toString());
	}

	@Test
	public void javaUtilLoggingBridge() {
		assertEquals(Level.SEVERE, Logger.intToLevel(Logger.LOG_ERROR));
		assertEquals(Level.WARNING, Logger.intToLevel(Logger.LOG_WARNING));
		assertEquals(Level.INFO, Logger.intToLevel(Logger.LOG_INFO));
		assertEquals(Level.FINEST, Logger.intToLevel(Logger.LOG_DEBUG));
		// Values outside the four levels have no matching Level.
		assertNull(Logger.intToLevel(0));
		assertNull(Logger.intToLevel(5));

		java.util.logging.Logger given = java.util.logging.Logger.getAnonymousLogger();
		given.setUseParentHandlers(false);
		given.setLevel(Level.FINEST);
		given.addHandler(handler);
		Logger.javaUtilLogger(given, Level.FINEST, "finest msg", new Exception());
		assertEquals(Level.FINEST, records.get(0).getLevel());
		assertEquals("finest msg", records.get(0).getMessage());
		// Even though an exception is passed, no thrown value reaches the record at FINEST.
		assertNull(records.get(0).getThrown());
	}

	@Test
	public void fixedLength() {
		assertEquals("abc  ", Logger.toFixedLength("abc", 5));
		assertEquals("abc", Logger.toFixedLength("abcdef", 3));
		// Null and empty input both come back as spaces of the requested width.
		assertEquals("  ", Logger.toFixedLength(null, 2));
		assertEquals("  ", Logger.toFixedLength("", 2));
	}

	@Test
	public void timeZoneOffset() {
		// -21600000 ms is -6 h and 19800000 ms is 5.5 h; -17762000 ms is 4 h 56 min 2 s, so
		// seconds appear in the result only when they are not zero.
		assertEquals("-06:00", Logger.tzOffset2Str(-21600000));
		assertEquals("+05:30", Logger.tzOffset2Str(19800000));
		assertEquals("-04:56:02", Logger.tzOffset2Str(-17762000));
	}
}
