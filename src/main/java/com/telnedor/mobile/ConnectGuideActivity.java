package com.telnedor.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to connect the phone to a TV or box.
 */
public class ConnectGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_guide_layout);
	}
}
