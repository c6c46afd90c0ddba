// Stand-in for the host platform's logging API.
package kd.bos.logging;

public interface Log {
    void debug(String msg);
    void debug(String msg, Object... args);
    void info(String msg);
    void info(String msg, Object... args);
    void warn(String msg);
    void warn(String msg, Throwable t);
    void warn(String msg, Object... args);
    void error(String msg);
    void error(Throwable t);
    void error(String msg, Throwable t);
    void error(String msg, Object... args);
}
