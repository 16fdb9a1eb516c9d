/*
 * Entry screen that flips between home, login form and info screens in a ViewFlipper, with login,
 * back and info buttons whose visibility changes with the current screen. In onPostCreate it first
 * asks LoginService for a synchronous login. If that succeeds, it registers with
 * NotificationService and opens MainActivity. goToView is the only way screens change: it advances
 * the flipper until the wanted screen is current and reports that screen's name to analytics. The
 * static instance exposes the most recently created activity to other classes.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.NotificationService;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.AbstractScreen;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.LoginFormScreen;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.LoginHomeScreen;
import br.com.cyrorel.TriunfoConcebra.SGO.view.screen.LoginInfoScreen;
import br.com.cyrorel.lib.util.ISulActivity;
import br.com.cyrorel.lib.util.ISulAnalyticsTracker;

public class LoginActivity extends ISulActivity {

	/**
	 * Set in onCreate, so it refers to the most recently created login activity.
	 */
	private static LoginActivity instance;

	public static LoginActivity getInstance() {
		return instance;
	}

	private ViewFlipper flipper;

	private Button btnLogin;
	private Button btnVoltar;

	private ImageButton btnInfo;

	private ImageView isulLogo;

	public LoginFormScreen formScreen;
	public LoginHomeScreen homeScreen;
	public LoginInfoScreen infoScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_login);

		btnLogin = (Button) findViewById(R.id.act_info_menu_login);
		btnVoltar = (Button) findViewById(R.id.act_info_menu_voltar);
		btnInfo = (ImageButton) findViewById(R.id.act_info_menu_info);

		isulLogo = (ImageView) findViewById(R.id.act_info_logo_isul);

		flipper = (ViewFlipper) findViewById(R.id.act_info_switcher);

		createViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// By this point onCreate has run, so instance is this activity.
		if (LoginService.getInstance().syncRequestLogin(instance)) {
			NotificationService.getInstance().register(this);

			Intent it = new Intent(this, MainActivity.class);
			startActivity(it);
			finish();
		}

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping while the form is already current does nothing, so it neither flips nor
				// sends another analytics screen.
				if (flipper.getCurrentView() == formScreen) {
					return;
				}

				goToView(formScreen);

				btnLogin.setVisibility(View.GONE);
				isulLogo.setVisibility(View.GONE);
				btnVoltar.setVisibility(View.VISIBLE);
			}
		});

		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flipper.getCurrentView() == infoScreen) {
					return;
				}

				goToView(infoScreen);

				btnLogin.setVisibility(View.GONE);
				btnInfo.setVisibility(View.GONE);
				isulLogo.setVisibility(View.VISIBLE);

				btnVoltar.setVisibility(View.VISIBLE);
			}
		});

		btnVoltar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (flipper.getCurrentView() == homeScreen) {
					return;
				}

				goToView(homeScreen);

				btnLogin.setVisibility(View.VISIBLE);
				btnInfo.setVisibility(View.VISIBLE);
				isulLogo.setVisibility(View.GONE);
				btnVoltar.setVisibility(View.GONE);
			}
		});
	}

	private void createViews() {
		formScreen = new LoginFormScreen(this);
		homeScreen = new LoginHomeScreen(this);
		infoScreen = new LoginInfoScreen(this);

		// The order of adding fixes the flip cycle home, form, info and back to home, which
		// goToView walks through.
		flipper.addView(homeScreen);
		flipper.addView(formScreen);
		flipper.addView(infoScreen);

		goToView(homeScreen);
	}

	private void goToView(AbstractScreen screen) {
		// Example: moving from info to home takes one showNext, which wraps around, and moving
		// from home to info takes two. The loop ends only if screen is one of the flipper's
		// children.
		while (flipper.getCurrentView() != screen) {
			flipper.getCurrentView().setVisibility(View.GONE);
			flipper.showNext();
		}

		screen.setVisibility(View.VISIBLE);

		// Every navigation, including the first one from createViews, sends a screen name.
		ISulAnalyticsTracker.sendScreen(screen.getName());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back on the form or info screen returns to home and restores the home buttons instead of
		// leaving the activity, and then returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && flipper.getCurrentView() != homeScreen) {
			goToView(homeScreen);

			btnLogin.setVisibility(View.VISIBLE);
			btnInfo.setVisibility(View.VISIBLE);
			isulLogo.setVisibility(View.GONE);
			btnVoltar.setVisibility(View.GONE);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected int[] setupFeatures() {
		// Turns on the analytics and push-setup features provided by ISulActivity.
		return new int[] { FEATURE_ANALYTICS, FEATURE_PUSH_SETUP };
	}

	@Override
	public String getScreenName() {
		return "Login";
	}
}
