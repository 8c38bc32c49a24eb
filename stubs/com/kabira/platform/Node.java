/*
 * Stand-in for the node, not the node itself: it loads an application description into the
 * engines' stand-in, starts a component's notifier, runs the commands typed on standard input
 * as the administration client would, and stops the component at the end of the input.
 *
 * Usage: java -cp target/classes com.kabira.platform.Node <application file> <notifier class>
 * Commands, one a line: <command> <target> [name=value]...
 */
package com.kabira.platform;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Target;
import com.streambase.sb.runtime.Module;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class Node {

    public static void main(String[] args) throws Exception {
        Module.load(Path.of(args[0]));
        Constructor<?> constructor = Class.forName(args[1]).getDeclaredConstructor();
        constructor.setAccessible(true);
        Notifier notifier = (Notifier) constructor.newInstance();
        notifier.preConfigurationInitialize();
        System.out.println("Registered targets: " + Target.registeredNames());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length < 2) {
                if (!words[0].isEmpty()) {
                    System.out.println("Command failed: expected <command> <target> [name=value]...");
                }
                continue;
            }
            Map<String, String> parameters = new HashMap<>();
            for (int i = 2; i < words.length; i++) {
                String[] parameter = words[i].split("=", 2);
                parameters.put(parameter[0], parameter.length > 1 ? parameter[1] : "");
            }
            try {
                Target target = Target.run(words[0], words[1], parameters);
                if (!target.getColumns().isEmpty()) {
                    System.out.println(target.getColumns().stream().map(ColumnInfo::getName).collect(Collectors.joining("\t")));
                }
                target.getRows().forEach(row -> System.out.println(String.join("\t", row)));
                target.getStatusLines().forEach(System.out::println);
                if (target.getFailure() != null) {
                    System.out.println("Command failed: " + target.getFailure());
                }
            } catch (IllegalArgumentException e) {
                System.out.println("Command failed: " + e.getMessage());
            }
        }

        notifier.postConfigurationTerminate();
        System.out.println("Registered targets: " + Target.registeredNames());
    }
}
