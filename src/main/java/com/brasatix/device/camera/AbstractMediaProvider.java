/*
 * Empty abstract base for MediaProvider implementations; subclasses implement every interface
 * method.
 */
package com.brasatix.device.camera;

public abstract class AbstractMediaProvider implements MediaProvider {
}
