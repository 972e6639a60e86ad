// Stand-in for Google Play services' ConnectionResult: why a connection failed (no member is read).
package com.google.android.gms.common;

public class ConnectionResult {
}
