package com.example.relay_apk.ui;

/** A closed 500 m split: its number, where it starts and ends in km, its speed and its average heart rate. */
public final class SpeedPoint {
    public final int splitNumber;
    public final double startKm;
    public final double endKm;
    public final double speedKph;
    public final Integer heartRate;

    public SpeedPoint(int splitNumber, double startKm, double endKm, double speedKph, Integer heartRate) {
        this.splitNumber = splitNumber;
        this.startKm = startKm;
        this.endKm = endKm;
        this.speedKph = speedKph;
        this.heartRate = heartRate;
    }
}
