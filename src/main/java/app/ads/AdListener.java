package app.ads;

/**
 * Listener of an interstitial ad manager; InterstitialAds keeps it in its listener field.
 */
public interface AdListener
{
}
