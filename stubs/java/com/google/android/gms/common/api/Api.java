// Stand-in for Google Play services' Api: a token naming a service that a GoogleApiClient is
// built with; the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
}
