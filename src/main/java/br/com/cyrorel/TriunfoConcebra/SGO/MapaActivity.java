/*
 * Lets the user pick a highway Km on a map and returns the chosen Km id along with the
 * camera-centre coordinates. Choosing a Km in the spinner moves the camera to it. Moving the
 * camera selects the nearest Km or warns when the point is too far from the road. The
 * checkUserAction flag keeps a camera-driven selection from moving the camera again, which would
 * otherwise feed back into itself.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Km;
import br.com.cyrorel.TriunfoConcebra.SGO.services.KmService;
import br.com.cyrorel.lib.util.ISulMapsActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapaActivity extends ISulMapsActivity implements OnMapReadyCallback {

	/**
	 * Starts true and is set true again on every touch of the spinner, and each onItemSelected
	 * clears it. A selection made by selectKmByID after a camera move therefore does not trigger a
	 * new camera move.
	 */
	private boolean checkUserAction = true;
	private Spinner spKm;
	private Button btnOK;

	private GoogleMap map;
	/**
	 * The camera centre, updated on every camera change. Both are 0.0 until the first change.
	 */
	private double lat, lng;

	/**
	 * Linear scan over the adapter. If several items share the id, the last match stays selected.
	 * With no match, the selection is left unchanged.
	 */
	private void selectKmByID(int id) {
		ArrayAdapter<Km> kms = (ArrayAdapter<Km>) spKm.getAdapter();
		for (int i = 0; i < kms.getCount(); i++) {
			Km k = kms.getItem(i);
			if (k.getId() == id)
				spKm.setSelection(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);

		spKm = (Spinner) findViewById(R.id.act_mapa_kms);
		spKm.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				checkUserAction = true;
				// Returning false lets the spinner handle the touch as usual.
				return false;
			}
		});
		spKm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Km km = (Km) parent.getSelectedItem();
				// A selection made before the map is ready leaves the camera as it is.
				if (checkUserAction && map != null)
					updatePosition(km.getLat(), km.getLng());
				checkUserAction = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnOK = (Button) findViewById(R.id.act_mapa_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Km k = (Km) spKm.getSelectedItem();

				Intent resultData = new Intent();
				resultData.putExtra("km", k.getId());
				// These are the camera-centre coordinates, not the selected Km's own lat/lng.
				resultData.putExtra("lat", lat);
				resultData.putExtra("lng", lng);

				setResult(Activity.RESULT_OK, resultData);
				finish();
			}
		});

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.act_mapa_map);
		mapFragment.getMapAsync(this);

		loadKms();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The key is "Km" with a capital K. getInt returns 0 when the key is absent, which
			// selects nothing unless some Km has id 0.
			int kmId = extras.getInt("Km");
			selectKmByID(kmId);
		}
	}

	@Override
	protected int[] setupFeatures() {
		return new int[] { FEATURE_ANALYTICS };
	}

	@Override
	public String getScreenName() {
		return "Mapa";
	}

	private void loadKms() {
		ArrayAdapter<Km> adapter = new ArrayAdapter<Km>(this,
				R.layout.view_layout_con_spinner, KmService.getAllKms());
		spKm.setAdapter(adapter);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		this.map.setMyLocationEnabled(true);
		this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition pos) {
				lat = pos.target.latitude;
				lng = pos.target.longitude;

				Location location = new Location("This");
				location.setLatitude(lat);
				location.setLongitude(lng);

				// Verifica se pode selecionar um dos kms baseados no menor
				Km k = KmService.getKmMaisPerto(location);
				// A null result leaves the spinner selection as it was and only shows the warning,
				// while lat and lng already hold the new centre.
				if (k != null)
					selectKmByID(KmService.getKmMaisPerto(location).getId());
				else
					Toast.makeText(MapaActivity.this,
							"Não pode utilizar coordenadas distantes da rodovia",
							Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Zoom level 18. The map must be ready, which the only caller here checks before calling.
	 */
	public void updatePosition(Double lat, Double lng) {
		LatLng position = new LatLng(lat, lng);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18));
		map.getUiSettings().setMapToolbarEnabled(false);
	}
}
