package org.app.client.core.util.logging;

/**
 * A log sink: messages are given by a module code (sigla), an index and a message key.
 */
public interface Logger {
    void warning(String _sigla, String _index, String _message, Object[] argvs);

    void debug(String _sigla, String _index, String _message);

    void debug(String _sigla, String _index, String _message, Object[] argvs);

    void configure(String _message);

    void log(String _sigla, String _index, String _message, Object[] argvs);

    void trace(String _sigla, String _index, String _message);

    void warning(String _sigla, String _index, String _message);

    void log(String _sigla, String _index, String _message, Object[] argvs, Throwable throwable);

    /**
     * Lets callers check a level before building argvs for a message that would not be logged.
     */
    boolean isLoggable(int _level);
}
