/*
 * Registers OperatorTarget as a management target before configuration initializes and unregisters
 * it after configuration terminates.
 */
package com.tibco.ep.sb.administration.operator;

import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Operators administration notifier for managing operators.
 */
public class OperatorNotifier extends Notifier {

    OperatorNotifier() {}

    @Override
    public void preConfigurationInitialize() {
        Target.register(OperatorTarget.class);
    }

    @Override
    public void postConfigurationTerminate() {
        // This name must match the name in OperatorTarget's ManagementTarget annotation, or the
        // target stays registered.
        Target.unregister("operator");
    }
}
