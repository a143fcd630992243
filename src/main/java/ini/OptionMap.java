package ini;

import org.ini4j.Profile;

/** One section of an IniFile; hands on to ini4j's section. */
public final class OptionMap {
  private final Profile.Section section;

  OptionMap(Profile.Section section) {
    this.section = section;
  }

  public String remove(Object key) {
    return section.remove(key);
  }
}
