/*
 * Stand-in for the engines' runtime, not the runtime itself: the kinds of entity that
 * administration targets.
 */
package com.streambase.sb;

public enum EntityType {
    OPERATOR
}
