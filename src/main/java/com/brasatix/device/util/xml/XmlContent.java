/*
 * Supplies a tag body that writes its own bytes to a stream.
 */
package com.brasatix.device.util.xml;

import java.io.IOException;
import java.io.OutputStream;

public interface XmlContent {

    public void writeTo(OutputStream writer) throws IOException;
}
