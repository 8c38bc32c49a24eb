/*
 * Stand-in for the engines' runtime, not the runtime itself: what an application description
 * says runs in each container of each engine. One operator a line:
 * engine,container,operator,type,kind,clusterAware[,name=value]...
 */
package com.streambase.sb.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Module {

    private static Map<String, Map<String, Module>> engines = new TreeMap<>();
    private static Set<String> adapterTypes = new HashSet<>();

    private final Map<String, OperatorInfo> operators = new LinkedHashMap<>();

    /**
     * An operator of a module.
     */
    public static class OperatorInfo {
        public final String type;
        /** java for a custom Java operator, adapter or builtin */
        public final String kind;
        public final String clusterAware;
        public String status;
        public final Map<String, String> properties = new LinkedHashMap<>();

        OperatorInfo(String type, String kind, String clusterAware) {
            this.type = type;
            this.kind = kind;
            this.clusterAware = clusterAware;
            this.status = kind.equals("java") ? "STARTED" : "";
        }

        public static boolean isAdapterType(String type) {
            return adapterTypes.contains(type);
        }
    }

    /**
     * Replace what was loaded before with an application description.
     *
     * @param application description file
     * @throws IOException when it can't be read
     */
    public static void load(Path application) throws IOException {
        Map<String, Map<String, Module>> loaded = new TreeMap<>();
        Set<String> loadedAdapterTypes = new HashSet<>();
        for (String line : Files.readAllLines(application)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(",", -1);
            OperatorInfo operator = new OperatorInfo(fields[3], fields[4], fields[5]);
            for (int i = 6; i < fields.length; i++) {
                String[] property = fields[i].split("=", 2);
                operator.properties.put(property[0], property[1]);
            }
            if (operator.kind.equals("adapter")) {
                loadedAdapterTypes.add(operator.type);
            }
            loaded.computeIfAbsent(fields[0], engine -> new TreeMap<>())
                    .computeIfAbsent(fields[1], container -> new Module()).operators.put(fields[2], operator);
        }
        engines = loaded;
        adapterTypes = loadedAdapterTypes;
    }

    /**
     * @return engine name, then container name, to the module running there
     */
    public static Map<String, Map<String, Module>> getEngines() {
        return engines;
    }

    /**
     * @return the module's operators by name, in load order
     */
    public Map<String, OperatorInfo> getOperators() {
        return operators;
    }
}
