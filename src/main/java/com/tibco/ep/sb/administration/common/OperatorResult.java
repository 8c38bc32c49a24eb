/*
 * Carries one operator found by Engine.findTargets: the names from Result plus the operator's
 * type, status and cluster-aware text as strings. These are copied at lookup, so later state
 * changes don't update it.
 */
package com.tibco.ep.sb.administration.common;

/**
 * An operator found by {@link Engine#findTargets}.
 */
public class OperatorResult extends Result {

    public final String operatorType;
    public final String operatorStatus;
    public final String operatorClusterAware;

    public OperatorResult(String engineName, String containerName, String entityName,
            String operatorType, String operatorStatus, String operatorClusterAware) {
        super(engineName, containerName, entityName);
        this.operatorType = operatorType;
        this.operatorStatus = operatorStatus;
        this.operatorClusterAware = operatorClusterAware;
    }
}
