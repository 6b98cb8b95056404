// Stand-in for the ANT+ plugin library's event flags: this plugin only passes EnumSet<EventFlag> along.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
