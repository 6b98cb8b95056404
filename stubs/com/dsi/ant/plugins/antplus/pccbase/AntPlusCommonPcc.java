// Stand-in for the ANT+ plugin library's base of connections that take requests: only what this plugin calls.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

public abstract class AntPlusCommonPcc extends AntPluginPcc {
    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    /** Sends a request to the device: false once released, else applies it and answers SUCCESS on the main looper. */
    protected boolean sendRequest(Runnable onDevice, IRequestFinishedReceiver receiver) {
        if (released) return false;
        post(() -> {
            onDevice.run();
            receiver.onNewRequestFinished(RequestStatus.SUCCESS);
        });
        return true;
    }
}
