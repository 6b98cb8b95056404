/*
 * Turns heart-rate readings into a simulated power value each time computeNext is called, then
 * derives speed, distance, energy and time in power zones, and broadcasts them as intents. Type 0
 * or 1 sends them through StepsService, and type 14 sends them through the ANT service. The
 * constructor fixes the rider-dependent constants: hrmin, the power scale km and the ramp times.
 * computeNext keeps two circular buffers of nbVal heart rates whose running sums give the current
 * and previous moving averages, and their difference drives the ramp term from get_taux. When GPS
 * is enabled and a location exists, it supplies speed, position and ascent instead of the
 * power-based speed estimate.
 */
package com.ixmetia.hr2vp.plugin;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garmin.fit.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Estimates cycling power from heart rate (and optionally cadence) and broadcasts the simulated values.
 */
public class PowerSimul {
  /**
   * Milliseconds allowed between now and lastDonneeTimestamp before computeNext clears hr (except
   * for type 0) and sends a reset broadcast.
   */
  public static long seuilVitesseNulle = 9000L;
  /**
   * Has 101 entries indexed by Math.round(txhr * 100), so indices 0 to 100 cover txhr from 0 to 1.
   * Values rise from about 0.047 at index 0 to about 0.94 at index 100.
   */
  protected static double[] coef_tx = {0.047299, 0.0479751, 0.0486708, 0.0493867, 0.0501238, 0.0508831, 0.0516656,
          0.0524723, 0.0533044, 0.054163, 0.0550496, 0.0559653, 0.0569117, 0.0578904, 0.058903, 0.0599512, 0.0610369,
          0.0621623, 0.0633294, 0.0645407, 0.0657985, 0.0671057, 0.0684651, 0.0698799, 0.0713536, 0.0728896,
          0.0744922, 0.0761655, 0.0779144, 0.0797439, 0.0816596, 0.0836676, 0.0857746, 0.0879879, 0.0903156,
          0.0927666, 0.0953505, 0.0980782, 0.1009616, 0.104014, 0.1072502, 0.1106865, 0.1143413, 0.1182352, 0.1223913,
          0.1268355, 0.131597, 0.1367091, 0.1422092, 0.1481397, 0.1545492, 0.1614926, 0.1690328, 0.1772414, 0.1861998,
          0.1960009, 0.2067498, 0.2185652, 0.2315794, 0.2459384, 0.2617994, 0.2793271, 0.2986851, 0.3200235,
          0.3434589, 0.3690496, 0.3967633, 0.4264465, 0.4578003, 0.4903759, 0.5235988, 0.5568217, 0.5893973, 0.620751,
          0.6504342, 0.678148, 0.7037386, 0.7271741, 0.7485124, 0.7678705, 0.7853982, 0.8012592, 0.8156181, 0.8286323,
          0.8404477, 0.8511967, 0.8609978, 0.8699562, 0.8781647, 0.8857049, 0.8926483, 0.8990578, 0.9049884,
          0.9104884, 0.9156005, 0.9203621, 0.9248063, 0.9289623, 0.9328562, 0.9365111, 0.9399474};

  /**
   * When this is 1 and averageCadence is positive, computeNext scales the power estimate by kcad.
   */
  public int powerCadenceModulation;

  public int hr;
  public int cadence;
  /**
   * shortCadence is an exponential average that gives the newest reading a weight of 0.3.
   * averageCadence is the plain mean of all positive cadence readings.
   */
  public float shortCadence;
  public float averageCadence;
  public long nbCadenceValues;
  /**
   * Stays 0 until the first computeNext pass that has heart-rate data; that pass creates the
   * record list and may start GPS.
   */
  private int initialisation;
  private DateTime dateTime;

  /**
   * While this is false, computeNext copies the simulated vpower into power on every pass.
   */
  protected boolean powerAlreadyPos;
  protected boolean cadenceAlreadyPos;
  /**
   * vpower is the smoothed estimate; power is the value that zones, energy, speed and broadcasts
   * use.
   */
  public float power, vpower;
  /**
   * timef counts seconds since the first positive reading; oldtimef is its value on the previous
   * pass, and their difference is the step for energy and distance.
   */
  public float timef, oldtimef;
  public float distance;
  public float energie;
  public float speed;
  public int time, timeLastIntensityUpdate;

