/*
 * Holds the latest GPS and Wi-Fi position, speed, heading, accuracy and satellite count in static
 * volatile fields, so every instance reads and writes the same values. Latitude and longitude
 * setters also set N/S and E/W direction letters from the sign. Fix checks compare the seconds
 * since MainService's last GPS or Wi-Fi acquisition with GTConstants.gpsTimeOut, and the status
 * getters reset to "V" once that limit passes. Speed setters convert m/s to km/h and keep a
 * running sum for getAverageSpeed until resetAverageSpeed clears it. getDistance gives the
 * great-circle distance between two coordinates.
 */
package com.pelmevio.dto;

import com.pelmevio.bgservices.MainService;
import com.pelmevio.util.GTConstants;

import java.util.Locale;

public class LocationInfoDTO {


    /**
     * "V" is the value the status getters fall back to when the last fix is stale; useAgps also
     * checks for it.
     */
    volatile static String gpsStatus = "V";
    volatile static String wifiStatus = "V";
    volatile static double latitude = 0.0;
    volatile static double longitude = 0.0;
    volatile static double wifilatitude = 0.0;
    volatile static double wifilongitude = 0.0;
    volatile static String latDirection = "N";
    volatile static String lonDirection = "E";
    volatile static String wifiLatDirection = "N";
    volatile static String wifiLonDirection = "E";


    volatile static String gpsSpeed = "0.0";
    volatile static float sumAverageGpsSpeed = 0.0F;
    volatile static String gpsHeading = "000.0";
    volatile static int numSats = 0;
    volatile static int numSpeedMeasurements = 0;
    /**
     * 1000 serves as the accuracy when none is known; setGpsAccuracy maps 0 to it.
     */
    volatile static float gpsAccuracy = 1000.0F;
    volatile static float wifiAccuracy = 1000.0F;

    public  LocationInfoDTO(){


    }

    public  boolean useAgps(){
        // Reads the field directly rather than getGpsStatus, so no timeout reset is applied here.
        if (GTConstants.allowAssistedGps && gpsStatus.equals("V"))
            return true;
        else return false;

    }

    public  long getLastAcquire(){
        // Seconds since the last GPS acquisition, so MainService's timestamp must be in epoch
        // seconds.
        return ( System.currentTimeMillis() / 1000L) - MainService.getLastAquire();
    }

    public  long getLastWifiAcquire(){
        return ( System.currentTimeMillis() / 1000L) - MainService.getLAstWifiAquire();
    }

