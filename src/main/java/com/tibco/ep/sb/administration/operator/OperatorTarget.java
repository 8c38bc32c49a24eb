package com.tibco.ep.sb.administration.operator;

import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.streambase.sb.EntityType;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.sb.administration.common.AdministrationMessageBundles;
import com.tibco.ep.sb.administration.common.BaseTarget;
import com.tibco.ep.sb.administration.common.Engine;
import com.tibco.ep.sb.administration.common.OperatorResult;
import com.tibco.ep.sb.administration.common.Result;
import com.tibco.ep.sb.administration.common.TargetException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Operators administration target for managing operators.
 */
@ManagementTarget(name = "operator", description = "Manage operators", managedEntities = {
        ManagedEntity.OPERATORS})
public class OperatorTarget extends BaseTarget {

    /**
     * Column constants
     */
    static final String COLUMN_ENGINE = "Engine";
    static final String COLUMN_PATH = "Path";
    static final String COLUMN_PROPERTY = "Property";
    static final String COLUMN_VALUE = "Value";
    static final String COLUMN_STATUS = "Status";
    static final String COLUMN_CLUSTERAWARE = "Cluster Aware";
    static final String COLUMN_TYPE = "Type";

    /**
     * Operator property filter default value.
     */
    private static final String DEFAULT_PROPERTY = "";
    /**
     * Operator started state value.
     */
    private static final String OPERATOR_STARTED_STATE = "STARTED";
    /**
     * Operator unknown type value
     */
    private static final String OPERATOR_TYPE_UNKNOWN = "Unknown";


    /**
     * Display application operators within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType)}.
     * Operators of adapter type are filtered out by this target.
     *
     * @param engine  Name of the engine, empty for all engines.
     * @param path    Path to the container or a specific operator
     * @param type    Optional reported operator type for filter, exact match
     */
    @Command(description = "Display operators")
    public void display(
            @Parameter(name = "engine",
                    description = "Engine name to target the command. If unset, default is all engines.",
                    required = false,
                    defaultValue = @Default("")) String engine,
            @Parameter(name = "path",
                    description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
                    required = false,
                    defaultValue = @Default("")) String path,
            @Parameter(name = "type",
                    description = "Operator type filter for the command. If unset, default is all types.",
                    required = false,
                    defaultValue = @Default("")) String type) {
        // Rows added below must follow this column order: engine, path, type, status, cluster
        // aware.
        setDisplayColumns();

        try {
            for (Result result : Engine.findTargets(engine, path, EntityType.OPERATOR)) {
                // With assertions disabled, a result that is not an OperatorResult fails at the
                // cast with ClassCastException.
                assert result instanceof OperatorResult : result.toString();
                OperatorResult operatorResult = (OperatorResult) result;
                // Adapter-typed operators are never listed. An empty type filter matches every
                // type; otherwise the match is exact and case-sensitive.
                if (!com.streambase.sb.runtime.Module.OperatorInfo.isAdapterType(operatorResult.operatorType) && (type.isEmpty() || operatorResult.operatorType.equals(type))) {
                    ArrayList<String> data = new ArrayList<>();
                    data.add(operatorResult.engineName);
                    data.add(operatorResult.containerName + "." + result.entityName);
                    // An empty reported type is shown as "Unknown".
                    data.add(operatorResult.operatorType.isEmpty() ? OPERATOR_TYPE_UNKNOWN : operatorResult.operatorType);
                    // An empty reported status is shown as STARTED.
                    data.add(operatorResult.operatorStatus.isEmpty() ? OPERATOR_STARTED_STATE : operatorResult.operatorStatus);
                    data.add(operatorResult.operatorClusterAware);
                    addRow(data.toArray(new String[0]));
                }
            }
        } catch (TargetException e) {
            commandFailed(e.getMessage());
            return;
        }
        commandComplete();
    }

