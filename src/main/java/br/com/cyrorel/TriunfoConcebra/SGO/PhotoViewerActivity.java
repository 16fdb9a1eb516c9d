/*
 * Shows, alone on screen, the image file whose path arrives in the "path" extra, scaled to fit the
 * display.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import br.com.cyrorel.lib.util.ISulActivity;
import br.com.cyrorel.lib.util.ImageToolsEx;

public class PhotoViewerActivity extends ISulActivity {

	private ImageView iv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
		
		iv = (ImageView)findViewById(R.id.act_photo_viewer_image);
		// OrdemServicoActivity passes an absolute file path here.
		String path = getIntent().getExtras().getString("path");
		// Decoded no larger than the screen, so a full camera photo fits in memory.
		Bitmap bmp = ImageToolsEx.getResizedBitmap(path, getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		iv.setImageBitmap(bmp);
		
	}
	@Override
	protected int[] setupFeatures() {
		return new int[] { FEATURE_ANALYTICS };
	}
	
	@Override
	public String getScreenName() {
		return null;
	}
	
}
