package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult, which no registry here serves: the outcome
 * of a failed GoogleApiClient connection. The stand-in's connections do not fail.
 */
public class ConnectionResult {
}