    /**
     * Set columns for display command.
     */
    private void setDisplayColumns() {

        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

        // Engine and Path are bound to the engine and path command parameters as unique
        // identifiers.
        columns.add(builder.withName(COLUMN_ENGINE)
                .withType(ColumnType.STRING).withUniqueIdentifierParameter("engine").build());
        // Reset so this column's settings do not carry into the next column built from the same
        // builder.
        builder.reset();

        columns.add(builder.withName(COLUMN_PATH)
                .withType(ColumnType.STRING).withUniqueIdentifierParameter("path").build());
        builder.reset();

        columns.add(builder.withName(COLUMN_TYPE)
                .withType(ColumnType.STRING).build());
        builder.reset();

        columns.add(builder.withName(COLUMN_STATUS)
                .withType(ColumnType.STRING).build());
        builder.reset();

        columns.add(builder.withName(COLUMN_CLUSTERAWARE)
                .withType(ColumnType.STRING).build());

        setColumns(columns);
    }

    /**
     * get the properties for custom operators within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType, int)}.
     *
     * @param path     Path to the container or a specific operator
     * @param property Custom operator property name filter, exact match,
     *                 returns all properties for the operator if empty
     * @param engine   Name of the engine, empty for all engines.
     */
    @Command(description = "Get property for custom java operators")
    public void get(@Parameter(name = "path",
            description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
            required = false,
            defaultValue = @Default("")) String path,
                    @Parameter(name = "property",
                            description = "Property name filter. If unset displays all properties for the specified operator.",
                            required = false,
                            defaultValue = @Default(DEFAULT_PROPERTY)) String property,
                    @Parameter(name = "engine",
                            description = "Engine name to target the command. If unset, default is all engines.",
                            required = false,
                            defaultValue = @Default("")) String engine) {
        setGetColumns();
        // Per-engine failures are collected so that the remaining operators and engines are still
        // processed. Any entry fails the whole command at the end.
        Collection<Exception> exceptions = new ArrayList<>();
        try {

            //Collect the properties in case we need to filter by property later
            Map<Result, String[]> propertyMappings = new HashMap<>();
            for (Result result : Engine.findTargets(engine, path, EntityType.OPERATOR, Engine.CUSTOM_JAVA_OPERATORS)) {
                // True when the path is a container or wildcard rather than naming this operator.
                // The flag is passed straight to the engine call.
                boolean skipInvalidOperator = !pathSpecifiesEntity(path, result);
                for (Engine thisEngine : Engine.findEngines(result.engineName)) {
                    try {
                        // Keyed by result. If findEngines yields more than one engine for a
                        // result, each put replaces the previous engine's properties.
                        propertyMappings.put(result, thisEngine.getOperatorProperties(result.containerName + "." + result.entityName, skipInvalidOperator));
                    } catch (TargetException e) {
                        logException(result.engineName, e, exceptions);
                    }
                }
            }
            //Process each target, adding each property separately
            for (Result result : propertyMappings.keySet()) {
                Arrays.stream(propertyMappings.get(result))
                        .map(anyProperty -> {
                            // The limit of 2 splits only at the first colon, so values may contain
                            // colons. For example, "timeout: 10:30" becomes "timeout" and "10:30"
                            // after trimming.
                            String[] mapping = anyProperty.split(":", 2);
                            // A property string with no colon gives length 1. With assertions off,
                            // reading mapping[1] then throws ArrayIndexOutOfBoundsException.
                            assert mapping.length == 2 : String.format("Engine %s operator %s property mapping %s unexcepted length %s",
                                    engine, path, property, mapping.length);
                            mapping[0] = mapping[0].trim();
                            mapping[1] = mapping[1].trim();
                            return mapping;
                        })
                        .filter(propertyMapping -> property.equals("") || propertyMapping[0].equals(property))
                        .forEach(propertyMapping -> {
                            // The order must match setGetColumns: engine, path, property, value.
                            String[] data = new String[4];
                            data[0] = result.engineName;
                            data[1] = result.containerName + "." + result.entityName;
                            data[2] = propertyMapping[0];
                            data[3] = propertyMapping[1];
                            addRow(data);
                        });
            }
        } catch (TargetException e) {
            // A lookup failure outside the per-engine try ends the command as a path failure. Any
            // per-engine exceptions collected so far are not reported.
            invalidPathFailure(e.getMessage(), path);
            return;
        }
        // Rows already added stay in place, but a single engine failure marks the whole command
        // failed.
        if (exceptions.size() > 0) {
            commandFailed(formatExceptions(exceptions));
        } else {
            commandComplete();
        }
    }

