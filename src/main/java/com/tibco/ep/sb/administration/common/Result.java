/*
 * Holds the names that locate a found entity: its engine, its container, and its name within that
 * container. They are fixed once built.
 */
package com.tibco.ep.sb.administration.common;

/**
 * An entity found by {@link Engine#findTargets}.
 */
public class Result {

    public final String engineName;
    public final String containerName;
    public final String entityName;

    public Result(String engineName, String containerName, String entityName) {
        this.engineName = engineName;
        this.containerName = containerName;
        this.entityName = entityName;
    }
}
