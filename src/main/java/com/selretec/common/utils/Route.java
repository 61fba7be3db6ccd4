/*
 * Carries an engine route string as its own type; toString returns the string unchanged.
 */
package com.selretec.common.utils;

/**
 * A route to an engine, "host:port", as the engine reports and takes it.
 */
public class Route {
    private final String route;

    public Route(String route) {
        this.route = route;
    }

    @Override
    public String toString() {
        return route;
    }
}