    /**
     * Set columns for get command.
     */
    private void setGetColumns() {
        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        List<ColumnInfo> columns = new ArrayList<>();

        columns.add(builder.withName(COLUMN_ENGINE)
                .withType(ColumnType.STRING).withUniqueIdentifierParameter("engine").build());
        builder.reset();

        columns.add(builder.withName(COLUMN_PATH)
                .withType(ColumnType.STRING).withUniqueIdentifierParameter("path").build());
        builder.reset();

        columns.add(builder.withName(COLUMN_PROPERTY)
                .withType(ColumnType.STRING).withUniqueIdentifierParameter("property").build());
        builder.reset();

        columns.add(builder.withName(COLUMN_VALUE)
                .withType(ColumnType.STRING).build());
        builder.reset();

        setColumns(columns);
    }

    /**
     * Set custom operator properties within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType, int)}.
     *
     * @param path     Path to the container or a specific operator
     * @param property Custom operator property name
     * @param value    New value for the operator property
     * @param engine   Name of the engine, empty for all engines.
     */
    @Command(description = "Set property for custom java operators")
    public void set(@Parameter(name = "path",
            description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
            required = false,
            defaultValue = @Default("")) String path,
                    @Parameter(name = "property",
                            description = "Target property to be set. Required.",
                            required = true) String property,
                    @Parameter(name = "value",
                            description = "New value for the Target property. Required.",
                            required = true) String value,
                    @Parameter(name = "engine",
                            description = "Engine name to target the command. If unset, default is all engines.",
                            required = false,
                            defaultValue = @Default("")) String engine) {
        Collection<Exception> exceptions = new ArrayList<>();
        try {
            for (Result result : Engine.findTargets(engine, path, EntityType.OPERATOR, Engine.CUSTOM_JAVA_OPERATORS)) {
                // True unless the path names this exact operator. The flag is passed to the engine
                // unchanged.
                boolean skipInvalidOperator = !pathSpecifiesEntity(path, result);
                for (Engine thisEngine : Engine.findEngines(result.engineName)) {
                    try {
                        thisEngine.setOperatorProperty(result.containerName + "." + result.entityName, property, value, skipInvalidOperator);
                    } catch (TargetException e) {
                        // Failures are recorded per engine and the loop continues with the next
                        // engine and operator.
                        logException(result.engineName, e, exceptions);
                    }
                }
            }
        } catch (TargetException e) {
            invalidPathFailure(e.getMessage(), path);
            return;
        }
        if (exceptions.size() > 0) {
            commandFailed(formatExceptions(exceptions));
        } else {
            commandComplete();
        }
    }

    /**
     * Suspend custom operators within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType, int)}.
     *
     * @param path   Path to the container or a specific operator
     * @param engine Name of the engine, empty for all engines.
     */
    @Command(description = "Suspend custom operators")
    public void suspend(@Parameter(name = "path",
            description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
            required = false,
            defaultValue = @Default("")) String path,
                        @Parameter(name = "engine",
                                description = "Engine name to target the command. If unset, default is all engines.",
                                required = false,
                                defaultValue = @Default("")) String engine) {
        // The Engine method must match checkedFunction: engine, container and entity names plus
        // the flag, returning an optional status message.
        executeStateTransition(engine, path, Engine::suspendOperator);
    }

    /**
     * Resume custom operators within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType, int)}.
     *
     * @param path   Path to the container or a specific operator
     * @param engine Name of the engine, empty for all engines.
     */
    @Command(description = "Resume custom operators")
    public void resume(@Parameter(name = "path",
            description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
            required = false,
            defaultValue = @Default("")) String path,
                       @Parameter(name = "engine",
                               description = "Engine name to target the command. If unset, default is all engines.",
                               required = false,
                               defaultValue = @Default("")) String engine) {
        executeStateTransition(engine, path, Engine::resumeOperator);
    }

    /**
     * Stop running custom operators within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType, int)}.
     *
     * @param path   Path to the container or a specific operator
     * @param engine Name of the engine, empty for all engines.
     */
    @Command(description = "Stop custom operators")
    public void stop(@Parameter(name = "path",
            description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
            required = false,
            defaultValue = @Default("")) String path,
                     @Parameter(name = "engine",
                             description = "Engine name to target the command. If unset, default is all engines.",
                             required = false,
                             defaultValue = @Default("")) String engine) {
        // Stop maps to shutdownOperator.
        executeStateTransition(engine, path, Engine::shutdownOperator);
    }

