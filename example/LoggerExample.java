import com.ibm.pvcws.internal.trace.Logger;

/**
 * Uses the trace Logger as a caller would. After the build, run from the project's root:
 * java -cp target/classes example/LoggerExample.java
 */
public class LoggerExample {
	public static void main(String[] args) {
		// java.util.logging mode: records go to the com.ibm.pvcws.osgi and com.ibm.pvcws.wss loggers
		System.out.println("start-up level: " + Logger.getLevel());
		Logger.log(Logger.LOG_ERROR, "severe message");
		Logger.log(Logger.LOG_WARNING, "warning message");
		Logger.log(Logger.LOG_INFO, "info message");
		Logger.setLevel(Logger.LOG_INFO);
		System.out.println("level " + Logger.getLevel() + ", info logged: " + Logger.isInfoLogged());
		Logger.log(Logger.LOG_INFO, "info message after setLevel(LOG_INFO)");
		Logger.log(Logger.LOG_WARNING, "com.example.SecurityManagerImpl", "security message");
		Logger.log(Logger.LOG_ERROR, "severe message with its exception", new IllegalStateException("example"));

		// console mode: messages go to System.out, stack traces to the stream given to setOutput
		Logger.isJavaUtilLogger = false;
		Logger.setOutput(System.out);
		Logger.log(Logger.LOG_WARNING, "console warning");
		Logger.log(Logger.LOG_DEBUG, "console debug message");
		Logger.log(Logger.LOG_ERROR, "com.example.SecurityManagerImpl", "console security message");
		Logger.log(Logger.LOG_ERROR, "console exception", new IllegalStateException("example"));
	}
}
