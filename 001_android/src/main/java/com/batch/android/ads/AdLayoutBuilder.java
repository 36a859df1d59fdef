package com.batch.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.e.Logger;
import com.batch.android.ads2.ActionDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Abstract layout builder
 */
public abstract class AdLayoutBuilder 
{
	/**
	 * Bitmaps set on image views, recycled on release
	 */
	private Map<ImageView, Bitmap> images = new HashMap<ImageView, Bitmap>();
	
	/**
	 * Use to keep a reference on webviews, all are removed on release
	 */
	private List<WebView> webViews = new ArrayList<WebView>();
	
	/**
	 * Bind ad to view
	 */
	public abstract void bind(AdActivity activity, InterstitialAd ad, String placement);
	
	/**
	 * Release an ad, may be overriden to release other resources
	 */
	public void release(AdActivity activity, InterstitialAd ad, String placement)
	{
		// Views are cleared before recycling so none draws a recycled bitmap.
		if (images != null)
		{
			for (ImageView imageView : images.keySet())
			{
				imageView.setImageDrawable(null);
				Bitmap bitmap = images.get(imageView);
				if (bitmap != null)
					bitmap.recycle();
			}
			
			images.clear();
		}
		
		if (webViews != null)
		{
			// Each web view must still be attached to a parent here, or the cast receiver is null.
			for (WebView webView : webViews)
				((ViewGroup) webView.getParent()).removeView(webView);
			
			webViews.clear();
		}
	}
	
	/**
	 * Build a webview
	 * @param activity The activity to bind webview to
	 * @return webview The webview
	 */
	protected WebView createWebView(AdActivity activity)
	{
		// Built on the application context so the view does not hold the activity; release
		// detaches it.
		WebView webView = new WebView(activity.getApplicationContext());
		// Tracked so release can detach every web view created by this builder.
		webViews.add(webView);
		return webView;
	}
	
	/**
	 * Load an image from cache
	 */
	protected void loadImage(ImageView imageView, InterstitialAd ad, Activity activity, String imagePath)
	{
		loadImageWithShadow(imageView, ad, activity, imagePath, 0);
	}
	
	/**
	 * Load an image from cache
	 * @param shadowSize 0 for no shadow
	 */
	protected void loadImageWithShadow(ImageView imageView, InterstitialAd ad, Activity activity, String imagePath, int shadowSize)
	{
		// A null image is still passed to setImage, which clears the view.
		Bitmap image = AdCache.loadCachedBitmap(activity.getApplicationContext(), imagePath, ad);
		
		if (image != null && shadowSize > 0)
		{
			Bitmap src = image;
			// The shadowed copy replaces the source, which is recycled because nothing else
			// references it.
			image = addShadow(src, shadowSize);
			src.recycle();
		}
		
		setImage(imageView, image);
	}
	
	/**
	 * Apply shadow to a bitmap
	 * @param bitmap
	 * @param shadowSize
	 * @return Shadowed bitmap
	 */
	private Bitmap addShadow(final Bitmap bitmap, final int shadowSize)
	{
		if (bitmap == null)
			return null;
		
		Paint shadowPaint = new Paint();
		shadowPaint.setMaskFilter(new BlurMaskFilter(shadowSize, Blur.NORMAL));
		
		int[] offsetXY = new int[2];
		// extractAlpha reports how far the blurred alpha extends, as negative offsets.
		Bitmap shadowBitmap = bitmap.extractAlpha(shadowPaint, offsetXY);
		offsetXY[0] *= -1;
		offsetXY[1] *= -1;
		
		// The result grows by the blur margin on each side, e.g. a 100x50 image with offsets 6,6
		// gives 112x62.
		Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth() + 2 * offsetXY[0], bitmap.getHeight() + 2 * offsetXY[1], Config.ARGB_8888);
		// No density, so the padded size is not rescaled when drawn.
		resultBitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas canvas = new Canvas(resultBitmap);
		
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// Alpha-only bitmap drawn with the paint colour, giving a black shadow under the image.
		canvas.drawBitmap(shadowBitmap, 0, 0, paint);
		canvas.drawBitmap(bitmap, offsetXY[0], offsetXY[1], new Paint());
		
