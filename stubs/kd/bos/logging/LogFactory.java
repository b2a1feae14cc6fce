/* Stand-in for the host platform's log factory (not the platform's code): one SLF4J logger a class. */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(LoggerFactory.getLogger(type));
    }
}
