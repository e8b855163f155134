/*
 * Shows a bold title taken from the launching intent and passes the intent's requestURL, html and
 * module extras to the web view fragment declared in the layout. The fields are set after
 * setContentView has created that fragment.
 */
package com.galvarex.cottonon.views;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.galvarex.cottonon.R;
import com.galvarex.cottonon.model.Module;

public class WebViewActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        // Configure view
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        // Makes the text bold while keeping the typeface already set on the label.
        titleLabel.setTypeface(titleLabel.getTypeface(), Typeface.BOLD);
        titleLabel.setText(getIntent().getStringExtra("title"));

        // Load web view with data.
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_view_fragment);
        fragment.requestURL = getIntent().getStringExtra("requestURL");
        fragment.html = getIntent().getStringExtra("html");
        fragment.module = (Module) getIntent().getSerializableExtra("module");
    }

}
