// Part of the stand-in Jira host: the I18nHelper over the plug-in's i18n resources named by the descriptor.
package host;

import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.w3c.dom.Element;

/** Texts are MessageFormat patterns; an unknown key is answered with the key itself. */
public class HostI18n implements I18nHelper {
  private final Properties myTexts = new Properties();

  public HostI18n(JiraHost host) throws IOException {
    for (Element resource : host.getModuleElements("resource")) {
      if (!"i18n".equals(resource.getAttribute("type"))) continue;
      String name = resource.getAttribute("location") + ".properties";
      try (InputStream in = HostI18n.class.getClassLoader().getResourceAsStream(name)) {
        if (in == null) throw new IOException("i18n resource " + name + " is not on the classpath");
        myTexts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      }
    }
  }

  public String getText(String key) {
    return getText(key, new Object[0]);
  }

  public String getText(String key, Object arg) {
    return getText(key, new Object[] {arg});
  }

  public String getText(String key, Object... args) {
    String pattern = myTexts.getProperty(key);
    // Always formats with English conventions, whereas Jira's helper follows the current user's
    // locale.
    return pattern == null ? key : new MessageFormat(pattern, Locale.ENGLISH).format(args);
  }
}
