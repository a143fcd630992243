package session;

/** The game session's current state, as GameActivity reports it to the engine's base layer. */
public final class SessionHooks {
    public static SessionCallback callback;

    private SessionHooks() {}
}
