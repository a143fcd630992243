package com.meldarex.mobile.launcher.pack;

/** Cancelamento cooperativo: a UI chama cancel(), o trabalho chama check() entre passos. */
public final class CancelToken {

    /** Lançada por check() depois do cancel(); é uma PackException, então atravessa os mesmos throws. */
    public static final class Cancelled extends PackException {
        public Cancelled() { super("cancelado"); }
    }

    private volatile boolean cancelled;

    public void cancel() { cancelled = true; }

    public void check() throws Cancelled {
        if (cancelled) throw new Cancelled();
    }
}
