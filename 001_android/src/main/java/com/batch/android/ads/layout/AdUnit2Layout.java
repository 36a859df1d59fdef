/*
 * Fills the unit-2 interstitial from the ad's JSON parameters and wires its close and redirect
 * taps. It first sets the container's ratio and the message text size by screen orientation, then
 * sets the icon, creative image, title, an optional rating and the message. Any JSONException is
 * rethrown as a RuntimeException. createStarView maps a star index from 1 to 5 to the layout's
 * five star image views.
 */
package com.batch.android.ads.layout;

import android.content.res.Configuration;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdLayoutBuilder;
import com.batch.android.ads.InterstitialAd;
import com.batch.android.view.AutoResizeTextView;
import com.batch.android.view.FixedRatioRelativeLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unit 2 layout implementation
 */
public class AdUnit2Layout extends AdLayoutBuilder
{
	@Override
	public void bind(final AdActivity _activity, InterstitialAd _ad, String _placement)
	{ 	
		//  Bind Close Button
		Button _closeBtn = (Button) _activity.findViewById(R.id.layout2closeButton);

		//  Set listener
		setClickListenerWithDelay(_closeBtn, createTapListener(_activity, _ad, _placement), _ad);

		//  Adapt layout
		FixedRatioRelativeLayout layout = (FixedRatioRelativeLayout) _activity.findViewById(R.id.layout2container);
		// Landscape keeps 15. Portrait replaces it with the pixel size of a dimension resource.
		int textSize = 15;
		if(_activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			textSize = _activity.getResources().getDimensionPixelSize(R.dimen.ba_layout2webviewtextsize_port);
			// The ratio and the ratio type are set together: portrait uses 0.75 with HEIGHT, and
			// landscape uses 0.5 with WIDTH.
			layout.setRatio(0.75);
			layout.setRatioType(FixedRatioRelativeLayout.FixedType.HEIGHT);
		}
		else
		{
			layout.setRatio(0.5);
			layout.setRatioType(FixedRatioRelativeLayout.FixedType.WIDTH);
		}
		
		//  Bind native ad content
		JSONObject _json = _ad.getParameters();
		try
		{
			//  Bind icon
			ImageView image_icon = (ImageView) _activity.findViewById(R.id.layout2icon);
			// Both icon and creative1 are required keys; either one missing aborts binding.
			loadImage(image_icon, _ad, _activity, _json.getString("icon"));
			
			//  Bind creative
			ImageView image_creative = (ImageView) _activity.findViewById(R.id.layout2creativeimageview);
			loadImage(image_creative, _ad, _activity, _json.getString("creative1"));
			
			//  Title
			AutoResizeTextView titleTextView = (AutoResizeTextView) _activity.findViewById(R.id.layout2apptitletext);
			// The title is limited to two lines.
			titleTextView.setMaxLines(2);
			titleTextView.setText(_json.getString("title"));
			
			//  Rating (if required by template)
			if(_json.has("rating") && !_json.isNull("rating"))
			{
				// The rating is applied only when the key exists and is not JSON null. getDouble
				// throws if the value cannot be read as a number.
				setRating(_activity, _json.getDouble("rating"));
			}		

			//  Message
			TextView textViewMessage = (TextView) _activity.findViewById(R.id.layout2textview);
			// This is the orientation-dependent size chosen above.
			textViewMessage.setTextSize(textSize);
			textViewMessage.setText(_json.getString("message"));

			//  Set click listener to the layout if enabled
			if(isEntirelyClickable(_ad))
			{
				// The container found earlier for sizing also serves as the click target.
				setClickListenerWithDelay(layout, createRedirectClickListener(_activity, _ad, _placement), _ad);
			}
			
			//  Bind download(Call to action) button
			Button _callToActionButton = (Button) _activity.findViewById(R.id.layout2calltoactionbutton);
			_callToActionButton.setText(_json.getString("callToAction").toUpperCase(Locale.US));
			setClickListenerWithDelay(_callToActionButton, createRedirectClickListener(_activity, _ad, _placement), _ad);
		}
		catch(JSONException _e)
		{
			// Because the close button was wired first, it keeps working even if this is thrown.
			throw new RuntimeException("Error while reading content json", _e);
		}
	}
	
	@Override
	protected ImageView createStarView(AdActivity _activity, double _index)
	{ 
		// The cast truncates, e.g. 3.7 selects star 3; indexes below 1 or 5 and above give null.
		switch((int) _index)
		{
			case 1:
				return (ImageView) _activity.findViewById(R.id.layout2star1);
			case 2:
				return (ImageView) _activity.findViewById(R.id.layout2star2);
			case 3:
				return (ImageView) _activity.findViewById(R.id.layout2star3);
			case 4:
				return (ImageView) _activity.findViewById(R.id.layout2star4);
			case 5:
				return (ImageView) _activity.findViewById(R.id.layout2star5);	
		}

		// Reached for any index whose integer part is outside 1 to 5.
		return null;
	}
}
