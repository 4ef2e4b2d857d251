/*
 * Stand-in for the Vosk offline speech engine's model (org.vosk.Model): no served package runs on
 * both Arm and x86 and no Arabic model can be had here. It only checks that the folder looks like
 * a model (am/final.mdl and conf/model.conf are present); it loads nothing.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {

    public Model(String path) throws IOException {
        if (path == null) throw new IOException("Failed to create a model object: no path");
        File d = new File(path);
        if (!new File(d, "am/final.mdl").isFile() || !new File(d, "conf/model.conf").isFile()) {
            throw new IOException("Failed to create a model object: " + path + " is not a model");
        }
    }

    @Override public void close() { }
}
