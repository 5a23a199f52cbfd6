// Stand-in for the engine's P4 class loading cache: the stub and skeleton classes found per class loader.
package com.sap.engine.services.rmi_p4.classload;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ClassLoaderContext {

  private static final Map cache = new WeakHashMap(); // ClassLoader -> (class name -> Class or null)

  /** Loads the class through the loader (the system loader for null), remembering the answer. */
  public static Class loadClass(String name, ClassLoader loader) {
    if (loader == null) {
      loader = ClassLoader.getSystemClassLoader();
    }
    synchronized (cache) {
      Map classes = (Map) cache.get(loader);
      if (classes == null) {
        classes = new HashMap();
        cache.put(loader, classes);
      }
      if (classes.containsKey(name)) {
        return (Class) classes.get(name);
      }
      Class c;
      try {
        c = Class.forName(name, true, loader);
      } catch (ClassNotFoundException e) {
        c = null;
      } catch (LinkageError e) {
        c = null;
      }
      classes.put(name, c);
      return c;
    }
  }

  /** Forgets all remembered classes, so that class loaders of stopped applications can go. */
  public static void freeClassLoaderContext() {
    synchronized (cache) {
      cache.clear();
    }
  }
}
