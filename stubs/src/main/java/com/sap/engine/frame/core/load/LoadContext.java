// Stand-in for the engine's load context: the class loader of each deployed component by name, with the names it references.
package com.sap.engine.frame.core.load;

import java.util.HashMap;
import java.util.Map;

/** Class loaders by component name (e.g. "vendor/app"), registered when a component is deployed. */
public class LoadContext {

    private final Map<String, Object[]> mm_loaders = new HashMap<String, Object[]>(); // {loader, references}

    /** The component's class loader, or null when no component of that name is loaded. */
    public synchronized ClassLoader getClassLoader(String name) {
        Object[] e = mm_loaders.get(name);
        return e == null ? null : (ClassLoader) e[0];
    }

    /** The names of the components the component references, or null when it is not loaded. */
    public synchronized String[] getReferences(String name) {
        Object[] e = mm_loaders.get(name);
        return e == null ? null : ((String[]) e[1]).clone();
    }

    /** Registers (or replaces) a component's class loader and references. */
    public synchronized void register(String name, ClassLoader loader, String[] references) {
        if (name == null || loader == null) {
            throw new IllegalArgumentException("A loader needs a name and a class loader");
        }
        mm_loaders.put(name, new Object[] {loader, references == null ? new String[0] : references.clone()});
    }

    public synchronized void unregister(String name) {
        mm_loaders.remove(name);
    }

    /** The names of the registered components. */
    public synchronized String[] getNames() {
        return mm_loaders.keySet().toArray(new String[mm_loaders.size()]);
    }
}
