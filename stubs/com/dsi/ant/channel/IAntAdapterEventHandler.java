// Stand-in for the ANT radio library's IAntAdapterEventHandler: only its type is used here.
package com.dsi.ant.channel;

public interface IAntAdapterEventHandler {
}
