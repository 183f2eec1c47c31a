/*
 * Sends the text typed in the feedback box through whichever app the user picks from a share
 * chooser, with the app name and the feedback label as the subject.
 */
package com.almelia.bobdroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Hands the typed message to the user's mail or share app.
 */
public class FeedbackActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		// Final so the click listener can reach the box; its text is read at click time, not when
		// the screen is created.
		final EditText message = (EditText) findViewById(R.id.feedback_text);
		findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.feedback));
				send.putExtra(Intent.EXTRA_TEXT, message.getText().toString());
				// Wrapping the intent in a chooser makes the user pick the target app on each
				// send.
				startActivity(Intent.createChooser(send, getString(R.string.feedback)));
			}
		});
	}
}
