/*
 * Stand-in for the node's management framework, not the framework itself.
 */
package com.kabira.platform.management;

public enum ManagedEntity {
    OPERATORS
}
