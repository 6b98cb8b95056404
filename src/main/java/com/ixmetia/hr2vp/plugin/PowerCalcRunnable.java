package com.ixmetia.hr2vp.plugin;

import android.os.Handler;

/**
 * Runs the power simulation once a second on the handler's thread until it is stopped.
 */
public class PowerCalcRunnable implements Runnable {
    public boolean shouldStop = false;
    private final PowerSimul powerSim;
    private final Handler handler;

    public PowerCalcRunnable(PowerSimul powerSim, Handler handler) {
        this.powerSim = powerSim;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (shouldStop) {
            return;
        }
        powerSim.computeNext();
        powerSim.broadcastANTHR();
        powerSim.broadcastTick();
        if (StepsService.btGattServer != null) {
            StepsService.envoiDonneesPower();
            StepsService.envoiDonneesHr();
            StepsService.envoiDonneesRun();
        }
        handler.postDelayed(this, 1000);
    }
}