		shadowBitmap.recycle();
		return resultBitmap;
	}
	
	/**
	 * Set the five star views to match a rating
	 * @param activity
	 * @param rating
	 */
	protected void setRating(AdActivity activity, double rating)
	{
		// Stars 1 to 5. With rating 3.5: stars 1 to 3 full, star 4 half, star 5 empty.
		for (double i = 1; i < 6; i += 1)
		{
			ImageView view = createStarView(activity, i);
			
			if (rating >= i)
				view.setImageResource(R.drawable.ba_star_full);
			else if (rating > i-1 && rating < i)
				view.setImageResource(R.drawable.ba_star_half);
			else
				view.setImageResource(R.drawable.ba_star_empty);
		}
	}
	
	/**
	 * Create a "star view"
	 * @return The view
	 */
	protected abstract ImageView createStarView(AdActivity activity, double index);
	
	/**
	 * Set image to an imageview
	 * @param view The view
	 * @param bitmap The image
	 */
	protected void setImage(ImageView view, Bitmap bitmap)
	{
		view.setImageBitmap(bitmap);
		// Recorded so release recycles the bitmap; a later call on the same view replaces the
		// entry.
		images.put(view, bitmap);
	}
	
	/**
	 * Create a tap listener for an ad action
	 */
	protected static View.OnClickListener createTapListener(final AdActivity activity, final InterstitialAd ad, final String placement)
	{
		return new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				ActionDispatcher.getInstance().trackClose(ad, placement);
				activity.dismissAd();
			}
		};
	}
	
	/**
	 * Get tap delay
	 * @return tap delay in milliseconds (0 if no delay)
	 */
	private static int getTapDelay(InterstitialAd ad)
	{
		int tapDelay = 0;
		
		try
		{
			JSONObject params = ad.getParameters();
			// Absent or null means no delay.
			if (params.has("tapDelay") && !params.isNull("tapDelay"))
				tapDelay = params.getInt("tapDelay");
		}
		catch (Exception e)
		{
			Logger.error("Error while getting CTA delay", e);
		}
		return tapDelay;
	}

	/**
	 * Set a click listener, after the ad's tap delay (at most 2 seconds) if any
	 * @param view The view
	 * @param listener The listener
	 * @param ad
	 */
	protected static void setClickListenerWithDelay(final View view, final View.OnClickListener listener, InterstitialAd ad)
	{
		// Capped at 2000 ms; zero or negative attaches the listener at once.
		int delay = Math.min(getTapDelay(ad), 2000);
		if (delay > 0)
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setOnClickListener(listener);
				}
			}, delay);
		else
			view.setOnClickListener(listener);
	}
	
	/**
	 * Create a redirect click listener
	 */
	protected static View.OnClickListener createRedirectClickListener(final AdActivity activity, final Ad ad, final String placement)
	{
		return new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				ActionDispatcher.getInstance().trackClick(ad, placement);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Redirect goes through the tracker's URI built from the ad and impression token.
				intent.setData(ActionDispatcher.getInstance().buildClickUrl(ad, placement));
				
				// The ad is dismissed before the redirect target is started.
				activity.dismissAd();
				activity.startActivity(intent);
			}
		};
	}
	
	/**
	 * Check if an ad unit is entirely clickable
	 * @return {@code true} if the ad unit is entirely clickable
	 */
	protected static boolean isEntirelyClickable(InterstitialAd ad)
	{
		try
		{
			JSONObject params = ad.getParameters();
			// Defaults to false when absent, null or unreadable.
			if (params.has("globalHitbox") && !params.isNull("globalHitbox"))
				return params.getBoolean("globalHitbox");
		}
		catch (Exception e)
		{
			Logger.error("Error while getting ad unit entirely clickable param", e);
		}
		
		return false;
	}
	
	/**
	 * Make a web view non-interactive
	 */
	protected static void disableInteraction(WebView webview)
	{
		// Disabling focus, clicks and long clicks lets touches reach the parent's listener.
		webview.setFocusable(false);
		webview.setEnabled(false);
		webview.setFocusableInTouchMode(false);
		webview.setClickable(false);
		webview.setLongClickable(false);
	}
	
	/**
	 * Get the bounds of a loaded image
	 * @param view The image view
	 * @return The bounds
	 */
	protected Rect getImageBounds(ImageView view)
	{
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);
		// Only scale is read; translation is ignored, so the rect is anchored at 0,0.
		final float scaleX = f[Matrix.MSCALE_X];
		final float scaleY = f[Matrix.MSCALE_Y];
		final Drawable d = view.getDrawable();
		// Requires a drawable to be set on the view.
		final int origW = d.getIntrinsicWidth();
		final int origH = d.getIntrinsicHeight();
		// E.g. a 200x100 image at scale 1.5 gives a 300x150 rect.
		final int width = Math.round(origW * scaleX);
		final int height = Math.round(origH * scaleY);
	    return new Rect(0, 0, width, height);
	}
}
