package app.ads;

/**
 * One entry of the interstitial ad list.
 */
public class AdItem
{
	public final String phonePortUrl;
	public final String phoneLandSmallUrl;
	public final String tabletLandUrl;
	/** No field of the list gives it, so it stays null. */
	public String tabletPortUrl;
	public final int bckColor;
	public final String appPackage;
	public final String marketPackage;
	public final String samsungPackage;
	public final String hsPackage;

	/**
	 * @param name the entry's name, which nothing reads
	 * @param appPackage Google Play package; marketPackage: Amazon; samsungPackage: Samsung; hsPackage: Huawei
	 */
	public AdItem(String name, String phonePortUrl, String phoneLandSmallUrl, String tabletLandUrl, int bckColor,
			String appPackage, String marketPackage, String samsungPackage, String hsPackage)
	{
		this.phonePortUrl = phonePortUrl;
		this.phoneLandSmallUrl = phoneLandSmallUrl;
		this.tabletLandUrl = tabletLandUrl;
		this.bckColor = bckColor;
		this.appPackage = appPackage;
		this.marketPackage = marketPackage;
		this.samsungPackage = samsungPackage;
		this.hsPackage = hsPackage;
	}
}
