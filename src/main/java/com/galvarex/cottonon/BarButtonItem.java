/*
 * Holds a single custom view, supplied at construction, with no setter.
 */
package com.galvarex.cottonon;

import android.view.View;

public class BarButtonItem
{
	private View _view;
	public View getView()
	{
		return _view;
	}
	
	public BarButtonItem(View customView)
	{
		_view = customView;
	}
}
