// Replacement for the Tulo engage tracker SDK (adeprimo.com.tuloengagetracker, not on Maven Central): its log level.
// VERBOSE logs each event the tracker sends.
package adeprimo.com.tuloengagetracker.utils;

public enum LogLevel {
    VERBOSE
}