  /**
   * kd starts at this value during the first 240 s while txhr is below 0.8, then falls linearly to
   * 1 by 480 s.
   */
  private float KD_MAX = 1.2f;

  public int oldHr;
  public long firstDonneeTimestamp;
  public long lastDonneeTimestamp;
  protected boolean startOk;


  protected Boolean antPowerStarted;
  protected Boolean antHRStarted;
  protected Boolean antSpeedStarted;
  protected boolean sensorConnected;
  public float timeLastHrPos;
  /**
   * Becomes true the first time vpower exceeds 50. Until then, with GPS off, vpower is held at a
   * minimum of 50 whenever vHr is positive.
   */
  protected Boolean alreadyOver50 = false;


  /* Input parameter values */

  protected float ka = 1; // weight of the heart-rate slope term
  protected float kd; // decay factor
  protected float ftp;
  /**
   * Fraction of the heart-rate reserve used for hrmin. For example, rest 60 and max 180 give hrmin
   * = 60 + 0.25 * 120 = 90.
   */
  protected float txhrmin;
  protected float hrmin;
  protected float hrmax;
  protected float poids;
  protected float kcad = 1;

  /* to compute averages */
  protected int nbVal;
  /**
   * Weight of the new estimate in the exponential smoothing of vpower; the previous vpower keeps
   * the remaining 0.85.
   */
  protected float smoothing;

  /* Time in power zones */
  public int timeInZone1, timeInZone2, timeInZone3, timeInZone4, timeInZone5, timeInZone6, timeInZone7;

  public int mode;
  public int gps;
  protected double latitude;
  protected double longitude;
  protected double altitude;
  protected int type;


  protected List<Enregistrement> listeEnregistrement;
  protected File exportFile;
  protected int purchased;


  protected boolean hrAlreadyPos;

  /**
   * These are circular buffers of nbVal readings. Before slot ihr is overwritten, its value moves
   * to hrOldVal, so hrOldVal holds readings from one full cycle earlier. sumHr and sumHrOld are
   * updated incrementally so the averages need no loop.
   */
  protected int[] hrVal;
  protected int[] hrOldVal;
  protected int ihr;
  protected int ipow;
  protected int sumHr;
  protected int sumHrOld;

  /**
   * vHr is the mean of the last five readings, and vHrOld is the mean of the five before them.
   * Their difference dHr selects the rise or fall ramp.
   */
  protected float vHr;
  protected float vHrOld;
  protected float dHr;
  /**
   * Position of vHr between hrmin (0) and hrmax (1). It can fall outside that range; get_taux
   * clamps the table index.
   */
  protected float txhr;
  /**
   * Multiplier from beats above hrmin to watts. For example, ftp 250 gives 250 / 78.6 ≈ 3.18.
   */
  protected float km; // power scale derived from ftp


  /* ramp times, scaled by ftp */
  protected float tr0;
  protected float tr1;
  protected float tf0;
  protected float tf1;

  protected double cumulativeAscent;

  /**
   * restHr is used only to derive hrmin, and hrFactor becomes ka, the weight of the heart-rate
   * slope term.
   */
  public PowerSimul(float ftp, float restHr, float maxHr, float weight, int mode, int gps, int type, int purchased, float hrFactor) {
    powerCadenceModulation = 0;
    cadenceAlreadyPos = false;
    powerAlreadyPos = false;
    antPowerStarted = false;
    antHRStarted = false;
    antSpeedStarted = false;


    KD_MAX = 1.2f;

    lastDonneeTimestamp = System.currentTimeMillis();
    this.ka = hrFactor;
    this.kd = 1;
    this.kcad = 1;

    cadenceAlreadyPos = false;
    powerAlreadyPos = false;

    this.ftp = ftp;
    this.txhrmin = 0.25f;
    this.hrmin = restHr + txhrmin * (maxHr - restHr);
    this.hrmax = maxHr;
    this.poids = weight;
    this.hr = 0;
    this.cadence = 0;
    this.shortCadence = 0.0f;
    this.averageCadence = 0.0f;
    this.nbCadenceValues = 0;
    this.power = 0;
    this.vpower = 0;
    this.nbVal = 5;
    this.time = 0;
    this.startOk = false;
    this.smoothing = 0.15f;

    timeInZone1 = 0;
    timeInZone2 = 0;
    timeInZone3 = 0;
    timeInZone4 = 0;
    timeInZone5 = 0;
    timeInZone6 = 0;
    timeInZone7 = 0;
    timeLastIntensityUpdate = 0;

    this.mode = mode;
    this.gps = gps;
    initialisation = 0;
    latitude = 0;
    longitude = 0;
    altitude = 0;
    this.type = type;

    hrAlreadyPos = false;

    hrVal = new int[nbVal];
    hrOldVal = new int[nbVal];
    ihr = 0;
    ipow = 0;
    sumHr = 0;
    sumHrOld = 0;
    vHr = 0;
    vHrOld = 0;
    dHr = 0;
    txhr = 0;
    km = ftp / 78.6f;

    // Above an ftp of 250 the ramp times stay at 4, 15, 5 and 18.
    float ftpClip = Math.min(ftp, 250f);
    tr0 = ftpClip / 250f * 4f;
    tr1 = ftpClip / 250f * 15f;
    tf0 = ftpClip / 250f * 5f;
    tf1 = ftpClip / 250f * 18f;

    cumulativeAscent = 0;

    sensorConnected = false;
    this.purchased = purchased;

    for (int i = 0; i < nbVal; i++) {
      hrVal[i] = 0;
      hrOldVal[i] = 0;
    }
  }

