/* Stand-in for the platform's Log: writes through java.util.logging, "{}" filled from the args, a trailing Throwable logged with its stack. */
package kd.bos.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    public void debug(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    public void info(String message) {
        log(Level.INFO, message);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void warn(String message) {
        log(Level.WARNING, message);
    }

    public void warn(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public void warn(String message, Throwable thrown) {
        log(Level.WARNING, message, thrown);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public void error(String message, Throwable thrown) {
        log(Level.SEVERE, message, thrown);
    }

    private void log(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = message.indexOf("{}", from)) >= 0) {
            text.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
