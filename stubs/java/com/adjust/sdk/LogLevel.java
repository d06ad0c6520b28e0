// Stand-in for Adjust's LogLevel (adjust-android 4.x): the level this app sets.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE here; Adjust's LogLevel also has quieter levels such as INFO.
     */
    VERBOSE
}
