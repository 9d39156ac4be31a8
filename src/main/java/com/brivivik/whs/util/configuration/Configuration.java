package com.brivivik.whs.util.configuration;

import java.io.Serializable;

/**
 * Base of the serializable configuration objects (such as the process-wide defaults) that
 * recording options can be written to.
 */
public abstract class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;
}