  /**
   * True once the whole-second time counter has moved past the last zone update.
   */
  public boolean checkTimeForIntensityUpdate() {
    return (time > timeLastIntensityUpdate);
  }


  /**
   * Adds the seconds since the last update to the zone that matches power / ftp, using bounds
   * 0.55, 0.75, 0.90, 1.05, 1.2 and 1.5. For example, ftp 200 and power 170 give 0.85, which is
   * zone 3. Zero power credits no zone, but the timestamp still advances, so that interval is
   * dropped.
   */
  public void updateIntensityTime() {
    if (checkTimeForIntensityUpdate()) {
      float relativePower = power / ftp;
      if (relativePower > 0) {
        if (relativePower < 0.55f) {
          timeInZone1 = timeInZone1 + time - timeLastIntensityUpdate;
        } else if (relativePower < 0.75f) {
          timeInZone2 = timeInZone2 + time - timeLastIntensityUpdate;
        } else if (relativePower < 0.90f) {
          timeInZone3 = timeInZone3 + time - timeLastIntensityUpdate;
        } else if (relativePower < 1.05f) {
          timeInZone4 = timeInZone4 + time - timeLastIntensityUpdate;
        } else if (relativePower < 1.2f) {
          timeInZone5 = timeInZone5 + time - timeLastIntensityUpdate;
        } else if (relativePower < 1.5f) {
          timeInZone6 = timeInZone6 + time - timeLastIntensityUpdate;
        } else {
          timeInZone7 = timeInZone7 + time - timeLastIntensityUpdate;
        }
      }
      timeLastIntensityUpdate = time;
    }

  }

  public void setPowerCadenceModulation(int set) {
    this.powerCadenceModulation = set;
  }

  public String toString() {
    return "hr={" + hr + "}, " +
            "power={" + power + "}, " +
            "time={" + time + "}, " +
            "ihr={" + ihr + "}, " +
            "taux={" + get_taux(txhr, dHr) + "}, " +
            "dhr={" + dHr + "}, " +
            "latitude={" + latitude + "}, " +
            "longitude={" + longitude + "}";
  }

  /**
   * Interpolates between the ramp limits by the table weight; a dHr of 0 uses the fall ramp. For
   * example, ftp 250 and txhr 0.7 give index 70 and weight 0.5236. That yields 4 + 0.5236 * 11 ≈
   * 9.76 when rising, or 5 + 0.5236 * 13 ≈ 11.81 otherwise.
   */
  public float get_taux(float txhr, float dHr) {
    // method to compute the ramp:
    // ramp up when the heart rate rises, ramp down otherwise,
    // both weighted by coef_tx according to the heart rate ratio.

    float taux;
    int indtxhr = Math.round(txhr * 100);
    if (indtxhr < 0) indtxhr = 0;
    if (indtxhr >= coef_tx.length) indtxhr = coef_tx.length - 1;
    if (dHr > 0) {
      taux = tr0 + (float) coef_tx[indtxhr] * (tr1 - tr0);
    } else {
      taux = tf0 + (float) coef_tx[indtxhr] * (tf1 - tf0);
    }
    return taux;
  }

