// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services): the type alone, for a field.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
