package com.galvarex.cottonon.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.handy.Device;

public class LoginTextField extends EditText
{
	private Bitmap _mandatoryIndicator;
	private boolean _mandatory;
	
	public LoginTextField(Context context)
	{
		super(context);
		
		configureView();
	}

	public LoginTextField(Context context, AttributeSet attributes)
	{
		super(context, attributes);
		
		configureView();
	}
	
	public LoginTextField(Context context, AttributeSet attributes, int defStyle)
	{
		super(context, attributes, defStyle);
		
		configureView();
	}
	
	private void configureView()
	{
		setSingleLine();
		setBackgroundResource(R.drawable.login_text_field);
		setHintTextColor(getResources().getColor(R.color.placeholder_text));
		setTextColor(Color.BLACK);
		setTypeface(App.condensedTypeface());
		// The condensed typeface is narrowed further horizontally.
		setTextScaleX(0.85f);
		setTextSize(14);
		
		// Decoded once per instance and reused on every draw.
		_mandatoryIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.mandatory_field);
	}
	
	public void setMandatory(boolean mandatory)
	{
		_mandatory = mandatory;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (_mandatory)
		{
			// The indicator is drawn beyond the text area, where the parent leaves room beside this
			// field and does not clip its children to their bounds.
			int margin = Device.toPixels(5);
			
			// x is the canvas width plus the margin, just past the right edge, with y 10dp down. The
			// canvas is shifted by the scroll offset, so x adds it back to stay at that edge.
			canvas.drawBitmap(_mandatoryIndicator,
					getScrollX() + canvas.getWidth() + margin,
					Device.toPixels(10),
					null);
		}
	}
}
