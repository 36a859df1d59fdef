/*
 * Fills the unit-3 interstitial from the ad's JSON parameters. It sets the icon with a shadow, the
 * title, an optional creative background faded by a gradient, an optional rating, a punchline
 * shown in a WebView with a bundled font, and the close and redirect taps. Which background view
 * exists in the inflated layout decides whether the gradient runs horizontally or vertically. The
 * punchline WebView takes no touches and fades in from Honeycomb on, and its font size depends on
 * the punchline length. Any JSONException while reading the parameters is rethrown as a
 * RuntimeException.
 */
package com.batch.android.ads.layout;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdCache;
import com.batch.android.ads.AdLayoutBuilder;
import com.batch.android.ads.InterstitialAd;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, so release only defers to the base class.
 */
public class AdUnit3Layout extends AdLayoutBuilder
{
	/**
	 * Shadow radius applied on the icon
	 */
	private static final int ICON_SHADOW_RADIUS = 20;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void bind(final AdActivity _activity, InterstitialAd _ad, String _placement) throws RuntimeException
	{
		//  Bind Close Button
		Button _closeBtn = (Button) _activity.findViewById(R.id.layout3closeButton);
		setClickListenerWithDelay(_closeBtn, createTapListener(_activity, _ad, _placement), _ad);

		//  Get json parameters
		JSONObject _json = _ad.getParameters();

		try
		{
			//  Bind icon
			ImageView image_icon = (ImageView) _activity.findViewById(R.id.layout3icon);
			// The icon is loaded through the base class's shadow loader with ICON_SHADOW_RADIUS,
			// 20.
			loadImageWithShadow(image_icon, _ad, _activity, _json.getString("icon"), ICON_SHADOW_RADIUS);

			//  Title
			TextView titleTextView = (TextView) _activity.findViewById(R.id.layout3apptitletext);
			titleTextView.setText(_json.getString("title"));

			//  Creative
			if(_json.has("creative2") && !_json.isNull("creative2"))
			{
				// The portrait background id is looked up first. If it is not in the view tree,
				// the landscape id is tried and the gradient switches to horizontal.
				boolean isLandscape = false;
				ImageView creativeView = (ImageView) _activity.findViewById(R.id.layout3creativeportraitbackground);
				if(creativeView == null)
				{
					isLandscape = true;
					creativeView = (ImageView) _activity.findViewById(R.id.layout3creativelandscapebackground);
				}

				// When neither background view exists, the creative is skipped without error.
				if(creativeView != null)
				{
					// Read straight from the ad cache. A null result leaves the background as it
					// was inflated.
					Bitmap creativeBitmap = AdCache.loadCachedBitmap(_activity.getApplicationContext(), _json.getString("creative2"), _ad);
					if(creativeBitmap != null)
					{
						setImage(creativeView, applyGradient(creativeBitmap, isLandscape));
						// applyGradient draws into a new bitmap, so the source bitmap is not
						// needed once setImage holds the result.
						creativeBitmap.recycle();
					}
				}
			}

			//  Rating (if required by template)
			if(_json.has("rating") && !_json.isNull("rating"))
			{
				setRating(_activity, _json.getDouble("rating"));
			}

			//  PunchLine
			String punchline = null;
			// punchline is preferred. subtitle is the fallback and becomes required when punchline
			// is absent.
			if(_json.has("punchline"))
			{
				punchline = _json.getString("punchline");
			}
			else
			{
				punchline = _json.getString("subtitle");
			}

			// Upper-cased with Locale.US so that the device locale does not change the casing.
			punchline = punchline.toUpperCase(Locale.US);

			//  Define font size
			int textSize = 60;
			// More than 20 characters drops the CSS font size from 60 px to 40 px. For example,
			// exactly 20 characters stays at 60.
			if(punchline.length() > 20)
			{
				textSize = 40;
			}

			//  Webview container
			final FrameLayout webviewContainer = (FrameLayout) _activity.findViewById(R.id.layout3webviewcontainer);

			WebView wv = createWebView(_activity);
			// Returning true consumes every touch, so the WebView never scrolls or selects text.
			wv.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					return true;
				}
			});

			wv.getSettings().setJavaScriptEnabled(true);
			wv.setFocusable(false);
			// With focus and enabling both turned off, the WebView stays out of keyboard
			// navigation.
			wv.setEnabled(false);

			// Text zoom is fixed at 100 percent, so the system font-size setting does not rescale
			// the px sizes in the HTML.
			applyTextZoom(wv);


			//  Fade the webview
			fadeIn(wv);

			//  Adds to container
			webviewContainer.addView(wv);

			//  Load the punchline html
			wv.loadDataWithBaseURL("", 
					"<!DOCTYPE html><html style=\"height:100%;width:100%;padding:0;margin:0;\"><head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"><style>@font-face{font-family:komika;src:url(\"file:///android_res/raw/ba_komika_font.ttf\") format(\"truetype\");}</style></head><body style=\"height:100%;width:100%;padding:0;margin:0;\"><div style=\"display:table;table-layout: fixed;height:100%;width:100%;padding:0;margin:0;\"><div style=\"display:table-row;height:100%;width:100%;padding:0;margin:0;\"><div style=\"word-wrap:break-word;overflow-wrap:break-word;display:table-cell;height:100%;width:100%;-webkit-font-smoothing:antialiased;-webkit-backface-visibility:hidden;backface-visibility:hidden;text-shadow: 0px 0px 20px black;vertical-align:middle;text-align:center;color:white;background:transparent;font-family:komika;font-size:" + textSize
					+ "px;margin:0;padding:0px 10px 0px 10px;-webkit-touch-callout:none;-webkit-user-select:none;\">" + TextUtils.htmlEncode(punchline)
					+ "</div></div></div></div></body></html>", "text/html", "utf-8", null);

			// Together with the transparent HTML background, this lets the creative behind the
			// WebView show through.
			wv.setBackgroundColor(Color.TRANSPARENT);

			//  Set click listener to the layout if enabled
			if(isEntirelyClickable(_ad))
			{
				ViewGroup layout = (ViewGroup) _activity.findViewById(R.id.layout3container);
				setClickListenerWithDelay(layout, createRedirectClickListener(_activity, _ad, _placement), _ad);
				// Called only when the whole container is clickable.
				disableInteraction(wv);
			}

			//  Bind download(Call to action) button
			Button _callToActionButton = (Button) _activity.findViewById(R.id.layout3calltoactionbutton);
			// The call-to-action text is upper-cased with Locale.US, like the punchline.
			_callToActionButton.setText(_json.getString("callToAction").toUpperCase(Locale.US));
			setClickListenerWithDelay(_callToActionButton, createRedirectClickListener(_activity, _ad, _placement), _ad);
		}
		catch(JSONException _e)
		{
			// Any missing required key ends up here, after the close button has already been
			// wired.
			throw new RuntimeException("Error while reading content json", _e);
		}
	}

	@Override
	public void release(AdActivity _activity, InterstitialAd _ad, String _placement)
	{
		super.release(_activity, _ad, _placement);
	}

	@Override
	protected ImageView createStarView(AdActivity _activity, double _index)
	{
		// The cast truncates toward zero, so 4.5 selects star 4. Values outside 1 to 5 fall
		// through to null.
		switch((int) _index)
		{
			case 1:
				return (ImageView) _activity.findViewById(R.id.layout3star1);
			case 2:
				return (ImageView) _activity.findViewById(R.id.layout3star2);
			case 3:
				return (ImageView) _activity.findViewById(R.id.layout3star3);
			case 4:
				return (ImageView) _activity.findViewById(R.id.layout3star4);
			case 5:
				return (ImageView) _activity.findViewById(R.id.layout3star5);
		}

		return null;
	}

	/**
	 * Apply the gradient to the bitmap 
	 */
	protected Bitmap applyGradient(Bitmap _image, boolean _isLandscape)
	{
		// ARGB_8888 keeps an alpha channel, which the DST_IN composition below writes into.
		Bitmap gradientImage = Bitmap.createBitmap(_image.getWidth(), _image.getHeight(), Bitmap.Config.ARGB_8888);
		LinearGradient gradientShader = null;

		if(_isLandscape)
		{
			// Landscape fades from black at x = 0 to transparent at two thirds of the width. For
			// example, a width of 900 ends at (900 / 3) * 2 = 600, and CLAMP keeps everything
			// beyond that transparent.
			gradientShader = new LinearGradient(0, 0, (_image.getWidth() / 3) * 2, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
		}
		else
		{
			// Portrait fades from top to bottom. The integer division runs first, so a height of
			// 1000 ends at 333 * 2 = 666.
			gradientShader = new LinearGradient(0, 0, 0, _image.getHeight() / 3 * 2, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
		}

		// DST_IN keeps the bitmap's colours scaled by the gradient's alpha. The image is therefore
		// fully visible where the gradient is black and disappears where it is transparent.
		ComposeShader finalShader = new ComposeShader(new BitmapShader(_image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP), gradientShader,
				PorterDuff.Mode.DST_IN);


		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(finalShader);

		Canvas canvas = new Canvas(gradientImage);
		// drawPaint fills the whole canvas, which has the source's size, so the output matches the
		// input's dimensions.
		canvas.drawPaint(paint);

		return gradientImage;
	}

	/**
	 * Fade in the webview
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fadeIn(WebView wv)
	{
		// Below Honeycomb there is no fade, and the WebView shows at full opacity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			wv.setAlpha(0.1f);
			// Starts from the 0.1 set just above. Full opacity is reached 700 ms after start: a
			// 200 ms delay plus 500 ms of animation.
			ObjectAnimator animator = ObjectAnimator.ofFloat(wv, "alpha", 0.1f, 1f);
			animator.setDuration(500);
			animator.setStartDelay(200);
			animator.start();
		}
	}

	/**
	 * Apply default text zoom regarding the sdk version
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@SuppressWarnings("deprecation")
	private void applyTextZoom(WebView wv)
	{
		// setTextZoom exists from Ice Cream Sandwich on. Older releases use the deprecated
		// TextSize enum, where NORMAL stands for 100 percent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			wv.getSettings().setTextZoom(100); //  Default text zoom in webkit
		}
		else
		{
			WebSettings settings = wv.getSettings();
			settings.setTextSize(WebSettings.TextSize.NORMAL);
		}
	}
}
