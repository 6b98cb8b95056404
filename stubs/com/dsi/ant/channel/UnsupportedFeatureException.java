// Stand-in for the ANT radio library's UnsupportedFeatureException: only what this plugin calls.
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception {
    public UnsupportedFeatureException(String message) { super(message); }
}
