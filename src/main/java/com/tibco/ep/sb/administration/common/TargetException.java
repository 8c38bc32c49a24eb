/*
 * A checked exception carrying only the message that Engine's lookups build.
 */
package com.tibco.ep.sb.administration.common;

/**
 * Failure of an administration target's request to an engine.
 */
public class TargetException extends Exception {

    public TargetException(String message) {
        super(message);
    }
}
