package com.ixmetia.hr2vp.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * HR2VP Java
 * The tf0, tf1, tr0 and tr1 time constants depend on the user's functional
 * threshold power
 */

public class PowerOptim {

    // Frequence cardiaque max
    float hrmax;
    // Frequence cardiaque min
    float hrmin;
    // Functional Threshold Power
    float ftp;

    // Historique des frequences cardiaques
    static float[] hr;
    // Valeurs de puissance enregistrees et simulee
    static float[] power, vpower;

    int size_tab;

    int ihr, ipow; // index dans l'historique
    float oldHr; // precedent frequence cardiaque en date
    float dHr, vHr, vHrOld, txhr, sumHr, sumHrOld;  // deviations historiques
    float[] hrVal; // historique frequence cardiaque
    float[] hrOldVal; // historique precedent frequence cardiaque
    float energie; // Energie de recup

    int nbVal = 5; // taille de l'historique

    // ke permet de consérvé les valeur d'étude ou non
    static float[] ke;

    // taux de variation de puissance en desente
    float tf0, tf1;
    // taux de variation de puissance en montee
    float tr0, tr1;

    // coefficient applique a l'energie de recup
    float kf = 0.00002f;
    // diviseur de la FTP pour le facteur de puissance
    float k = 78.6f;
    float km;  // KM, facteur de puissance total
    // coefficient du terme de variation cardiaque et coefficient de debut d'effort
    float ka = 1.0f, kd;
    // lissage de la puissance
    float smoothing = 0.15f;
    // taux de frequence cardiaque minimal
    float txhrmin = 0.25f;
    // KD maximal en debut d'effort
    float KD_MAX = 1.2f;

    // permet le calcule de l'erreur
    float power_sum_for_error = 1;
    float poids;



    public PowerOptim(int t, float hrmin, float hrmax) {
        // These arrays are static, so each new instance replaces them for every instance.
        hr = new float[t];
        power = new float[t];
        vpower = new float[t];
        ke = new float[t];
        this.hrmin = hrmin;
        this.hrmax = hrmax;
    }

   public void setSize(int size_tab) {
       this.size_tab = size_tab;
   }

    /**
     *  Get average power for a number of records
     * @param nbPoint
     * @return meanpower
     */
    float meanPower(int nbPoint){
        float meanpower = 0;
        for(int i=0 ; i < nbPoint ; i++) {
            // Each term is divided before summing; nbPoint of zero returns 0 without dividing.
            meanpower += (power[i] / nbPoint);
        }
        return meanpower;
    }

    /**
     *
     * @param power : power threshold
     * @param size : number of samples to check
     *
     * Set in the ke array which value should be taked into account
    */
    void setKeAbove(float power, int size){
        for (int i = 0 ; i < size; i++) {
            if(PowerOptim.power[i] > power){
                ke[i] = 1;
                // The sum accumulates from its current value, so initialisationVariables must run
                // before this to restart it at 1.
                this.power_sum_for_error += PowerOptim.power[i];
            }else{
                ke[i] = 0;
            }
        }
    }

    void initialisationVariables() {
        // Creation des variables
        hrVal = new float[nbVal];
        hrOldVal = new float[nbVal];
        // Initialisation de la somme pour l'erreur
        power_sum_for_error = 1;
        // Initialisation des compteurs
        ihr = 0;
        ipow = 0;
        sumHr = 0;
        sumHrOld = 0;
        // Set deviation
        vHr = 0;
        vHrOld = 0;
        dHr = 0;
        txhr = 0;
        km = ftp / k;  // KM, facteur de puissance total
        // permet d'adapter les constant de temps à la FTP de l'utilisateur
        tr0 = (4 * (mini(ftp, 250) / 250));
        tr1 = (15 * (mini(ftp, 250) / 250));
        tf0 = (5 * (mini(ftp, 250) / 250));
        tf1 = (18 * (mini(ftp, 250) / 250));

        for (int i = 0; i < nbVal; i++) {
            hrVal[i] = 0;
            hrOldVal[i] = 0;
        }
        // Precedent frequence cardiaque en date
        oldHr = hr[0];
        // Energie de recup
        energie = 0;
    }

    /**
     * Only km is refreshed here; the tr/tf constants are recomputed in initialisationVariables or
     * optimize.
     */
    public void setFTP(float ftp) { this.ftp = ftp ; this.km = ftp / this.k; }

