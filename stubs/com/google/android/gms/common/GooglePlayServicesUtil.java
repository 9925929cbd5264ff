// Stand-in for Play services' GooglePlayServicesUtil (no Play services here): the stand-ins in stubs/ serve what
// the app asks of Play services, so they count as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
