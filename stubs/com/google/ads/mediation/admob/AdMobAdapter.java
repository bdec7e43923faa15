// Stand-in for the AdMob mediation adapter class AdMobAdapter: only its class object is used, as
// the key for an AdRequest extras bundle.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
