/*
 * initialize takes the application and does nothing, and the class cannot be instantiated.
 */
package com.prideno.a_zaman;

/**
 * Stand-in for the ad network: initializing it shows no ads and loads nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize(AndromoApplication application) {
    }
}