    /**
     * Start stopped custom operators within the specified engine or container.
     * See {@link Engine#findTargets(String, String, EntityType, int)}.
     *
     * @param path   Path to the container or a specific operator
     * @param engine Name of the engine, empty for all engines.
     */
    @Command(description = "Start custom operators")
    public void start(@Parameter(name = "path",
            description = "Container and module path to target the command. Paths can target specific operators, where the default container may be omitted. If unset, default is all paths.",
            required = false,
            defaultValue = @Default("")) String path,
                      @Parameter(name = "engine",
                              description = "Engine name to target the command. If unset, default is all engines.",
                              required = false,
                              defaultValue = @Default("")) String engine) {
        // Start maps to restartOperator.
        executeStateTransition(engine, path, Engine::restartOperator);
    }

    // A custom interface is needed because the standard java.util.function types cannot throw the
    // checked TargetException.
    @FunctionalInterface
    public interface checkedFunction<T, U, V, R> {
        R apply(T engineName, U containerName, V entityName, boolean skipInvalidOperator) throws TargetException;
    }

    private void executeStateTransition(String engine, String path, checkedFunction<String, String, String, Optional<String>> stateTransitionFunction) {
        Collection<Exception> exceptions = new ArrayList<>();

        try {
            // Unlike get and set, this does not iterate findEngines; the engine name goes directly
            // to the transition function.
            for (Result result : Engine.findTargets(engine, path, EntityType.OPERATOR, Engine.CUSTOM_JAVA_OPERATORS)) {
                boolean skipInvalidOperator = !pathSpecifiesEntity(path, result);
                try {
                    // A present message is reported through status; an empty Optional reports
                    // nothing for this operator.
                    stateTransitionFunction.apply(result.engineName, result.containerName, result.entityName, skipInvalidOperator)
                            .ifPresent(this::status);
                } catch (TargetException e) {
                    logException(result.engineName, e, exceptions);
                }
            }
        } catch (TargetException e) {
            // Per-engine exceptions gathered before a lookup failure are dropped, and only the
            // path failure is reported.
            invalidPathFailure(e.getMessage(), path);
            return;
        }
        if (exceptions.size() > 0) {
            commandFailed(formatExceptions(exceptions));
        } else {
            commandComplete();
        }
    }

    /**
     * Determine if a path should be explicit or wildcard/container
     *
     * @param path   target path
     * @param result discovered entity
     * @return true if explicit
     */
    private boolean pathSpecifiesEntity(String path, Result result) {
        // Path "default.app.op1" with entity "op1" is explicit. "default.app" with entity "op1" is
        // not. Any path ending in ".op1" counts, whatever its container.
        return path.equals(result.entityName) || path.endsWith("." + result.entityName);
    }

    /**
     * @param engineName of the engine where the exception occurred
     * @param e          to be logged
     * @param c          Collection in which to log the exception
     */
    private void logException(String engineName, TargetException e, Collection<Exception> c) {
        // The prefix carries the engine name and the cause carries the detail. formatExceptions
        // joins them, for example "Engine 'e1': " followed by the cause's message.
        c.add(new Exception(String.format("Engine '%s': ", engineName), e));
    }

    private String formatExceptions(Collection<Exception> c) {
        StringBuilder sb = new StringBuilder();
        c.forEach(e -> {
            sb.append(e.getMessage());
            // Only the cause's own message is added, not any deeper causes.
            if (e.getCause() != null) {
                sb.append(e.getCause().getMessage());
            }
            // Each failure ends with a newline, so the result has one line per failing engine
            // call.
            sb.append('\n');
        });
        return sb.toString();
    }

    private void invalidPathFailure(String message, String path) {
        // The result reads: message, ". ", the not-found text for the path, ". ", then the
        // operator and adapter hints joined by "; ".
        commandFailed(message + ". " +
                MessageFormat.format(AdministrationMessageBundles.CUSTOM_JAVA_OPERATOR_NOT_FOUND_MESSAGE, path) + ". " +
                AdministrationMessageBundles.OPERATOR_TARGET_HINT_MESSAGE + "; " +
                AdministrationMessageBundles.ADAPTER_TARGET_HINT_MESSAGE);
    }
}
