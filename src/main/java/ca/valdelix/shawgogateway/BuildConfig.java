package ca.valdelix.shawgogateway;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
