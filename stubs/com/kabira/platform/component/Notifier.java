/*
 * Stand-in for the node's component framework, not the framework itself: the base class of a
 * component's notifier, whose calls the node makes when it starts and stops the component.
 */
package com.kabira.platform.component;

public abstract class Notifier {

    public void preConfigurationInitialize() {}

    public void postConfigurationTerminate() {}
}
