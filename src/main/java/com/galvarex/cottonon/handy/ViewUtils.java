/*
 * Helpers for views: a snapshot of a view's drawing cache as a bitmap, and alpha fades that report
 * completion through OnFadeCompletionListener.
 */
package com.galvarex.cottonon.handy;

import android.graphics.Bitmap;
import android.view.View;

public class ViewUtils
{
	public interface OnFadeCompletionListener
	{
		public void onCompletion(View view);
	}
	
	public static Bitmap toBitmap(View view)
	{
		view.buildDrawingCache();
		
		// The copy outlives the cache destroyed on the next line, so the returned bitmap stays
		// valid.
		Bitmap bitmap = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
		view.destroyDrawingCache();
		
		return bitmap;
	}
	
	public static void fadeIn(final View view, final int duration, final OnFadeCompletionListener fadeCompletionListener)
	{
		// The view is first animated to alpha 0 with the animator's current duration, then made
		// visible and faded to 1 over the given number of milliseconds. The fade therefore starts
		// from transparent even if the view was partly visible.
		view.animate().alpha(0).withEndAction(new Runnable()
		{
			public void run()
			{
				view.setVisibility(View.VISIBLE);
				view.animate().setDuration(duration).alpha(1).withEndAction(new Runnable()
				{
					public void run()
					{
						if (fadeCompletionListener != null) { fadeCompletionListener.onCompletion(view); }
					}
				});
			}
		});
	}
	
	public static void fadeOut(final View view, final int duration, final OnFadeCompletionListener fadeCompletionListener)
	{
		view.animate().setDuration(duration).alpha(0).withEndAction(new Runnable()
		{
			public void run()
			{
				if (fadeCompletionListener != null) { fadeCompletionListener.onCompletion(view); }
			}
		});
	}
}
