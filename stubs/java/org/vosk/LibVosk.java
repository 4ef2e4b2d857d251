/*
 * Stand-in for the Vosk offline speech engine's native entry point (org.vosk.LibVosk): no served
 * package runs on both Arm and x86, so there is no native library to configure. setLogLevel does
 * nothing.
 */
package org.vosk;

public class LibVosk {

    private LibVosk() { }

    public static void setLogLevel(LogLevel level) { }
}
