/*
 * Declares a chainable message builder: a caller starts a message, adds name/value pairs,
 * sections, text and exceptions, then writes it with log at a level under a class name. The
 * is...Loggable methods let a caller test a level before building anything.
 */
package com.ellefen.portal.api;

import java.util.logging.Level;

/**
 * Builds a log message of bracketed name/value pairs and sections, then logs it.
 * Every builder method returns this logger, so calls can be chained.
 */
public interface LoggerAPI {

    LoggerAPI startLogMessage();

    LoggerAPI startLogMessage(String header);

    LoggerAPI startLogMessage(boolean success, long sinceTimeInMilliseconds);

    LoggerAPI addLogPair(String name, String value);

    LoggerAPI addLogPair(String name, boolean value);

    LoggerAPI addLogPair(String name, Object value);

    LoggerAPI addLogPair(String name, String[] list);

    LoggerAPI addSection(String sectionName);

    LoggerAPI endSection();

    LoggerAPI addText(CharSequence cs);

    LoggerAPI addText(char ch);

    LoggerAPI addText(long l);

    LoggerAPI addText(CharSequence... cs);

    LoggerAPI addException(Throwable e, boolean includeStacktrace);

    boolean isLoggable(Level logLevel);

    boolean isSevereLoggable();

    boolean isWarningLoggable();

    boolean isInfoLoggable();

    boolean isConfigLoggable();

    boolean isFineLoggable();

    boolean isFinerLoggable();

    boolean isFinestLoggable();

    void log(Level level, String className);

    void log(Level logLevel, String className, Throwable throwable);

    /**
     * Deprecated overload that takes the message text as a ready-made character sequence.
     */
    @Deprecated
    void log(Level logLevel, String className, CharSequence messageSeq);
}
