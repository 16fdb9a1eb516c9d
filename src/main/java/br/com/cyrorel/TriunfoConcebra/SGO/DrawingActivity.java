/*
 * Shows the image file named by the "file" intent extra in a DrawingView, where the user can
 * switch drawing on and off, undo strokes, retake the photo and finally save the result as a JPEG.
 * The path in currentFilename is shared by every step: the camera writes the new photo to it,
 * onActivityResult reloads it, and the finish button overwrites it with the cropped drawing cache.
 * The finish button then returns that absolute path under "filename" with RESULT_OK or
 * RESULT_CANCELED.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.cyrorel.TriunfoConcebra.SGO.view.DrawingView;
import br.com.cyrorel.lib.util.ISulActivity;
import br.com.cyrorel.lib.util.ImageToolsEx;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class DrawingActivity extends ISulActivity {

	/**
	 * Request code for the camera capture; onActivityResult reloads the image only for this code
	 * and only when the result is RESULT_OK.
	 */
	private static final int REQUEST_PHOTO = 1001;

	private DrawingView dv;

	private RelativeLayout drawingContainer;

	private AlertDialog.Builder confirmDialog;

	private String currentFilename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_drawing);

		drawingContainer = (RelativeLayout) findViewById(R.id.draw_container);
		dv = (DrawingView) findViewById(R.id.draw_view);

		// Lets the view run its own drawing and build a drawing cache, which the finish button
		// reads to produce the saved bitmap.
		dv.setWillNotDraw(false);
		dv.setWillNotCacheDrawing(false);

		confirmDialog = new AlertDialog.Builder(this);

		// The same path is the image to show, the target of a new camera capture and the file that
		// is overwritten on finish.
		currentFilename = getIntent().getStringExtra("file");
		if (currentFilename == null || currentFilename.isEmpty()) {
			finish();
		}

		initDrawing(currentFilename);
		loadListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PHOTO:
				// The camera wrote its photo into currentFilename, so reloading that path replaces
				// the bitmap on screen.
				initDrawing(currentFilename);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected int[] setupFeatures() {
		return null;
	}

	@Override
	public String getScreenName() {
		return "Foto";
	}

	private void initDrawing(final String file) {
		// The file is decoded through ImageToolsEx.getResizedBitmap with 1440 and 1080 as size
		// arguments, so the photo is not decoded at whatever size it has on disk.
		dv.setImageBitmap(ImageToolsEx.getResizedBitmap(file, 1440, 1080));

		dv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		dv.setAdjustViewBounds(true);

		// Measuring with UNSPECIFIED specs and laying out at the origin sizes the view from the
		// new bitmap right away, before the next layout pass.
		final int wmSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int hmSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		dv.measure(wmSpec, hmSpec);
		dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());

		// Each load, including the one after a new photo, starts with drawing switched off.
		dv.setDrawingEnabled(false);
	}

	private void loadListeners() {
		findViewById(R.id.btn_desenhar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dv.setDrawingEnabled(!dv.isDrawingEnabled());
				((ImageButton) v).setImageResource(dv.isDrawingEnabled() ? R.drawable.btn_lapis_on : R.drawable.btn_lapis_off);
			}
		});

		findViewById(R.id.btn_desfazer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (dv != null) {
					dv.undo();
				}
			}
		});

		findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				confirmDialog.setTitle("Nova foto").setMessage("Você deseja capturar uma nova foto?").setPositiveButton("SIM", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						// EXTRA_OUTPUT makes the camera app write the full image to
						// currentFilename rather than return a thumbnail in the result intent.
						it.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(currentFilename)));
						startActivityForResult(it, REQUEST_PHOTO);
					}
				}).setNegativeButton("NÃO", null).show();
			}
		});

		findViewById(R.id.btn_finalizar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The crop below assumes the image is centered at its unzoomed size, so the zoom
				// is reset before the cache is read.
				dv.resetZoom();

				dv.setDrawingCacheEnabled(true);

				Bitmap b = dv.getDrawingCache();

				// crop the cached view down to the area covered by the image
				int left = (int) (dv.getWidth() - dv.getImageWidth()) / 2;
				int top = (int) (dv.getHeight() - dv.getImageHeight()) / 2;

				// Example: a 1080x1920 view holding a 1080x810 image gives left 0 and top (1920 -
				// 810) / 2 = 555, so a 1080x810 region starting at row 555 is cut out.
				b = Bitmap.createBitmap(b, left, top, (int) dv.getImageWidth(), (int) dv.getImageHeight());

				File outputFile;
				if (currentFilename != null && !currentFilename.isEmpty()) {
					outputFile = new File(currentFilename);
				} else {
					// The fallback name is the first 16 hex characters of a random UUID with its
					// dashes removed, placed in the public Pictures directory.
					String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
					outputFile = new File(path + File.separator + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + ".jpg");
				}

				boolean saved = false;
				try {
					if (!outputFile.exists()) {
						outputFile.createNewFile();
					}

					FileOutputStream ostream = new FileOutputStream(outputFile);
					try {
						// Written at JPEG quality 95; the inner finally closes the stream even
						// when compress throws.
						b.compress(Bitmap.CompressFormat.JPEG, 95, ostream);
					} finally {
						ostream.close();
					}
					// Only reached when both compress and close finished without an exception, so
					// RESULT_OK means the file was fully written.
					saved = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// A file that could not be written is not handed back as a result.
					Intent it = new Intent();
					it.putExtra("filename", outputFile.getAbsolutePath());
					setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED, it);
					finish();
				}
			}
		});
	}
}
