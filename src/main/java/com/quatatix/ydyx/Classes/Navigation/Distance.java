/*
 * Carries one distance value that is serialized to JSON and emitted to JavaScript.
 */
package com.quatatix.ydyx.Classes.Navigation;

public class Distance {

    public double distance;

}
