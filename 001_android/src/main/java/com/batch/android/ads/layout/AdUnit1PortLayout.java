/*
 * Fills the portrait unit-1 interstitial from the ad's JSON parameters, then wires its buttons and
 * its screenshot carousel. bind collects up to five screenshots, sets icon, subtitle, title,
 * message and call-to-action text, and turns any JSONException into a RuntimeException. The
 * screenshots go into the container's ViewPager, where a page-change listener dims all but the
 * selected one, and a posted runnable corrects the page margin after layout. The pager container
 * is kept in a field so that release can detach that listener.
 */
package com.batch.android.ads.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdLayoutBuilder;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.view.PagerContainer;
import com.batch.android.view.VerticalViewPager;
import com.batch.android.view.ViewPagerInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unit 1 portrait layout implementation
 */
public class AdUnit1PortLayout extends AdLayoutBuilder
{
	/**
	 * Assigned in bind once the JSON has been read; release checks it for null in case bind never
	 * got that far.
	 */
	private PagerContainer screenshotPager;
	
	@Override
	public void bind(final AdActivity _activity, InterstitialAd _ad, String _placement) throws RuntimeException
	{
		//  Bind Close Button
		Button _closeBtn = (Button) _activity.findViewById(R.id.layout1closeButton);
		// Wired before the JSON is read, so closing still has a listener even when parsing fails.
		setClickListenerWithDelay(_closeBtn, createTapListener(_activity, _ad, _placement), _ad);
		
		//  Screenshot pager
		final List<ImageView> screenshots = new ArrayList<ImageView>();
		
		//  Get json parameters
		JSONObject _json = _ad.getParameters();
		try
		{
			//  Load all screenshot views
			for(int i = 1; i <= 5; i++)
			{
				// Keys screenshot1 to screenshot5 are tried in order, and absent ones are skipped.
				// For example, only screenshot2 and screenshot5 give a two-page pager.
				String key = "screenshot" + i;
				if(_json.has(key))
				{
					screenshots.add(createScreenshotView(_ad, _activity, _json.getString(key)));
				}
			}
			
			//  Bind icon
			ImageView image_icon = (ImageView) _activity.findViewById(R.id.layout1icon);
			loadImage(image_icon, _ad, _activity, _json.getString("icon"));
			
			//  Set category text
			TextView categoryTextView = (TextView) _activity.findViewById(R.id.ba_layout1appcategorytext);
			// The subtitle is shown exactly as given, not upper-cased.
			categoryTextView.setText(_json.getString("subtitle"));
			
			//  Title 
			TextView titleTextView = (TextView) _activity.findViewById(R.id.layout1apptitletext);
			titleTextView.setText(_json.getString("title"));
			
			//  Message
			String message = _json.getString("message");
			// The message size depends on length. For example, a 50-character message gets 18,
			// while a 51-character one stays at 16.
			int messageTextSize = 16;
			
			//  Adapt font size
			if(message.length() <= 50)
			{
				messageTextSize = 18;
			}
			
			//  Configure message
			TextView textViewMessage = (TextView) _activity.findViewById(R.id.layout1textview); 
			textViewMessage.setTextSize(messageTextSize);
			textViewMessage.setText(message);

			//  Set click listener to the layout if enabled
			if(isEntirelyClickable(_ad))
			{
				ViewGroup layout = (ViewGroup) _activity.findViewById(R.id.layout1container);
				setClickListenerWithDelay(layout, createRedirectClickListener(_activity, _ad, _placement), _ad);
			}
			
			//  Bind download(Call to action) button
			Button _callToActionButton = (Button) _activity.findViewById(R.id.layout1calltoactionbutton);
			_callToActionButton.setText(_json.getString("callToAction").toUpperCase(Locale.US));
			setClickListenerWithDelay(_callToActionButton, createRedirectClickListener(_activity, _ad, _placement), _ad);
		}
		catch(JSONException _e)
		{
			throw new RuntimeException("Error while reading content json", _e);
		}

		//  Bind pager
		screenshotPager = (PagerContainer) _activity.findViewById(R.id.layout1ScreenshotPager);
		final ViewPagerInterface viewPager = screenshotPager.getViewPager();
		// Every screenshot counts as offscreen-retainable, so no page is ever dropped. This fits
		// the destroyItem below, which does nothing.
		viewPager.setOffscreenPageLimit(screenshots.size());
		viewPager.setAdapter(new PagerAdapter()
		{
			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				return screenshots.get(position);
			}

			// Does nothing, so views stay attached to the pager for the whole ad.
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {}

			@Override
			public int getCount()
			{
				return screenshots.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				return view == ((ImageView) object);
			}
		});
		
