/*
 * Takes up no space: it always reports a measured size of zero by zero, whatever the parent's
 * measure specs, and draws nothing beyond the base View.
 */
package com.mivorio.adclient.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Empty ad view
 * 
 */
public class EmptyView extends View {

	/**
	 * Class constructor which builds a Quattro Wireless empty view.
	 * 
	 * @param context application context
	 */    
	public EmptyView(final Context context) {
		super(context);
	}
    
	public EmptyView(final Context context, final AttributeSet attrSet) {
		super(context, attrSet);
	}
	@Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec){
		// Both specs are ignored, so even an exact size from the layout still gives 0x0.
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }    
    
    private int measureWidth(final int measureSpec) {
    	return 0;
    }

    private int measureHeight(final int measureSpec) {
    	return 0;
    }
 
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);        
    }
	
}
