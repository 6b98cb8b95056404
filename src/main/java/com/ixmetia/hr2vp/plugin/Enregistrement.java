/*
 * Holds one sample in eight public, mutable fields, all set by the constructor from arguments in
 * the same order as the fields are declared; nothing here checks or converts the values.
 */
package com.ixmetia.hr2vp.plugin;

/**
 * One record of a session, taken each second by PowerSimul and exported at its end.
 */
public class Enregistrement {
    public long timestamp;
    public float distance;
    public int puissance;
    public int frequenceCardiaque;
    public int cadence;
    public double latitude;
    public double longitude;
    public double altitude;

    public Enregistrement(long timestamp, float distance, int puissance, int frequenceCardiaque, int cadence,
                          double latitude, double longitude, double altitude) {
        this.timestamp = timestamp;
        this.distance = distance;
        this.puissance = puissance;
        this.frequenceCardiaque = frequenceCardiaque;
        this.cadence = cadence;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}
