package de.rallezo.applauncher;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
