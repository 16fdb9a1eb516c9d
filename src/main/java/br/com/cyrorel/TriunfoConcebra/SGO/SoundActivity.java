/*
 * Records microphone audio while the button is held down. A press vibrates, starts a MediaRecorder
 * writing an MPEG-4/AAC file under external storage and restarts the chronometer. A release
 * schedules a stop 500 ms later; that stop releases the recorder, returns the file path and the
 * chronometer text as the activity result, and finishes. The recorder and vibrator are static, so
 * every instance of this activity shares them.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;

import br.com.cyrorel.lib.util.ISulActivity;

import java.io.IOException;
import java.util.UUID;

public class SoundActivity extends ISulActivity {
	private static final String TAG = "SoundActivity";

	private ImageButton btnGravar;
	private Chronometer chrono;
	
	/**
	 * Computed once, when the class loads, and used as the directory for every recording.
	 */
	private static String mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	private String mFileName;

	private static MediaRecorder mRecorder;
	private static Vibrator vib;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound);

		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		chrono = (Chronometer) findViewById(R.id.act_sound_chrono);
		btnGravar = (ImageButton) findViewById(R.id.act_sound_btn_gravar);
		btnGravar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startRecording();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The stop runs 500 ms after release on the UI thread. A new press within that
					// window releases the running recorder and starts a fresh one, and the pending
					// stop then stops that fresh one.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stopRecording();
						}
					}, 500);
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
	}

	private void startRecording() {
		vib.vibrate(100);

		// The name is the first 16 hex digits of a random UUID with its dashes removed. The .mp3
		// suffix is what Ocorrencia.loadExtras matches to tell audio attachments from images.
		mFileName = mFilePath + "/" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + ".mp3";

		// A recorder left by an earlier press that was never stopped is released first.
		if (mRecorder != null)
			mRecorder.release();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			e.printStackTrace();
			// Nothing is recorded; the stop on release then fails quietly.
			return;
		}

		mRecorder.start();

		// Resetting the base to the current time makes the displayed time count from this press.
		chrono.setBase(SystemClock.elapsedRealtime());
		chrono.start();
	}

	private void stopRecording() {
		vib.vibrate(100);
		try {
			// If anything here throws, the result is not set and the activity stays open.
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			
			Intent resultData = new Intent();
			resultData.putExtra("filename", mFileName);
			// The duration is the chronometer's displayed text, not a number of milliseconds.
			resultData.putExtra("duracao", chrono.getText());
			setResult(RESULT_OK, resultData);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached in both outcomes, so the chronometer stops whether or not the result was
		// delivered.
		chrono.stop();
	}
	
	@Override
	public String getScreenName() {
		return "Sound";
	}
	
	@Override
	protected int[] setupFeatures() {
		return new int[] {FEATURE_ANALYTICS};
	}

}
