package session;

/** A game session state: 1 = the game activity was created, 2 = it was destroyed. */
public final class SessionCallback {
    public final int state;

    public SessionCallback(int state) {
        this.state = state;
    }
}