    public  float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy  == 0 ? 1000 : gpsAccuracy ;
    }

    public  int getNumSats() {
        return numSats;
    }

    public void setNumSats(int numSats) {
       this.numSats = numSats;
    }

    public  String getGpsStatus() {

        // A stale status is written back to the shared field, so it stays "V" until setGpsStatus
        // is called again. At exactly gpsTimeOut seconds the status is kept while getGpsFix
        // already returns false.
        if ( getLastAcquire() > GTConstants.gpsTimeOut)
            this.gpsStatus = "V";
        return gpsStatus;
    }

    public  void setGpsStatus(String gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    public  String getWifiStatus() {

        if ( getLastWifiAcquire() > GTConstants.gpsTimeOut)
            this.wifiStatus = "V";
        return wifiStatus;
    }

    public  void setWifiStatus(String wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public  boolean getGpsFix(){
        // Strictly less than the timeout counts as a fix: with a timeout of 30, 29 s gives true
        // and 30 s gives false.
        return getLastAcquire() < GTConstants.gpsTimeOut ?  true:  false;
    }

    public  boolean getWifiFix(){

        return getLastWifiAcquire() < GTConstants.gpsTimeOut ?  true:  false;
    }

    public  void setWifiLatitude(double latitude) {
        this.wifilatitude = latitude;
        try {
            // Zero counts as north; only negative values give "S".
            if (this.wifilatitude < 0)
                setWifiLatDirection("S");
            else
                setWifiLatDirection("N");
        } catch (Exception error) {
        }

    }




    public  void setWifiLongitude(double longitude) {
        this.wifilongitude = longitude;
        try {
            // Zero counts as east; only negative values give "W".
            if (this.wifilongitude < 0)
                setWifiLonDirection("W");
            else
                setWifiLonDirection("E");
        } catch (Exception error) {
        }

    }


    public  void setWifiAccuracy(float wifiAccuracy) {
        this.wifiAccuracy = wifiAccuracy;
    }

    public  float getWifiAccuracy() {
        return wifiAccuracy;
    }

    public  double getWifiLatitude() {
        return wifilatitude;
    }

    public  double getWifiLongitude() {
        return wifilongitude;
    }

    public  String getWifiLonDirection() {
        return wifiLonDirection;
    }

    public  void setWifiLatDirection(String direction) {
        wifiLatDirection = direction;
    }

    public  String getWifiLatDirection() {
        return wifiLatDirection;
    }

    public  void setWifiLonDirection(String direction) {
        wifiLonDirection = direction;
    }

    public  double getLatitude() {
        return latitude;
    }

    public  double getLongitude() {
        return longitude;
    }

    public  String getLatDirection() {
        return latDirection;
    }

    public  void setLatDirection(String latDirection) {
        this.latDirection = latDirection;
    }

    public  String getLonDirection() {
        return lonDirection;
    }

    public  void setLonDirection(String lonDirection) {
        this.lonDirection = lonDirection;
    }

    public  String getGpsSpeed() {
        return gpsSpeed;
    }

    // Speed is given in m/s and stored in km/h; a negative value adds 0.1 to the last stored speed.
    public  void setGpsSpeed(float gpsSpeed) {
        try {
            // For example, a stored "12.0" with input -1 adds 12.1 to the running sum, while the
            // stored string stays "12.0".
            if(gpsSpeed < 0)
                gpsSpeed = 0.1F + Float.valueOf(this.gpsSpeed) ;
            else {


                // For example, 5 m/s becomes 18.0 km/h and is stored as "18.0".
                gpsSpeed = gpsSpeed * 3.6F;
                this.gpsSpeed = String.format(Locale.US, "%.1f", gpsSpeed);
            }
            sumAverageGpsSpeed = sumAverageGpsSpeed + gpsSpeed;
            numSpeedMeasurements = numSpeedMeasurements + 1;
        }catch (Exception e){
            // A stored speed that does not parse as a float lands here and clears the average as
            // well as the speed.
            sumAverageGpsSpeed = 0.0F;
            numSpeedMeasurements = 0;
            this.gpsSpeed = "0.0";
        }
    }

    public  String getAverageSpeed(){

        // The average is the km/h sum divided by the count, for example (18.0 + 12.1) / 2 gives
        // "15.1"; with no measurements it reports "0.1".
        return  numSpeedMeasurements > 0 ? String.format(Locale.US, "%.1f",(sumAverageGpsSpeed/numSpeedMeasurements)) : "0.1";
    }

    public  void resetAverageSpeed(){
        sumAverageGpsSpeed = 0.0F;
        numSpeedMeasurements = 0;
    }



    public  String getGpsHeading() {
        return gpsHeading;
    }

    public  void setGpsHeading(float gpsHeading) {
        // Stored with one decimal in US locale, so the separator is always a dot.
        this.gpsHeading = String.format(Locale.US, "%.1f", gpsHeading);
    }

    public  void setLatitude(double latitude) {
        this.latitude = latitude;
        try {
            if (this.latitude < 0)
                setLatDirection("S");
            else
                setLatDirection("N");
        }catch (Exception error){
        }

    }

    public  void setLongitude(double longitude) {
        this.longitude = longitude;
        try {
            if (this.longitude < 0)
                setLonDirection("W");
            else
                setLonDirection("E");
        }catch (Exception error){
        }

    }

    // Great-circle distance in meters.
    public  double getDistance(double lat1, double lon1, double lat2, double lon2) {

        double theta, dist;
        double pi = Math.PI;
        // Returned only if the calculation throws.
        dist = 999999999.99;


        double radlat1 = pi * lat1/180;
        double radlat2 = pi * lat2/180;
        theta = lon1-lon2;
        double radtheta = pi * theta/180;
        try {

            // Spherical law of cosines: the cosine of the central angle between the points.
            dist = Math.sin(radlat1) * Math.sin(radlat2) + Math.cos(radlat1) * Math.cos(radlat2) * Math.cos(radtheta);
            dist = Math.acos(dist);
            // The angle in degrees, times 60 nautical miles per degree, times 1.1515 statute miles
            // per nautical mile, times 1609.344 meters per mile; one degree of latitude gives
            // about 111,190 m.
            dist = dist * 180 / pi;
            dist = dist * 60 * 1.1515;

            dist = dist * 1609.344;

        }catch (Exception error){
        }
        return dist;
    }
}
