package br.com.cyrorel.TriunfoConcebra.SGO;

import android.content.Intent;
import android.os.Bundle;

import br.com.cyrorel.TriunfoConcebra.SGO.services.api.APIEngine;
import br.com.cyrorel.lib.util.ISulActivity;

/**
 * Launcher, also opened by a push notification: sets up the server connection and opens the login.
 */
public class SplashScreenActivity extends ISulActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// APIEngine is set up before the login screen opens, since the login screen needs it from
		// its start.
		APIEngine.initialize(getApplicationContext());

		startActivity(new Intent(this, LoginActivity.class));
		// Finishing here keeps the splash out of the back stack, so Back from the login does not
		// return to it.
		finish();
	}

	@Override
	protected int[] setupFeatures() {
		return null;
	}

	@Override
	public String getScreenName() {
		return "Splash";
	}
}
