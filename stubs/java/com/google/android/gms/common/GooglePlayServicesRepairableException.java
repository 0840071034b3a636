package com.google.android.gms.common;

/** Stand-in for Google Play services' exception (not served): Play services need repair. */
public class GooglePlayServicesRepairableException extends Exception {
}
