// Stand-in for Google Play services (not available here): the exception for services that the user could repair
// (update or enable). The stand-in services never need repair, so nothing throws it; the project only catches it.
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
    private GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