    float optimize() {
        // Phase 1 : detection de la FTP par pas de 10 entre 100 et 490
        float error, e;
        int ftp_int;
        int iftp = 100, ftp_opt = 0, ichange = 0;
        ftp = 100;
        tr0 = (4 * (mini(ftp, 250) / 250));
        tr1 = (15 * (mini(ftp, 250) / 250));
        tf0 = (5 * (mini(ftp, 250) / 250));
        tf1 = (18 * (mini(ftp, 250) / 250));
        km = ftp / k;
        computeVPower(this.size_tab);
        error = getError(size_tab);
        for (int i = 1; i < 40; i++) {
            ftp += 10;
            tr0 = (4 * (mini(ftp, 250) / 250));
            tr1 = (15 * (mini(ftp, 250) / 250));
            tf0 = (5 * (mini(ftp, 250) / 250));
            tf1 = (18 * (mini(ftp, 250) / 250));
            km = ftp / k;
            computeVPower(size_tab);
            e = getError(size_tab);
            if (e < error) {
                ichange = i;
                error = e;
            }
        }
        // Phase 1 keeps the best step, and the fine search then starts 5 below it. For example, a
        // best of 230 (ichange 13) gives ftp_int 225, so phase 2 tests 225 to 235.
        ftp_int = iftp + ichange * 10 - 5;

        // Phase 2 : test au pas de 1
        ftp = ftp_int;
        tr0 = (4 * (mini(ftp, 250) / 250));
        tr1 = (15 * (mini(ftp, 250) / 250));
        tf0 = (5 * (mini(ftp, 250) / 250));
        tf1 = (18 * (mini(ftp, 250) / 250));
        km = ftp / k;
        computeVPower(size_tab);
        error = getError(size_tab);
        for (int i = 1; i <= 10; i++) {
            ftp += 1;
            tr0 = (4 * (mini(ftp, 250) / 250));
            tr1 = (15 * (mini(ftp, 250) / 250));
            tf0 = (5 * (mini(ftp, 250) / 250));
            tf1 = (18 * (mini(ftp, 250) / 250));
            km = ftp / k;
            computeVPower(size_tab);
            e = getError(size_tab);
            if (e < error) {
                ftp_opt = i;
                error = e;
            }
        }

        // On return, ftp, km and the time constants still hold the last value tested (ftp_int +
        // 10), not the returned optimum.
        return ftp_int + ftp_opt;
    }

    /**
     * Computes the tr or tf duration depending on txhr and dHr
     * Duration is between tr0 and tr1 (or tf0 and tf1) depending on txhr, using look-up table
     * "coef_tx"
     */
    float get_taux(float txhr, float dHr) {
        float tr;
        int itx;

        // txhr is rounded to the nearest hundredth and clamped to indexes 0..100 of coef_tx. For
        // example, txhr 0.456 gives index 46.
        itx = (int) ((txhr * 100.0) + 0.5);
        if(itx < 0) itx = 0;
        if(itx >= 100+1) itx = 100;
        // A rising average heart rate uses the rise constants; zero or falling uses the fall
        // constants.
        if (dHr > 0) {
            tr = tr0 + (float) PowerSimul.coef_tx[itx] * (tr1 - tr0);
        } else {
            tr = tf0 + (float) PowerSimul.coef_tx[itx] * (tf1 - tf0);
        }
        return tr;
    }

    void resetHRVals(int t)
    {
        // Set the heart rate values by default
        sumHr = nbVal * hr[t];
        sumHrOld = nbVal * hr[t];
        for (int i = 0; i < nbVal; i++) {
            hrVal[i] = hr[t];
            hrOldVal[i] = hr[t];
        }
    }

    void smoothPower(int size)
    {
        // Lissage de 5 echantillons
        float pSum = 0;
        float[] tabTmp = new float[size];
        // The first 5 samples stay unchanged, and every later sample becomes the mean of itself
        // and the 4 before it. With 5 samples or fewer, nothing changes.
        if (size > 5) {
            for (int i = 0; i < 5; i++) {
                pSum += power[i];
                tabTmp[i] = power[i];
            }
            for (int i = 5; i < size; i++) {
                pSum += power[i] - power[i - 5];
                tabTmp[i] = pSum / 5;
            }
            for (int i = 0; i < size; i++) {
                power[i] = tabTmp[i];
            }
        }

    }

