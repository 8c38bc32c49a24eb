package com.tibco.ep.sb.administration.common;

import com.kabira.platform.management.Target;

/**
 * Base of the administration targets.
 */
public abstract class BaseTarget extends Target {
}
