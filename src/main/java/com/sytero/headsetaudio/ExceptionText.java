/*
 * Shows the text passed in the launching intent's "exception" extra and also writes it to the app
 * log under the "Exception" tag.
 */
package com.sytero.headsetaudio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ExceptionText extends Activity {

	TextView exceptionView;
	String exceptionText;

	@Override
	protected void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.activity_exception_text);

		exceptionView = findViewById(R.id.exception_text);

		Intent i = getIntent();

		exceptionText = i.getStringExtra("exception");
		AppLog.writeLog("Exception", exceptionText);
		exceptionView.setText(exceptionText);
	}

}
