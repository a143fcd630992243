package resources;

/** The R class that the engine's base layer looks resources up in by name. */
public final class ResourceNames {
    public static String rClassName;

    private ResourceNames() {}
}
