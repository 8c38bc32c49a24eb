/*
 * Tests the operator management target end to end. Before each test, the five-line description is
 * written to a temporary file and loaded into Module, which replaces all earlier engines, so every
 * test starts from the same states and properties. OperatorNotifier is then started so that the
 * target is registered. Commands go through Target.run, and the tests check rows, status lines and
 * failure text. Display rows are engine, path, type, status and cluster-aware; get rows are
 * engine, path, property and value.
 */
package com.tibco.ep.sb.administration.operator;

import com.kabira.platform.management.Target;
import com.streambase.sb.runtime.Module;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OperatorTargetTest {

    /**
     * The fields are engine, container, operator, type, kind, clusterAware, then properties. The
     * dotted name app.window, the empty type of the builtin filter, the adapter feed and the colon
     * in 10:30 each feed a case below.
     */
    private static final String APPLICATION = String.join("\n",
            "e1,default,throttle,com.example.Throttle,java,false,rate=10,window=10:30",
            "e1,default,app.window,com.example.Window,java,false,size=5",
            "e1,default,filter,,builtin,false",
            "e1,default,feed,com.example.Feed,adapter,false,file=in.csv",
            "e2,default,throttle,com.example.Throttle,java,true,rate=50");
    /**
     * The two hint constants joined by "; ", as every failure from a path that finds no custom
     * Java operator ends.
     */
    private static final String HINTS = "Use 'display operator' to list the operators; adapters are managed with the adapter target";

    private final OperatorNotifier notifier = new OperatorNotifier();

    @BeforeEach
    void start(@TempDir Path directory) throws Exception {
        // Files.writeString returns the path, which is passed straight to load.
        Module.load(Files.writeString(directory.resolve("application.csv"), APPLICATION));
        notifier.preConfigurationInitialize();
    }

    /**
     * Each parameter must contain "=", and it is split at the first one, so "path=" gives an empty
     * path. Names that are not given take the command's default.
     */
    private static Target run(String command, String... parameters) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String parameter : parameters) {
            values.put(parameter.split("=", 2)[0], parameter.split("=", 2)[1]);
        }
        return Target.run(command, "operator", values);
    }

    private static List<List<String>> rows(Target target) {
        // The failure text is the assertion message, so a failed command shows why.
        assertTrue(target.isComplete(), target.getFailure());
        return target.getRows().stream().map(List::of).collect(Collectors.toList());
    }

    private static String status(String path) throws Exception {
        // Column 3 of the first display row is the status.
        return rows(run("display", "engine=e1", "path=" + path)).get(0).get(3);
    }

    @Test
    void componentRegistersTheTargetUntilItStops() throws Exception {
        assertTrue(run("display").isComplete());
        notifier.postConfigurationTerminate();
        // The registry no longer knows the target once the notifier stops, so run throws before
        // any command runs.
        assertEquals("Unknown target 'operator'",
                assertThrows(IllegalArgumentException.class, () -> run("display")).getMessage());
    }

    @Test
    void displayListsEveryOperatorButAdapters() throws Exception {
        // The e1 rows come in load order, then e2. The adapter feed is left out, and the empty
        // type of filter shows as Unknown.
        assertEquals(List.of(
                List.of("e1", "default.throttle", "com.example.Throttle", "STARTED", "false"),
                List.of("e1", "default.app.window", "com.example.Window", "STARTED", "false"),
                List.of("e1", "default.filter", "Unknown", "STARTED", "false"),
                List.of("e2", "default.throttle", "com.example.Throttle", "STARTED", "true")), rows(run("display")));
        assertEquals(List.of(List.of("e1", "default.app.window", "com.example.Window", "STARTED", "false")),
                rows(run("display", "type=com.example.Window")));
    }

    @Test
    void getListsCustomJavaOperatorProperties() throws Exception {
        // Compared as sets, so row order does not matter. Filter and the adapter's file property
        // give no rows.
        assertEquals(Set.of(
                List.of("e1", "default.throttle", "rate", "10"),
                List.of("e1", "default.throttle", "window", "10:30"),
                List.of("e1", "default.app.window", "size", "5"),
                List.of("e2", "default.throttle", "rate", "50")), Set.copyOf(rows(run("get", "path="))));
        // Path throttle matches default.throttle in both engines, but only e1's throttle has
        // window.
        assertEquals(List.of(List.of("e1", "default.throttle", "window", "10:30")),
                rows(run("get", "path=throttle", "property=window")));
    }

    @Test
    void setChangesWhatGetShows() throws Exception {
        // The value changes only on e2, and e1 keeps rate 10.
        assertTrue(run("set", "path=default.throttle", "property=rate", "value=20", "engine=e2").isComplete());
        assertEquals(Set.of(List.of("e1", "default.throttle", "rate", "10"), List.of("e2", "default.throttle", "rate", "20")),
                Set.copyOf(rows(run("get", "path=throttle", "property=rate"))));
    }

    @Test
    void transitionsChangeTheStatusThatDisplayShows() throws Exception {
        // Each step is legal from the state the step before it left, so each prints exactly one
        // status line.
        for (String[] step : new String[][]{{"suspend", "SUSPENDED"}, {"resume", "STARTED"}, {"suspend", "SUSPENDED"},
                {"stop", "STOPPED"}, {"start", "STARTED"}}) {
            assertEquals(List.of("Engine 'e1': operator 'default.app.window' is " + step[1]),
                    run(step[0], "path=app.window").getStatusLines());
            assertEquals(step[1], status("app.window"));
        }
    }

    @Test
    void pathOrEngineThatMatchesNothingFails() throws Exception {
        assertEquals("No operator found at path 'default.nothing'", run("display", "path=default.nothing").getFailure());
        assertEquals("Engine 'e9' not found", run("display", "engine=e9").getFailure());
        // get, set and the transitions keep custom Java operators alone, and a path matches at a dot.
        for (String path : new String[]{"filter", "default.app.win"}) {
            // Filter is builtin and default.app.win stops inside a segment, so neither finds a
            // custom Java operator.
            String failure = "No operator found at path '" + path + "'. No custom Java operator found at path '" + path + "'. " + HINTS;
            assertEquals(failure, run("get", "path=" + path).getFailure());
            assertEquals(failure, run("set", "path=" + path, "property=rate", "value=1").getFailure());
            assertEquals(failure, run("suspend", "path=" + path).getFailure());
        }
    }

    @Test
    void transitionTheStateDoesNotTakeFailsOnlyOnAnExplicitPath() throws Exception {
        // An explicit path that is in the wrong state fails with the engine-prefixed message and a
        // trailing newline.
        assertEquals("Engine 'e1': Operator 'default.throttle' is STARTED\n",
                run("resume", "path=default.throttle", "engine=e1").getFailure());
        // Leaves app.window SUSPENDED, so the container-wide resume has one operator to move.
        run("suspend", "path=app.window");
        // Path default covers throttle, which is STARTED, and it is passed over without failing.
        Target container = run("resume", "path=default", "engine=e1");
        assertTrue(container.isComplete());
        assertEquals(List.of("Engine 'e1': operator 'default.app.window' is STARTED"), container.getStatusLines());
    }

    @Test
    void setOfAMissingPropertyFailsOnlyOnAnExplicitPath() throws Exception {
        assertEquals("Engine 'e1': Operator 'default.throttle' has no property 'size'\n",
                run("set", "path=throttle", "property=size", "value=7", "engine=e1").getFailure());
        // Throttle lacks size and is passed over. On e2, only throttle exists, so nothing changes
        // there.
        assertTrue(run("set", "path=default", "property=size", "value=7").isComplete());
        assertEquals(List.of(List.of("e1", "default.app.window", "size", "7")), rows(run("get", "property=size")));
    }
}
