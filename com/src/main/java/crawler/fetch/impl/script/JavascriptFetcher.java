/*
 * Fetches a document by running a user-supplied JavaScript program and turning whatever it returns
 * into a Content. init stores the script. fetch binds the id, a logger, a blank Content, the
 * fetcher itself and a shared map into a fresh context, then runs the cached compiled script and
 * maps its result by type. The bound fetcher exposes getWebFetcher, which builds a WebFetcher from
 * a plain map. Any Component kept in the shared map is shut down along with this fetcher.
 */
package crawler.fetch.impl.script;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.type.WebConfig;

import crawler.common.Component;
import crawler.common.ComponentFactory;
import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.PropertyException;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;
import crawler.fetch.impl.http.WebFetcher;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptFetcher implements Fetcher {
  private transient static Logger log = LoggerFactory.getLogger(JavascriptFetcher.class);

  private CrawlConfig.View config;
  private String script;
  /**
   * Lives as long as the fetcher and is bound in every fetch as both _context and ctx, so scripts
   * can keep state across documents; being a ConcurrentHashMap, it tolerates concurrent fetches
   * writing to it.
   */
  private ConcurrentMap<String, Object> context = new ConcurrentHashMap<>();
  /**
   * Keyed by script source; entries expire after 24 hours without access and hold soft values, so
   * under memory pressure a script may be compiled again on a later fetch.
   */
  private LoadingCache<String, CompiledScript> compiledScriptCache = CacheBuilder.newBuilder()
      .expireAfterAccess(24, TimeUnit.HOURS)
      .softValues()
      .build(new CacheLoader<String, CompiledScript>() {
        @Override
        public CompiledScript load(String script) throws Exception {
          if (JavascriptEngineFactory.isCompilable()) {
            log.info("JSEF Classloader: " + getClass().getClassLoader());
            // Compiles on a fresh engine from getNew rather than the thread-local one, so the
            // CompiledScript belongs to that engine and not to the calling thread's.
            return ((Compilable) JavascriptEngineFactory.getNew()).compile(script);
          } else {
            return new NotReallyCompiledScript(script);
          }
        }
      });

  @Override
  public void init(CrawlConfig.View<Fetcher> config) {
    this.config = config;
    this.script = config.getString("script");
  }

  @Override
  public Content fetch(String id, long lastModified, String signature) throws Exception {
    // A new context per call keeps one document's bindings out of the next; only the shared map
    // carries state between calls.
    ScriptContext ctx = new SimpleScriptContext();
    Content result = null;

    ctx.setAttribute("id", id, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("logger", log, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("console", log, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("lastModified", lastModified, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("signature", signature, ScriptContext.ENGINE_SCOPE);
    // Starts with the caller's id and lastModified and no body; a script can fill it and return it
    // directly.
    ctx.setAttribute("content", new Content(id, lastModified, (byte[]) null), ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_fetcher", this, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_context", context, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("ctx", context, ScriptContext.ENGINE_SCOPE);

    try {
      // Looks up or compiles the script; a failure inside the cache loader surfaces as
      // ExecutionException.
      CompiledScript cscript = compiledScriptCache.get(script);
      Object ret = cscript.eval(ctx);
      log.debug("Return object: " + ret);
      if (ret instanceof Content) {
        result = (Content) ret;
      } else if (ret instanceof String) {
        // String and byte[] results are stamped with the current time, not the lastModified passed
        // in; a String is encoded as UTF-8.
        result = new Content(id, new Date().getTime(), ((String) ret).getBytes("UTF-8"));
      } else if (ret instanceof byte[]) {
        result = new Content(id, new Date().getTime(), (byte[]) ret);
      } else if (ret instanceof String[]) {
        // Arrays and collections become a "Container" parent whose children get ids of id +
        // SEP_CHAR + index, e.g. id "a" with three strings gives indexes 0, 1 and 2; an empty one
        // leaves the container without embedded content.
        result = new Content(id, new Date().getTime(), "Container");
        String[] arry = (String[]) ret;
        if (arry != null && arry.length > 0) {
          EmbeddedContent[] cnt = new EmbeddedContent[arry.length];
          for (int i = 0; i < arry.length; i++) {
            cnt[i] = new EmbeddedContent(id + EmbeddedContent.SEP_CHAR + i, arry[i].getBytes("UTF-8"));
          }
          result.setEmbeddedContent(cnt);
        }
      } else if (ret instanceof Collection) {
        result = new Content(id, new Date().getTime(), "Container");
        Collection cnt = (Collection) ret;
        if (cnt.size() > 0) {
          Iterator iter = cnt.iterator();
          int i = 0;
          EmbeddedContent[] embeds = new EmbeddedContent[cnt.size()];
          Object next;

          while (iter.hasNext()) {
            next = iter.next();
            embeds[i] = new EmbeddedContent(id + EmbeddedContent.SEP_CHAR + i, next.toString().getBytes("UTF-8"));
            i++;
          }
          result.setEmbeddedContent(embeds);
        }

      } else if (ret instanceof Map) {
        // A Map yields a Content with no body whose fields are the map entries, with keys turned
        // into strings and values kept as they are.
        result = new Content(id, new Date().getTime(), (byte[]) null);
        Map<Object, Object> cnt = (Map) ret;
        if (!cnt.isEmpty()) {
          for (Map.Entry<Object, Object> entry : cnt.entrySet()) {
            result.addFieldValue(entry.getKey().toString(), entry.getValue());
          }
        }
      } else {
        // Any other type, including null, is logged with the script text and then rejected with an
        // exception.
        log.error("Unable to process the returned object and transform it into a valid crawler.common.Content object for script: {}{}", Utils.NEWLINE, Utils.tab(script, 1));
        if (null == ret) {
          log.error("Script returned null");
        }
        else {
          log.error("Script returned: object={}; class={}", ret, ret.getClass());
        }
        throw new Exception("Unable to process the returned object and transform it into a valid crawler.common.Content object.  You must return one of: crawler.common.Content, String or byte[] objects");
      }

    } catch (ScriptException e) {
      log.error("ScriptException with script: {}{}", Utils.NEWLINE, Utils.tab(script, 1), e);
      throw e;
    } catch (ExecutionException e) {
      log.error("ExecutionException with script: {}{}", Utils.NEWLINE, Utils.tab(script, 1), e);
      throw e;
    } catch (UnsupportedEncodingException e) {
      log.error("Exception", e);
      throw e;
    }


    return result;
  }

  /**
   * Reads the nested "properties" object of the WebConfig schema to learn each property's declared
   * type.
   */
  private Map<String, AnyType> getProperties(Class<WebConfig> webConfigClass) {
    ObjectType objectType = SchemaGenerator.processObject(webConfigClass);
    ObjectType properties = (ObjectType) objectType.getProperties().get("properties");
    return properties.getProperties();
  }

  public WebFetcher getWebFetcher() throws ComponentInitException, PropertyException {
    return getWebFetcher(Collections.emptyMap());
  }

  /**
   * Numbers are coerced to the type WebConfig declares, e.g. 5.0 becomes 5 for an Integer property
   * and a float for a Number property; numbers for unknown keys or other types pass through
   * unchanged.
   */
  public WebFetcher getWebFetcher(Map<String, Object> config) throws ComponentInitException, PropertyException {
    Map<String, Object> fixedConfig = new HashMap<>();
    if (null != config) {
      Map<String, AnyType> props = getProperties(WebConfig.class);
      for (Map.Entry<String, Object> entry : config.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value instanceof Number) {
          AnyType prop = props.get(key);
          if (null != prop) {
            switch (prop.getType()) {
              case Number: {
                value = ((Number) value).floatValue();
                break;
              }
              case Integer: {
                value = ((Number) value).intValue();
                break;
              }
            }
          }
        }
        // Strips the first "f." so that "f.maxItems" and "maxItems" both reach the sub-component
        // as "maxItems".
        fixedConfig.put(key.replaceFirst("f\\.", ""), value);
      }
    }
    // The WebFetcher is built as a sub-component from this fetcher's config view together with the
    // fixed map.
    return (WebFetcher) ComponentFactory.initSubComponent(this.config, WebFetcher.class.getName(), Fetcher.class, fixedConfig);
  }

  @Override
  public void shutdown() {
    // Shuts down only the Components that scripts left in the shared map, such as WebFetchers from
    // getWebFetcher; other values are ignored.
    for (Object o : context.values()) {
      if (o instanceof Component) {
        ((Component) o).shutdown();
      }
    }
  }

  @Override
  public void validateConfig(CrawlConfig.View config) throws CrawlConfigException {
    String script = config.getString("script");
    // Rejects an empty script under the "script" key.
    if (script.isEmpty()) {
      throw new CrawlConfigException("script", "No script provided");
    }
  }

  /**
   * Fallback for engines without Compilable: the wrapper keeps the source, and eval runs it on the
   * calling thread's engine each time.
   */
  private static class NotReallyCompiledScript extends CompiledScript {
    private final String script;

    public NotReallyCompiledScript(String script) {
      this.script = script;
    }

    @Override
    public Object eval(ScriptContext context) throws ScriptException {
      return JavascriptEngineFactory.get().eval(script, context);
    }

    @Override
    public ScriptEngine getEngine() {
      return JavascriptEngineFactory.get();
    }
  }
}
