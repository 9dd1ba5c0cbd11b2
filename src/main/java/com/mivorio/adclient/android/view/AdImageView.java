/*
 * Fallback ad view that shows the given drawable. Only when defaultAction is non-blank does a
 * click open that url as a landing page; otherwise no click listener is set at all.
 */
package com.mivorio.adclient.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.mivorio.adclient.android.utils.Utils;

/**
 * The default ad: shows the app's default image; a click opens the default action's url.
 */
public class AdImageView extends ImageView {

	public AdImageView(final Context context, final Drawable image, final String defaultAction) {
		super(context);
		setImageDrawable(image);
		if (Utils.isGoodString(defaultAction)) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.invokeLandingPage(v, defaultAction);
				}
			});
		}
	}
}
