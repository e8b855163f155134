/*
 * Builds one row of the store list: a numbered map marker, a column with the store's name, address
 * and phone, and a "GET DIRECTIONS" link. setData fills the row from a store map and remembers it.
 * Tapping the link passes that same map to the delegate, which is held weakly so the cell never
 * keeps it alive.
 */
package com.galvarex.cottonon.stores;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvarex.cottonon.R;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.views.Label;
import com.galvarex.cottonon.views.MapMarker;

import java.lang.ref.WeakReference;
import java.util.Map;

public class StoreCell extends LinearLayout
{
	private TextView _addressLabel;
	private Map<String, Object> _data;
	private TextView _nameLabel;
	private TextView _phoneLabel;
	private MapMarker _indexImageView;
	
	/**
	 * Starts as an empty reference, so getDirection can call get() without first checking the
	 * reference itself for null.
	 */
	private WeakReference<Delegate> _delegate = new WeakReference<StoreCell.Delegate>(null);
	
	public StoreCell(Context context)
	{
		super(context);
		
		this.setPadding(Device.toPixels(20), Device.toPixels(10), Device.toPixels(20), Device.toPixels(10));
		
		_indexImageView = new MapMarker(context);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		params.setMargins(0, Device.toPixels(5), Device.toPixels(20), 0);
		this.addView(_indexImageView,  params);
		
		LinearLayout textfields = new LinearLayout(context);
		textfields.setOrientation(LinearLayout.VERTICAL);
		// Zero width with weight 1 makes the text column take all the width left after the marker
		// and the directions link.
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		this.addView(textfields, params);
		
		_nameLabel = new Label(context);
		_nameLabel.setTextSize(13);
		textfields.addView(_nameLabel);
		
		_addressLabel = new Label(context);
		_addressLabel.setTextSize(13);
		textfields.addView(_addressLabel);
		
		_phoneLabel = new Label(context);
		_phoneLabel.setTextSize(13);
		textfields.addView(_phoneLabel);
		
		Label getDirectionsButton = new Label(context);
		getDirectionsButton.setPadding(Device.toPixels(10), Device.toPixels(10), Device.toPixels(10), Device.toPixels(10));
		getDirectionsButton.setSingleLine();
		getDirectionsButton.setTextSize(13);
		getDirectionsButton.setTextColor(Color.parseColor("#eb283b"));
		getDirectionsButton.setPaintFlags(getDirectionsButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		getDirectionsButton.setText("GET DIRECTIONS");
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		// The negative top margin pulls the link up into the row's top padding.
		params.setMargins(Device.toPixels(20), Device.toPixels(-10), 0, 0);
		
		getDirectionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				getDirection();
			}
		});
		
		this.addView(getDirectionsButton, params);
	}
	
	public void setDelegate(Delegate delegate)
	{
		_delegate = new WeakReference<StoreCell.Delegate>(delegate);
	}
	
	public void setData(Map<String, Object> data, int number)
	{
		_data = data;
		
		int resID = 0;
		Object type = data.get("type");
		// Case-insensitive prefix match: a type of "Cotton On Kids" gets the red marker, and
		// anything else gets the black one.
		if (type.toString().toLowerCase().startsWith("cotton on"))
			resID = R.drawable.map_marker_red;
		else
			resID = R.drawable.map_marker_black;
		
		_indexImageView.setImageResourceID(resID);
		// number becomes the marker's label text, so 3 gives "3".
		_indexImageView.setLabel(String.format("%d", number));
		
		_nameLabel.setText((String) data.get("title"));
		_phoneLabel.setText((String) data.get("phone"));
		_addressLabel.setText((String) data.get("mapAddress"));
	}
	
	private void getDirection()
	{
		// Does nothing once the delegate has been collected or was never set; before setData, the
		// delegate receives null data.
		if (_delegate.get() != null)
		{
			_delegate.get().getDirectionToStore(_data);
		}
	}
	
	public interface Delegate
	{
		public void getDirectionToStore(Map<String, Object> data);
	}
}
