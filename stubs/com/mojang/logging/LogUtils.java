// Stand-in for Mojang's LogUtils and the host's log backend: a logger named after the calling class
// that writes "[LEVEL] [name]: message" lines, with a throwable's stack trace, to standard error.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

public class LogUtils {
    public static Logger getLogger() {
        // Named by the caller's simple class name and writing to standard error, whereas Mojang's
        // LogUtils gets an SLF4J logger named by the caller's full class name.
        return new ConsoleLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass().getSimpleName());
    }

    private static final class ConsoleLogger extends LegacyAbstractLogger {
        ConsoleLogger(String name) {
            this.name = name;
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] arguments, Throwable throwable) {
            String line = "[" + level + "] [" + name + "]: " + MessageFormatter.basicArrayFormat(message, arguments);
            synchronized (System.err) {
                System.err.println(line);
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        }
    }
}
