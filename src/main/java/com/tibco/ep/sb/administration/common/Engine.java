/*
 * Finds engines and their operators in the runtime's map from engine to container to module, and
 * reads or changes custom Java operators found there. findTargets walks every engine that
 * findEngines returns, then every container's module and every operator in it. It keeps an
 * operator when its kind passes the flags and its container-qualified name matches the path at
 * whole dot-separated segments. The single-operator methods take an exact "container.name" path
 * and reach the operator through findJavaOperator. Property and state changes are written straight
 * into the OperatorInfo objects of that map, so later lookups see them.
 */
package com.tibco.ep.sb.administration.common;

import com.streambase.sb.EntityType;
import com.streambase.sb.runtime.Module;
import com.streambase.sb.runtime.Module.OperatorInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An engine of the node, as administration sees it.
 */
public class Engine {

    /**
     * findTargets flag that keeps custom Java operators alone.
     */
    public static final int CUSTOM_JAVA_OPERATORS = 16;
    /**
     * Operator kind of a custom Java operator.
     */
    private static final String JAVA_KIND = "java";
    /**
     * Container that a path may omit.
     */
    private static final String DEFAULT_CONTAINER = "default";

    private final String name;
    /**
     * Stored as passed in, with no copy made here.
     */
    private final Map<String, Module> containers;

    private Engine(String name, Map<String, Module> containers) {
        this.name = name;
        this.containers = containers;
    }

    /**
     * Find engines by name.
     *
     * @param engineName name of the engine, empty for all engines
     * @return the engines, in name order
     * @throws TargetException if no engine has that name
     */
    public static List<Engine> findEngines(String engineName) throws TargetException {
        List<Engine> engines = new ArrayList<>();
        for (Map.Entry<String, Map<String, Module>> engine : Module.getEngines().entrySet()) {
            // An empty name matches every engine, and a null name throws NullPointerException.
            // When nothing matches, even with no engines at all, the exception names the request,
            // so an empty name gives "Engine '' not found".
            if (engineName.isEmpty() || engine.getKey().equals(engineName)) {
                engines.add(new Engine(engine.getKey(), engine.getValue()));
            }
        }
        if (engines.isEmpty()) {
            throw new TargetException(String.format("Engine '%s' not found", engineName));
        }
        return engines;
    }

    /**
     * Find the operators of every kind whose path matches.
     * See {@link #findTargets(String, String, EntityType, int)}.
     */
    public static List<Result> findTargets(String engineName, String path, EntityType type) throws TargetException {
        // Flags 0 makes the kind test always true, so operators of every kind are kept.
        return findTargets(engineName, path, type, 0);
    }

    /**
     * Find the operators whose path matches, in engine, container and load order.
     *
     * @param engineName name of the engine, empty for all engines
     * @param path       empty for all, a container, a module within a container, or an operator;
     *                   the default container may be omitted
     * @param type       entity type
     * @param flags      {@link #CUSTOM_JAVA_OPERATORS} keeps custom Java operators alone
     * @return an {@link OperatorResult} for each operator found
     * @throws TargetException if the engine is unknown or nothing matches
     */
    public static List<Result> findTargets(String engineName, String path, EntityType type, int flags) throws TargetException {
        List<Result> results = new ArrayList<>();
        for (Engine engine : findEngines(engineName)) {
            for (Map.Entry<String, Module> container : engine.containers.entrySet()) {
                for (Map.Entry<String, OperatorInfo> operator : container.getValue().getOperators().entrySet()) {
                    OperatorInfo info = operator.getValue();
                    // The kind test applies only when the CUSTOM_JAVA_OPERATORS bit is set, and
                    // other bits are ignored. With flags 16, a builtin operator such as filter is
                    // skipped even when its path matches.
                    if (((flags & CUSTOM_JAVA_OPERATORS) == 0 || info.kind.equals(JAVA_KIND))
                            && pathMatches(path, container.getKey(), operator.getKey())) {
                        // The result holds the status string as it is now. A later transition
                        // assigns a new string to info.status and leaves this result unchanged.
                        results.add(new OperatorResult(engine.name, container.getKey(), operator.getKey(),
                                info.type, info.status, info.clusterAware));
                    }
                }
            }
        }
        if (results.isEmpty()) {
            // The entity type only shapes this message: OPERATOR with path default.nothing gives
            // "No operator found at path 'default.nothing'".
            throw new TargetException(String.format("No %s found at path '%s'", type.name().toLowerCase(), path));
        }
        return results;
    }

    /**
     * A dot is added to both sides so that the prefix test stops at a segment boundary. For
     * container default and operator app.window, path default.app matches, but default.app.win
     * does not, because "default.app.win." is no prefix of "default.app.window.". Path app.window
     * matches through the last test only because the container is default.
     */
    private static boolean pathMatches(String path, String containerName, String entityName) {
        // A path matches itself, a module or container that holds the operator, with or without
        // the default container.
        return path.isEmpty()
                || (containerName + "." + entityName + ".").startsWith(path + ".")
                || (containerName.equals(DEFAULT_CONTAINER) && (entityName + ".").startsWith(path + "."));
    }

