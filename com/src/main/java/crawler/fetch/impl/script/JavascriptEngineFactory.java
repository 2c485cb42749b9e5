/*
 * Supplies JavaScript engines from the JSR-223 ScriptEngineManager, either a fresh one on each
 * getNew call or one cached per thread through get. It also records, once, whether the engine
 * implements Compilable.
 */
package crawler.fetch.impl.script;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

class JavascriptEngineFactory {
  /**
   * Each thread lazily gets its own engine on its first get() call, so callers of get() never
   * share an engine across threads.
   */
  private static final ThreadLocal<ScriptEngine> engineThreadLocal = new ThreadLocal<ScriptEngine>() {
    @Override
    protected ScriptEngine initialValue() {
      return JavascriptEngineFactory.getNew();
    }
  };

  // Engine names tried in order; the first one found is used
  public static final String ENGINES[] = new String[] { "nashorn", "javascript" };
  /**
   * Null until the first isCompilable call, which tests the calling thread's engine and reuses
   * that answer for every later call.
   */
  private static volatile Boolean compilable = null;

  public static ScriptEngine getNew() {
    return getNew(null);
  }

  /**
   * A null loader uses the manager's default lookup; otherwise engines are discovered through the
   * given loader.
   */
  public static ScriptEngine getNew(ClassLoader classLoader) {
    ScriptEngineManager manager;
    if (classLoader == null) {
      manager = new ScriptEngineManager();
    } else {
      manager = new ScriptEngineManager(classLoader);
    }

    ScriptEngine engine = null;
    for (String engineName : ENGINES) {
      engine = manager.getEngineByName(engineName);
      if (engine != null) {
        break;
      }
    }

    if (engine == null) {
      throw new IllegalStateException("Could not find Javascript engine on the classpath. This is a fatal error.");
    }
    return engine;
  }

  public static ScriptEngine get() {
    return engineThreadLocal.get();
  }

  public static boolean isCompilable() {
    if (compilable == null) {
      compilable = (get() instanceof Compilable);
    }
    return compilable;
  }
}
