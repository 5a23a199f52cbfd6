// Stand-in for the engine library's class loader over a list of jar files and class folders.
package com.sap.engine.lib.lang;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/** Loads classes and resources from the given files, after asking the parent. */
public class MultiFileLoader extends URLClassLoader {

    public MultiFileLoader(File[] files, ClassLoader parent) {
        super(toURLs(files), parent);
    }

    private static URL[] toURLs(File[] files) {
        if (files == null) {
            return new URL[0];
        }
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                urls[i] = files[i].toURI().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad class path entry " + files[i], e);
            }
        }
        return urls;
    }
}
