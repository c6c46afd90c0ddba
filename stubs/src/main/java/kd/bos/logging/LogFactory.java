// Stand-in for the host platform's logging API: writes to stderr, debug only with -Dlog.debug=true.
package kd.bos.logging;

import java.time.LocalTime;

public class LogFactory {

    public static Log getLog(Class<?> c) {
        return getLog(c.getSimpleName());
    }

    /**
     * Loggers in this stub print to System.err; debug lines appear only when the log.debug system
     * property is true.
     */
    public static Log getLog(String name) {
        return new Log() {
            public void debug(String msg) { if (Boolean.getBoolean("log.debug")) write("DEBUG", msg, null); }
            public void debug(String msg, Object... args) { if (Boolean.getBoolean("log.debug")) write("DEBUG", format(msg, args), last(args)); }
            public void info(String msg) { write("INFO", msg, null); }
            public void info(String msg, Object... args) { write("INFO", format(msg, args), last(args)); }
            public void warn(String msg) { write("WARN", msg, null); }
            public void warn(String msg, Throwable t) { write("WARN", msg, t); }
            public void warn(String msg, Object... args) { write("WARN", format(msg, args), last(args)); }
            public void error(String msg) { write("ERROR", msg, null); }
            public void error(Throwable t) { write("ERROR", String.valueOf(t), t); }
            public void error(String msg, Throwable t) { write("ERROR", msg, t); }
            public void error(String msg, Object... args) { write("ERROR", format(msg, args), last(args)); }

            private void write(String level, String msg, Throwable t) {
                System.err.println(LocalTime.now() + " " + level + " " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }
        };
    }

    private static Throwable last(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String format(String msg, Object[] args) {
        if (msg == null || args == null) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(msg.substring(from)).toString();
    }
}
