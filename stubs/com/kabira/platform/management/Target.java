/*
 * Stand-in for the node's management framework, not the framework itself: the registry of
 * management targets, the call that runs a command as the administration client asks, and what a
 * command produced.
 */
package com.kabira.platform.management;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class Target {

    private static final Map<String, Class<? extends Target>> targets = new TreeMap<>();

    private List<ColumnInfo> columns = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();
    private final List<String> statusLines = new ArrayList<>();
    private boolean complete;
    private String failure;

    public static void register(Class<? extends Target> targetClass) {
        targets.put(targetClass.getAnnotation(ManagementTarget.class).name(), targetClass);
    }

    public static void unregister(String name) {
        targets.remove(name);
    }

    public static Set<String> registeredNames() {
        return Set.copyOf(targets.keySet());
    }

    /**
     * Run a command on a new instance of a registered target.
     *
     * @param command    name of the target's command method
     * @param target     registered target name
     * @param parameters parameter name to value; absent parameters take their default
     * @return the target instance, holding what the command produced
     * @throws IllegalArgumentException for an unknown target or command, or a missing required
     *                                  parameter
     */
    public static Target run(String command, String target, Map<String, String> parameters) throws Exception {
        Class<? extends Target> targetClass = targets.get(target);
        if (targetClass == null) {
            throw new IllegalArgumentException("Unknown target '" + target + "'");
        }
        for (Method method : targetClass.getMethods()) {
            if (!method.getName().equals(command) || !method.isAnnotationPresent(Command.class)) {
                continue;
            }
            java.lang.reflect.Parameter[] declared = method.getParameters();
            Object[] arguments = new Object[declared.length];
            for (int i = 0; i < declared.length; i++) {
                Parameter parameter = declared[i].getAnnotation(Parameter.class);
                if (parameter.required() && !parameters.containsKey(parameter.name())) {
                    throw new IllegalArgumentException("Missing required parameter '" + parameter.name()
                            + "' for command '" + command + "' on target '" + target + "'");
                }
                arguments[i] = parameters.getOrDefault(parameter.name(), parameter.defaultValue().value());
            }
            Target instance = targetClass.getDeclaredConstructor().newInstance();
            method.invoke(instance, arguments);
            return instance;
        }
        throw new IllegalArgumentException("Unknown command '" + command + "' for target '" + target + "'");
    }

    protected void setColumns(List<ColumnInfo> columns) {
        this.columns = columns;
    }

    protected void addRow(String[] row) {
        rows.add(row);
    }

    protected void status(String message) {
        statusLines.add(message);
    }

    protected void commandComplete() {
        complete = true;
    }

    protected void commandFailed(String message) {
        failure = message;
    }

    public List<ColumnInfo> getColumns() {
        return columns;
    }

    public List<String[]> getRows() {
        return rows;
    }

    public List<String> getStatusLines() {
        return statusLines;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getFailure() {
        return failure;
    }
}