    /**
     * @param operatorPath container and operator name
     * @return the custom Java operator at that path, null if there is none
     */
    private OperatorInfo findJavaOperator(String operatorPath) {
        // The path is split at the first dot only, so default.app.window gives container default
        // and operator app.window. The path must hold a dot after the container name.
        String[] names = operatorPath.split("\\.", 2);
        Module module = containers.get(names[0]);
        OperatorInfo info = module == null ? null : module.getOperators().get(names[1]);
        // An operator of another kind gives null just as a missing one does.
        return info != null && info.kind.equals(JAVA_KIND) ? info : null;
    }

    /**
     * Get the properties of a custom Java operator.
     *
     * @param operatorPath        container and operator name
     * @param skipInvalidOperator return none, rather than fail, when it is no custom Java operator
     * @return the properties as "name: value"
     * @throws TargetException if it is no custom Java operator of this engine
     */
    public String[] getOperatorProperties(String operatorPath, boolean skipInvalidOperator) throws TargetException {
        OperatorInfo info = findJavaOperator(operatorPath);
        if (info == null) {
            if (skipInvalidOperator) {
                return new String[0];
            }
            throw new TargetException(String.format("'%s' is not a custom Java operator", operatorPath));
        }
        // Each property becomes name, colon and space, then value, in the map's iteration order.
        // For example, window=10:30 gives "window: 10:30", so a reader must split at the first ":
        // " only.
        return info.properties.entrySet().stream()
                .map(property -> property.getKey() + ": " + property.getValue())
                .toArray(String[]::new);
    }

    /**
     * Set a property that a custom Java operator has.
     *
     * @param operatorPath        container and operator name
     * @param property            property name
     * @param value               new value
     * @param skipInvalidOperator pass over, rather than fail, an operator without the property
     * @throws TargetException if it is no custom Java operator of this engine or lacks the
     *                         property
     */
    public void setOperatorProperty(String operatorPath, String property, String value, boolean skipInvalidOperator) throws TargetException {
        OperatorInfo info = findJavaOperator(operatorPath);
        // Only a property the operator already has is replaced, and a new name is never added. A
        // missing or non-Java operator also fails with the has-no-property message.
        if (info != null && info.properties.containsKey(property)) {
            info.properties.put(property, value);
        } else if (!skipInvalidOperator) {
            throw new TargetException(String.format("Operator '%s' has no property '%s'", operatorPath, property));
        }
    }

    /**
     * The allowed moves are: suspend from STARTED, resume from SUSPENDED, shutdown from STARTED or
     * SUSPENDED, and restart from STOPPED. So resume of a STOPPED operator fails or is passed
     * over.
     */
    public static Optional<String> suspendOperator(String engineName, String containerName, String entityName, boolean skipInvalidOperator) throws TargetException {
        return transition(engineName, containerName, entityName, skipInvalidOperator, Set.of("STARTED"), "SUSPENDED");
    }

    public static Optional<String> resumeOperator(String engineName, String containerName, String entityName, boolean skipInvalidOperator) throws TargetException {
        return transition(engineName, containerName, entityName, skipInvalidOperator, Set.of("SUSPENDED"), "STARTED");
    }

    public static Optional<String> shutdownOperator(String engineName, String containerName, String entityName, boolean skipInvalidOperator) throws TargetException {
        return transition(engineName, containerName, entityName, skipInvalidOperator, Set.of("STARTED", "SUSPENDED"), "STOPPED");
    }

    public static Optional<String> restartOperator(String engineName, String containerName, String entityName, boolean skipInvalidOperator) throws TargetException {
        return transition(engineName, containerName, entityName, skipInvalidOperator, Set.of("STOPPED"), "STARTED");
    }

    /**
     * Move a custom Java operator from one of the given states to a new one.
     *
     * @return a message naming the engine, the operator and its new state; empty when the
     * operator is passed over
     * @throws TargetException if it is no custom Java operator or its state is not one of from,
     *                         unless skipInvalidOperator
     */
    private static Optional<String> transition(String engineName, String containerName, String entityName,
            boolean skipInvalidOperator, Set<String> from, String to) throws TargetException {
        // The path is rebuilt in the form that findJavaOperator splits at its first dot, so an
        // entity name with dots, such as app.window, stays whole.
        String operatorPath = containerName + "." + entityName;
        // Only the first engine returned is examined. An unknown engine name has already thrown,
        // before any operator lookup.
        OperatorInfo info = findEngines(engineName).get(0).findJavaOperator(operatorPath);
        if (info != null && from.contains(info.status)) {
            // The new status goes into the shared OperatorInfo, so a later findTargets reports it.
            info.status = to;
            return Optional.of(String.format("Engine '%s': operator '%s' is %s", engineName, operatorPath, to));
        }
        if (skipInvalidOperator) {
            return Optional.empty();
        }
        // The message tells a missing or non-Java operator from one in the wrong state, as in
        // "Operator 'default.throttle' is STARTED".
        throw new TargetException(info == null
                ? String.format("'%s' is not a custom Java operator", operatorPath)
                : String.format("Operator '%s' is %s", operatorPath, info.status));
    }
}