  /**
   * Returns a value that callers divide by 3.6. For example, power 200 and poids 75 give (2.282 +
   * 0.435) * 1000 / 262.5 * 0.92 ≈ 9.52, which becomes 2.64 after the division.
   */
  public float powerToSpeed(float power) {
    float alpha = 0.01141f;
    float x = 0.435f;
    float w = 1000f;
    float g = 3.5f;
    float rho = 0.92f;

    float result = (alpha * power + x) * w / (poids * g) * rho;
    return result;
  }

  /**
   * Inverts powerToSpeed after multiplying the input by 3.6. Below 1.7 after that conversion, it
   * returns 0.
   */
  public float speedToPower(float speed) {
    float alpha = 0.01141f;
    float x = 0.435f;
    float w = 1000f;
    float g = 3.5f;
    float rho = 0.92f;

    float result = Float.NaN;
    float speed_km = speed * 3.6f;
    if (speed_km > 1.7f) {
      result = (speed_km * g / w * poids / rho - x) / alpha;
    } else {
      result = 0;
    }
    return result;
  }

  /**
   * Fills both buffers with the current hr, so vHr equals vHrOld and dHr becomes 0. oldHr changes
   * only here, so the jump check in computeNext compares against the heart rate at the last reset.
   */
  void resetHRVals() {
    Log.d("HR2VP plugin ", "HR2VP HR reset");
    oldHr = hr;
    sumHr = nbVal * hr;
    sumHrOld = nbVal * hr;
    for (int i = 0; i < nbVal; i++) {
      hrVal[i] = hr;
      hrOldVal[i] = hr;
    }
    startOk = true;
  }

  /**
   * Any exception from sendHRBroadcast is discarded, so the caller continues.
   */
  public void broadcastANTHR() {
    if (ANTHr.anthrservice != null) {
      if ((ANTHr.anthrservice.mANTChannelHR != null)) {
        try {
          ANTHr.anthrservice.sendHRBroadcast(hr);
        } catch (Exception e) {

        }
      }
    }
  }

  /**
   * Only types 0 and 1 send the tick; a missing StepsService is only logged.
   */
  public void broadcastTick() {
    if (StepsService.instanceStepsService != null) {
      if ((type == 1) || (type == 0)) {
        Intent i = new Intent();
        i.setAction("com.ixmetia.hr2vp.TICK");
        Log.d("HR2VP plugin ", "HR2VP sends tick");
        StepsService.instanceStepsService.sendBroadcast(i);
      }
    } else {
      Log.d("HR2VP plugin ", "HR2VP StepsService null");
    }
  }


