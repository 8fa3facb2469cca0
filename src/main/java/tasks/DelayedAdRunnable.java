package tasks;

import android.view.View;

import com.ironsource.mediationsdk.IronSource;
import com.tornemex.spiderinphone.ispider.MainActivity;

/**
 * Runs on the UI thread when the ad check's timer fires: hides the loading cover, then shows
 * ironSource's interstitial if it is ready, else the house interstitial if it has one.
 */
public class DelayedAdRunnable implements Runnable
{
	public final MainActivity.ShowAdTask task;

	/**
	 * The int argument that the timer task passes is not used.
	 */
	public DelayedAdRunnable(MainActivity.ShowAdTask task, int unused)
	{
		this.task = task;
	}

	@Override
	public void run()
	{
		MainActivity activity = task.activity;
		activity.loadingView.setVisibility(View.GONE);

		if (IronSource.isInterstitialReady())
			IronSource.showInterstitial();
		else if (activity.interstitialManager != null && activity.interstitialManager.hasAd())
			activity.interstitialManager.show();
	}
}
