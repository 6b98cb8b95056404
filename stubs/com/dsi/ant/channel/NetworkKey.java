// Stand-in for the ANT radio library's NetworkKey (a private network key): only its type is used here.
package com.dsi.ant.channel;

public final class NetworkKey {
}
