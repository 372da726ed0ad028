package com.melrolio.BillyGrahamFreeApp;

/**
 * What a Gradle build would generate; this Maven build keeps it by hand.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.melrolio.BillyGrahamFreeApp";
}
