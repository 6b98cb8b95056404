// Stand-in for the ANT radio library's EventBufferSettings: only what this plugin calls.
package com.dsi.ant.channel;

public final class EventBufferSettings {
    public static final EventBufferSettings DISABLE_EVENT_BUFFER_SETTINGS = new EventBufferSettings();

    private EventBufferSettings() {}
}
