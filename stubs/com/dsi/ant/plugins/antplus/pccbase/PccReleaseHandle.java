// Stand-in for the ANT+ plugin library's release handle of an access request.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {
    boolean closed;
    T pcc;

    /** Cancels the request if still pending, else releases the connection it gave. */
    public void close() {
        closed = true;
        if (pcc != null) pcc.releaseAccess();
    }
}
