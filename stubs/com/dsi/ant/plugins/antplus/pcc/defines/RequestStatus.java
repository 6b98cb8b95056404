// Stand-in for the ANT+ plugin library's request status: only the ones this plugin and the stand-in use.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestStatus {
    SUCCESS, FAIL_PLUGINS_SERVICE_VERSION
}
