/*
 * Stand-in for the Vosk offline speech engine's log levels (org.vosk.LogLevel): the real library
 * cannot be run here (see Recognizer). Only the names exist; nothing is logged.
 */
package org.vosk;

public enum LogLevel {
    WARNINGS,
    INFO,
    DEBUG
}
