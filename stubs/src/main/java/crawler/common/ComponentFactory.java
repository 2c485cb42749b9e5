// Stand-in for the host platform's component factory.
package crawler.common;

import crawler.common.config.CrawlConfig;

import java.util.Map;

public class ComponentFactory {
  /**
   * Creates the named class, which must be a {@code type}, and starts it on a view that shares the
   * parent's crawl config and has {@code properties} as its own. It is not validated.
   */
  @SuppressWarnings("unchecked")
  public static <T> T initSubComponent(CrawlConfig.View parent, String className, Class<T> type,
      Map<String, Object> properties) throws ComponentInitException {
    Object component;
    try {
      Class<?> clazz = Class.forName(className);
      if (!type.isAssignableFrom(clazz))
        throw new ComponentInitException(className + " is not a " + type.getName(), null);
      component = clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ComponentInitException("Cannot create " + className, e);
    }
    CrawlConfig.View view = parent.getFullConfig().view(properties);
    try {
      component.getClass().getMethod("init", CrawlConfig.View.class).invoke(component, view);
    } catch (ReflectiveOperationException e) {
      Throwable cause = e.getCause() == null ? e : e.getCause();
      if (cause instanceof ComponentInitException)
        throw (ComponentInitException) cause;
      throw new ComponentInitException("Cannot start " + className, cause);
    }
    return (T) component;
  }
}
