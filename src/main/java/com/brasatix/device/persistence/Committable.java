/*
 * Declares one no-argument commit operation that implementers provide.
 */
package com.brasatix.device.persistence;

public interface Committable {
    public void commit();
}