    // Une itération du modèle
    void computeNext(int t) {
        // Ajout valeur fr courrante
        // Retire la plus vieille et ajoute la courante
        sumHrOld += hrVal[ihr] - hrOldVal[ihr];
        // hrOldVal receives the value being displaced, so sumHrOld tracks the window one full
        // cycle (nbVal samples) behind sumHr.
        hrOldVal[ihr] = hrVal[ihr];

        // A heart rate of zero or less counts as missing, and the previous reading is repeated.
        if (hr[t] > 0) {
            sumHr += hr[t] - hrVal[ihr];
            hrVal[ihr] = hr[t];
        } else {
            sumHr += oldHr - hrVal[ihr];
            hrVal[ihr] = oldHr;
        }

        // A jump of 10 bpm or more refills both windows with the current value, which makes dHr
        // zero for this step. A missing reading is no jump.
        if ((((hr[t] - oldHr) <= -10) || ((hr[t] - oldHr) >= 10))  && (hr[t] > 0)) {
            resetHRVals(t);
        }

        // déviation = (sumHr/nbVal) - (sumOldHr/nbVal)
        // Moyennes de fr
        vHr = sumHr / nbVal;
        vHrOld = sumHrOld / nbVal;
        dHr = vHr - vHrOld;

        // Calcul du taux de frequence cardiaque brut avec: (FC Moyenne - FC min) / (FC max - FC min)
        txhr = maxi((vHr - hrmin) / (hrmax-hrmin), 0);

        // Calcul du KD
        // On regarde si l'effort commence des le debut
        if(t < 480)
        {
            if(t < 240)
            {
                if(txhr < 0.8)
                {
                    // le KD prend une valeurs fixe de 1.2
                    kd = KD_MAX;
                }else {
                    kd = 1.0f;
                }
            }else {
                // Le KD decroit lineairement de KD_MAX a 1.0 entre 240 et 480
                if (txhr < 0.8)
                {
                    // For example, t = 360 gives 1.2 - 0.5 * 0.2 = 1.1.
                    kd = KD_MAX - ((float)(t - 240) / 240) * (KD_MAX-1.0f);
                }else{
                    kd = 1.0f;
                }
            }
        }else{
            // kd prend une valeurs fixe de 1.0
            kd = 1.0f;
        }

        // On incrémente le compteur
        ihr += 1;

        // ihr wraps so that hrVal and hrOldVal act as circular buffers of nbVal entries.
        if (ihr >= nbVal) { ihr = 0; }

        // The first sample copies the measured power, so the filter starts from the real value.
        if (t == 0 )
        {
            vpower[t] = power[t];
            // sauvegard fr
            oldHr = hr[t];
        }
        else
        {
            // valeur de puissance filtree
            vpower[t] = (1 - smoothing) * ( vpower[t - 1] - (kf * energie)) + smoothing * km * kd * (get_taux(txhr, dHr) * dHr * ka + (hr[t] - hrmin));
            // On ajoute le delta puissance
            vpower[t] += energie * kf;
            // The estimate is clamped so it never goes negative.
            if (vpower[t] < 0)
            {
                vpower[t] = 0;
            }
            //On conserve l'heart rate, sauf une valeur manquante
            if (hr[t] > 0) {
                oldHr = hr[t];
            }
        }
    }

    // Fonction objectif
    float getError(int size_tab) {
        // Retourne l'erreur entre la puissance estimee et celle reele
        float e = 0;
        int i;
        for(i=0;i<size_tab;i++) {
            // On compare à la puissance mesurer
            e += ke[i] * maxi(vpower[i] - power[i], power[i] - vpower[i]);
        }
        // power_sum_for_error starts at 1 so the division never hits zero. The result is the
        // weighted absolute error as a percentage of the power counted by setKeAbove.
        return e / power_sum_for_error * 100;
    }

    /**
     * The heart-rate windows and oldHr are reset so each run of the model starts from sample 0.
     */
    void computeVPower(int size) {
        // Reinitialisation fr initiale
        resetHRVals(0);
        // Precedent frequence cardiaque en date
        oldHr = hr[0];
        for(int i=0; i < size ; i++) {
            computeNext(i);
        }
    }

    int getXsBest(int size, int sec){
        float sum = 0;
        int max = 0;
        for (int i = 0 ; i < size ; i ++) {
            // During the first sec samples the sum holds only a partial window, still divided by
            // sec.
            if (i < sec) {
                sum += power[i]/sec;
            } else {
                sum = sum + power[i]/sec - power[i-sec]/sec;
            }
            if(sum > max) {
                // The best mean is truncated to whole watts.
                max = (int) sum;
            }
        }
        return max;
    }

    boolean exportPowerOptim(File myFile) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(myFile);
            for(int i = 0 ; i < this.size_tab ; i ++) {
                // Each value is written as its own text line; an error is printed and gives false.
                outputStream.write(Float.toString(power[i]).getBytes());
                outputStream.write("\n".getBytes());
            }
            return true;
        } catch (Exception e) { e.printStackTrace(); return false;
        } finally { if(outputStream != null) try { outputStream.close(); } catch (Exception e) { e.printStackTrace(); } }
    }

    // Load the records into the arrays
    void fillArrays(List<Enregistrement> listAllRecord){
        if(listAllRecord.size()>0){
            // the power is shifted by 10 samples, so the first indexes [0:10] are set to 0
            if(listAllRecord.size()>10){
                for(int i =0; i< 10; i++){
                    power[i] = 0;
                }
            }
            // less than 10 records: all of them are set to 0
            else{
                for(int i =0; i<listAllRecord.size(); i++){
                    power[i]= 0;
                }
            }

            //Load the record
            for(int i=0; i<listAllRecord.size(); i++){
                Enregistrement rec = listAllRecord.get(i);
                // Power is stored 10 samples later than heart rate, so the last 10 power values of
                // the list are dropped. The arrays must be at least as long as the list.
                if(i < listAllRecord.size()-10) {
                    PowerOptim.power[i + 10] = rec.puissance;
                }
                hr[i] = rec.frequenceCardiaque;
            }
        }
    }

    //#########################################################
    // utilitaire
    //#########################################################
    float maxi(float s1 , float s2){
        if (s1 < s2){ return s2; }else { return s1; }
    }
    float mini(float s1 , float s2){
        if (s1 > s2){ return s2; }else { return s1; }
    }

}
