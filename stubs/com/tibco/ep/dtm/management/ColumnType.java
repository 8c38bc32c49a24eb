/*
 * Stand-in for the node's management framework, not the framework itself.
 */
package com.tibco.ep.dtm.management;

public enum ColumnType {
    STRING
}
