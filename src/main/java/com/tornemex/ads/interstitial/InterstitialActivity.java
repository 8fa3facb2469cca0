/*
 * Builds its whole view tree in code with no layout file: a full-screen FrameLayout coloured from
 * extra_bckColor (black when that extra is absent), the image view filling it, and the close
 * button pinned to the top end. Both buttons go through finishWithResult, so each hands back
 * RESULT_OK, and the caller tells a click from a close only by extra_backResult. The Play package
 * in extra_gpPackage drives both the store link and the package reported back.
 */
package com.tornemex.ads.interstitial;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tornemex.spiderinphone.ispider.R;

/**
 * The house interstitial's screen: the ad's image on its background colour, with a close button.
 * A tap on the ad opens its store page and returns extra_backResult 2; closing returns 1.
 */
public class InterstitialActivity extends Activity
{
	/**
	 * Stays empty until Glide's listener sets a drawable; if the load fails nothing sets it, yet
	 * it still takes taps.
	 */
	public ImageView adImage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(in.getIntExtra("extra_bckColor", Color.BLACK));

		adImage = new ImageView(this);
		adImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openStore(getIntent().getStringExtra("extra_gpPackage"));
				// The store activity is started before finishing, while this screen is still the
				// one running.
				finishWithResult(2);
			}
		});
		root.addView(adImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		Button close = new Button(this);
		close.setText(R.string.close);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finishWithResult(1);
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		setContentView(root);

		// The load is submitted without a view target, so the listener itself puts the drawable
		// into adImage; returning false from both callbacks lets Glide carry on with its own
		// handling.
		Glide.with(this).load(in.getStringExtra("")).listener(new RequestListener<Drawable>()
		{
			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
			{
				return false;
			}

			@Override
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
					boolean isFirstResource)
			{
				adImage.setImageDrawable(resource);
				return false;
			}
		}).submit();
	}

	/**
	 * Opens the store app's page of the package, else the web store's.
	 */
	public void openStore(String packageName)
	{
		try
		{
			// The market: URI is tried first; with no app to handle it, the web page is tried, and
			// if that has no handler too, the tap opens nothing but still finishes with result 2.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (ActivityNotFoundException ex)
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
			}
			catch (ActivityNotFoundException e)
			{
				// no store available
			}
		}
	}

	public void finishWithResult(int backResult)
	{
		// Both results carry the Play package, so the caller learns which ad was shown or clicked.
		Intent data = new Intent();
		data.putExtra("extra_backResult", backResult);
		data.putExtra("extra_adPackageName", getIntent().getStringExtra("extra_gpPackage"));
		setResult(RESULT_OK, data);
		finish();
	}
}
