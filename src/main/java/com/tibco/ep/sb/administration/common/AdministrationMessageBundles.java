/*
 * Constant message text for the administration targets: one MessageFormat pattern, in which
 * doubled quotes print as single quotes around the path, and two plain hint sentences.
 */
package com.tibco.ep.sb.administration.common;

/**
 * Messages of the administration targets.
 */
public final class AdministrationMessageBundles {

    /**
     * {@link java.text.MessageFormat} pattern; {0} is the path.
     */
    public static final String CUSTOM_JAVA_OPERATOR_NOT_FOUND_MESSAGE = "No custom Java operator found at path ''{0}''";
    public static final String OPERATOR_TARGET_HINT_MESSAGE = "Use 'display operator' to list the operators";
    public static final String ADAPTER_TARGET_HINT_MESSAGE = "adapters are managed with the adapter target";

    private AdministrationMessageBundles() {}
}