		final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
		{	
			@Override
			@SuppressLint("NewApi")
			public void onPageSelected(int position)
			{
				// From Honeycomb on, the float alpha is used (1 and 0.6). Before that, ImageView's
				// integer alpha is used (255 and 153), which is the same 60 percent.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					for (int i = 0; i < screenshots.size(); i++) 
					{
						ImageView v = screenshots.get(i);
						if (position == i) 
						{
							v.setAlpha(1f);
						}
						else
						{
							v.setAlpha(0.6f);
						}
					}
				}
				else
				{
					for (int i = 0; i < screenshots.size(); i++) 
					{
						ImageView v = screenshots.get(i);
						if (position == i)
						{
							v.setAlpha(255);
						}
						else
						{
							v.setAlpha(153);
						}
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		};
		
		//  Bind page change listener
		screenshotPager.setOnPageChangeListener(onPageChangeListener);
		
		//  Add views to pager
		for (ImageView image_screenshot: screenshots)
		{
			viewPager.addView(image_screenshot);
		}

		//  Default slide
		int index = 0;
		// Three or more screenshots open on the second one. For example, three screenshots give
		// index 1 and two give index 0.
		if(screenshots.size() >= 3)
		{
			index = 1; //  Select second picture by default
			viewPager.setCurrentItem(index, false);
		}
		// Runs the listener once by hand, since no page change happens when index stays 0 and the
		// alphas would otherwise remain unset.
		onPageChangeListener.onPageSelected(index);
		
		//  Fix the page margin to counterbalance padding so the peeks are symmetric
		viewPager.post(new Runnable()
		{
			@Override
			public void run()
			{
		        boolean vertical = viewPager instanceof VerticalViewPager;

		        // The first page's size is taken for all of them; without screenshots there is
		        // no page and no margin to fix.
		        ImageView view = (ImageView) viewPager.getChildAt(0);
		        if (view == null)
		        {
		            return;
		        }

		        int contentWidth  = vertical ? getImageBounds(view).height() : getImageBounds(view).width();
		        // On a VerticalViewPager the heights are compared instead of the widths.
		        int pagerWidth    = vertical ? view.getHeight() : view.getWidth();

		        int padding = pagerWidth - contentWidth;

		        int peek = _activity.getResources().getDimensionPixelSize(R.dimen.ba_view_pager_margin);

		        // The margin is twice the peek minus the unused padding. For example, a peek of 20
		        // px and padding of 100 px give -60 px.
		        viewPager.setPageMargin(2 * peek - padding);
			}
		});
	}
	
	@Override
	public void release(AdActivity _activity, InterstitialAd _ad, String _placement)
	{
		super.release(_activity, _ad, _placement);
		if(screenshotPager != null)
		{
			// Detaches the listener from the container after the base class has released.
			screenshotPager.setOnPageChangeListener(null);
		}
	}

	/**
	 * Create an ImageView for the given screenshot str
	 */
	private ImageView createScreenshotView(InterstitialAd _ad, Activity _activity, String _screenshotPath)
	{
		//  Load screenshot image
		ImageView newImage = new ImageView(_activity);
		loadImage(newImage, _ad, _activity, _screenshotPath);

		return newImage;
	}

	@Override
	protected ImageView createStarView(AdActivity _activity, double _index)
	{
		// No star views exist in this layout, so every index yields null.
		return null;
	}
}
