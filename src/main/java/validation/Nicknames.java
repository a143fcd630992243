package validation;

import java.util.regex.Pattern;

/** The launcher's nickname rule: 3 to 24 characters from A-Z a-z 0-9 _ . [ ] ( ) $ @ =. */
public final class Nicknames {
  private static final Pattern NICKNAME = Pattern.compile("^[A-Za-z0-9_.\\[\\]()$@=]{3,24}$");

  private Nicknames() { }

  public static boolean isValid(String nickname) {
    return nickname != null && NICKNAME.matcher(nickname).matches();
  }
}