  /**
   * Chooses the service by type. With fine-location permission, it creates StepsService.mLocation
   * and starts updates. Without permission, it sets gps to 0, so later passes use the power-based
   * speed and never retry.
   */
  public void init_gps() {
    Service service = null;
    if ((type == 1) || (type == 0)) {
      service = StepsService.instanceStepsService;
    }
    if (type == 14) {
      service = ANTHr.anthrservice;
    }
    if (service != null) {
      if (ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {
        Log.d("HR2VP plugin ", "Fine permission granted");
        StepsService.mLocation = new SimpleLocation(service, true, false, 1000L);

        // make the device update its location
        StepsService.mLocation.beginUpdates();
        if (!StepsService.mLocation.hasLocationEnabled()) {
          // ask the user to enable location access
          Log.d("HR2VP plugin ", "No location active");
          if (service != null) {
            Toast.makeText(service, "You need to activate location in order to use GPS", Toast.LENGTH_LONG).show();
            SimpleLocation.openSettings(service);
          }
        }
      } else {
        Log.d("HR2VP plugin ", "Fine permission not granted");
        gps = 0;
      }
    }
  }

  /**
   * Handles one sample per call, in this order: ANT channels, heart-rate buffers, kd, cadence,
   * vpower, stale-data reset, time and zones, energy, speed and distance, broadcasts, recording,
   * and the stop at 900/960 s.
   */
  public void computeNext() {

    // main simulation method for next data item
    long currentTimestamp = (new Date()).getTime();

    if (ANTHr.anthrservice != null) {
      // Each ANT channel is opened at most once, at 2, 4 and 6 seconds respectively, to stagger
      // them. The speed channel opens only in MODE_RUN.
      if ((this.time >= 2) && (ANTHr.anthrservice.mAllowAddChannel) && (antPowerStarted == false)) {
        antPowerStarted = true;
        Log.d("HR2VP plugin ", "Try to open ANT channel");
        ANTHr.anthrservice.openPowerChannel();
      }

      if ((this.time >= 4) && (ANTHr.anthrservice.mAllowAddChannel) && (antHRStarted == false)) {
        antHRStarted = true;
        Log.d("HR2VP plugin ", "Try to open HR ANT channel");
        ANTHr.anthrservice.openHRChannel();
      }

      if ((this.time >= 6) && (ANTHr.anthrservice.mAllowAddChannel) && (antSpeedStarted == false) && (mode == SmartBandManager.MODE_RUN)) {
        antSpeedStarted = true;
        Log.d("HR2VP plugin ", "Try to open HR ANT channel");
        ANTHr.anthrservice.openSpeedChannel();
      }
    }

    // Type 0 starts without any heart rate. The first qualifying pass sets the time origin and
    // fills the buffers.
    if ((hr > 0) || (type == 0)) {
      if (!hrAlreadyPos) {
        firstDonneeTimestamp = System.currentTimeMillis();
        timef = 0.0f;
        oldtimef = 0.0f;
        resetHRVals();
      }
      hrAlreadyPos = true;
    }

    if (hrAlreadyPos) {

      timef = (System.currentTimeMillis() - firstDonneeTimestamp) / 1000f;

      if (((hr > 0) && (hr < 256)) || (type == 0)) {
        timeLastHrPos = timef;
      }

      // update current values
      sumHrOld = sumHrOld + hrVal[ihr] - hrOldVal[ihr];
      hrOldVal[ihr] = hrVal[ihr];
      // A missing reading within 5 s of the last positive one is replaced by oldHr. After 5 s, the
      // zero itself goes into the buffer.
      if ((hr > 0) || ((timef - timeLastHrPos) > 5)) {
        sumHr = sumHr + hr - hrVal[ihr];
        hrVal[ihr] = hr;
      } else {
        sumHr = sumHr + oldHr - hrVal[ihr];
        hrVal[ihr] = oldHr; // give old value for 5s max to limit erratic values
      }
      // checker validity
      if ((((hr - oldHr) <= -10) || ((hr - oldHr) >= 10)) && ((hr > 0) || ((timef - timeLastHrPos) > 5))) {
        resetHRVals();
      }

      vHr = (float) sumHr / (float) nbVal;
      vHrOld = (float) sumHrOld / (float) nbVal;

      dHr = vHr - vHrOld;
      // For example, with hrmin 90 and hrmax 180, a vHr of 153 gives 63 / 90 = 0.7.
      txhr = (vHr - hrmin) / (hrmax - hrmin);

      // updating the decay factor
      if (time < 480) {
        if (time < 240) {
          if (txhr < 0.8f) {
            kd = KD_MAX;
          } else {  // heart rate above threshold
            kd = 1f;
          }
        } else {
          if (txhr < 0.8f) {
            kd = KD_MAX - (time - 240f) / 240f * (KD_MAX - 1f);
          } else {  // heart rate above threshold
            kd = 1f;
          }
        }
      } else {
        kd = 1f;
      }

      if (cadence > 0) {
        cadenceAlreadyPos = true;
        shortCadence = 0.7f * shortCadence + 0.3f * cadence;
        averageCadence = (nbCadenceValues * averageCadence + cadence) / (nbCadenceValues + 1);
        nbCadenceValues++;
      }


      if ((averageCadence > 0.0f) && (powerCadenceModulation == 1)) {
        // For example, shortCadence 99 and averageCadence 90 give kcad = 1 + 0.9 * 0.1 = 1.09.
        kcad = 1.0f + 0.9f * ((shortCadence / averageCadence) - 1.0f);
      } else {
        kcad = 1.0f;
      }

      // The new estimate uses the raw hr, not vHr, and is blended with the previous vpower, then
      // truncated to int. For example, with ftp 250, kd 1, kcad 1, hr 150, hrmin 90, dHr 0 and
      // previous vpower 150: 0.15 * 190.8 + 0.85 * 150 ≈ 156.
      vpower = (int) (smoothing * km * kd * kcad * (hr - hrmin + get_taux(txhr, dHr) * dHr * ka) +
              (1f - smoothing) * vpower);

      if (!alreadyOver50) {
        if (vpower > 50) alreadyOver50 = true;
      }

      // resetting if needed...
      if ((gps == 0) && (vpower < 50) && (vHr > 0) && (!alreadyOver50)) {
        vpower = 50;
      }
      if (vpower < 0) vpower = 0;

      // Once any positive cadence has been seen, a cadence of zero forces vpower to 0.
      if (cadenceAlreadyPos && (cadence <= 0)) vpower = 0; // In order to reset w/o cadence

      if (!powerAlreadyPos) {
        power = vpower;
      }

      // Advances the ring slot; wrapping to 0 means a full cycle has been filled.
      ihr = ((ihr + 1) >= nbVal) ? 0 : ihr + 1;
      if (ihr == 0) {
        startOk = true;
      }

      // No fresh data within the threshold: clears hr and tells the receiver for this type to
      // reset.
      if ((System.currentTimeMillis() - lastDonneeTimestamp) > seuilVitesseNulle) {
        Log.d("HR2VP plugin ", "Want to reset speed > seuil timestamp");
        if (type != 0) {
          hr = 0;
        }
        if ((type == 1) && (StepsService.instanceStepsService != null)) {
          Intent intent = new Intent(StepsService.instanceStepsService, SmartBandManager.class);
          intent.setAction("com.ixmetia.hr2vp.RESET_SPEED");
          StepsService.instanceStepsService.sendBroadcast(intent);
        }
        if (type == 14) {
          Intent ANTIntent = new Intent(ANTHr.anthrservice, ANTHrReceiver.class);
          ANTIntent.setAction("bike.bipr.hrservice.IntentToUnity");
          ANTIntent.putExtra("bike.bipr.hrservice.anttype", ANTHrReceiver.TAGDISCONNECTED);
          ANTHr.anthrservice.sendBroadcast(ANTIntent);
          ANTHrReceiver.connected = 0;
        }

      }


      // elapsed time in seconds
      time = (int) ((System.currentTimeMillis() - firstDonneeTimestamp) / 1000);
      updateIntensityTime();

      // Watts times seconds, so the total is in joules.
      energie = energie + power * (timef - oldtimef); // en J (0.00027 Wh)

      if ((this.gps == 1) && (StepsService.mLocation != null)) {
        speed = StepsService.mLocation.getSpeed();
        distance = distance + speed * (timef - oldtimef);
      } else {
        if (this.mode == SmartBandManager.MODE_BIKE) {
          speed = powerToSpeed(power) / 3.6f * 2.75f;
        } else {
          speed = powerToSpeed(power) / 3.6f;
        }


        distance = distance + speed * (timef - oldtimef);
      }

      // broadcasts

      if (((type == 1) || (type == 0)) && (StepsService.instanceStepsService != null)) {
        Intent intent = new Intent(StepsService.instanceStepsService, SmartBandManager.class);
        intent.setAction("com.ixmetia.hr2vp.SMART_BAND_NEW_SET_VALUES");
        intent.putExtra("EXTRA_HR_VALUE", hr);
        intent.putExtra("EXTRA_POWER_VALUE", (int) power);
        intent.putExtra("EXTRA_VPOWER_VALUE", (int) vpower);
        intent.putExtra("EXTRA_ENERGIE_VALUE", energie);
        intent.putExtra("EXTRA_DISTANCE_VALUE", distance);
        intent.putExtra("EXTRA_SPEED_VALUE", speed);
        intent.putExtra("EXTRA_CADENCE_VALUE", cadence);
        intent.putExtra("EXTRA_TIME_VALUE", time);
        intent.putExtra("EXTRA_TIMESTAMP_VALUE", lastDonneeTimestamp);
        Log.d("HR2VP plugin ", "HR2VP sends broadcasts");

        StepsService.instanceStepsService.sendBroadcast(intent);
      }

      if (type == 14) {
        if (ANTHr.anthrservice != null) {
          Intent ANTIntent = new Intent(ANTHr.anthrservice, ANTHrReceiver.class);
          ANTIntent.setAction("bike.bipr.hrservice.IntentToUnity");
          ANTIntent.putExtra("EXTRA_HR_VALUE", hr);
          ANTIntent.putExtra("EXTRA_POWER_VALUE", (int) power);
          ANTIntent.putExtra("EXTRA_VPOWER_VALUE", (int) vpower);
          ANTIntent.putExtra("EXTRA_ENERGIE_VALUE", energie);
          ANTIntent.putExtra("EXTRA_DISTANCE_VALUE", distance);
          ANTIntent.putExtra("EXTRA_SPEED_VALUE", speed);
          ANTIntent.putExtra("EXTRA_CADENCE_VALUE", cadence);
          ANTIntent.putExtra("EXTRA_TIME_VALUE", time);
          ANTIntent.putExtra("EXTRA_TIMESTAMP_VALUE", lastDonneeTimestamp);
          ANTIntent.putExtra("bike.bipr.hrservice.anttype", ANTHrReceiver.TAGHR);
          if (ANTHr.manufacturerInfoAvailable) {
            ANTIntent.putExtra("EXTRA_MANUFACTURER_INFO", true);
            ANTHr.manufacturerInfoAvailable = false;
            ANTIntent.putExtra("EXTRA_MANUFACTURER_ID", ANTHr.manufacturerIDD);
            ANTIntent.putExtra("EXTRA_SERIAL_NUMBER", ANTHr.serialNumberD);
          }
          if (ANTHr.modelInfoAvailable) {
            ANTIntent.putExtra("EXTRA_MODEL_INFO", true);
            ANTHr.modelInfoAvailable = false;
            ANTIntent.putExtra("EXTRA_HARDWAREV", ANTHr.hardwareVersionD);
            ANTIntent.putExtra("EXTRA_SOFTWAREV", ANTHr.softwareVersionD);
            ANTIntent.putExtra("EXTRA_MODELN", ANTHr.modelNumberD);
          }
          ANTHr.anthrservice.sendBroadcast(ANTIntent);
        }
      }


      // The first pass only creates the list and may start GPS; records begin on the next pass.
      if (initialisation == 0) {  // variables initialization
        initialisation = 1;
        // storage in case a file is needed
        listeEnregistrement = new ArrayList<Enregistrement>();

        if (gps == 1) {
          Log.d("HR2VP plugin ", "Starting GPS");
          init_gps();
        }


      } else {
        if ((StepsService.mLocation != null) && (gps == 1)) {
          // get the current position
          latitude = StepsService.mLocation.getLatitude();
          longitude = StepsService.mLocation.getLongitude();
          double currentAltitude = StepsService.mLocation.getAltitude();

          // Only altitude gains add to cumulativeAscent. The first reading only sets the altitude
          // that the next ones are compared against.
          if ((altitude != 0) && (currentAltitude - altitude > 0.0)) {
            cumulativeAscent += currentAltitude - altitude;
          }
          altitude = currentAltitude;

        }
        // Retries GPS start-up on each pass while no location object exists.
        if ((StepsService.mLocation == null) && (gps == 1)) {
          init_gps();
        }


        if (listeEnregistrement != null) {
          // Each pass appends one record with the current distance, power, heart rate, cadence and
          // position.
          DateTime recordTime = new DateTime(new java.util.Date());
          listeEnregistrement.add(new Enregistrement(recordTime.getTimestamp(), distance, (int) power, hr,
                  cadence, latitude, longitude, altitude));
        }
      }


      // Without purchase state 1, the services get a stop call with 1.0f at 900 s and are shut
      // down at 960 s.
      if (purchased != 1) {
        if ((time >= 900) && ((type == 1) || (type == 0)) && (StepsService.instanceStepsService != null)) {
          StepsService.instanceStepsService.stopService(1.0f);
        }

        if ((time >= 900) && (type == 14)) {
          if (ANTHr.anthrservice != null) {
            ANTHr.anthrservice.stopperHR(1.0f);
          }
        }

        if ((time >= 960) && ((type == 1) || (type == 0))) {
          StepsService.instanceStepsService.forceStopService();
        }

        if ((time >= 960) && (type == 14)) {
          if (ANTHr.anthrservice.broadcastANT == 1) {
            ANTHr.anthrservice.doUnbindAntRadioService();
          }
          ANTHr.anthrservice.stopSelf();

        }
      }

      // Saves this pass's time so the next energy and distance step covers only the new interval.
      oldtimef = timef;
    }
  }

  /**
   * Replaces the constructor's km with ftp times this factor. For example, ftp 250 and factor 1.1
   * give ≈ 3.50, used from the next vpower update on.
   */
  public void adjustScale(float alternateFTPScale) {
    km = ftp * alternateFTPScale / 78.6f;
  }
}
