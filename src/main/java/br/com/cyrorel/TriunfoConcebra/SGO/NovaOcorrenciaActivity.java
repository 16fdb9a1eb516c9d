/*
 * Collects the data for a new occurrence record of the kind given by the "natureza" extra, lets
 * the user attach photos and audio, and saves the record with its attachments. onCreate binds the
 * views and fills the Km and Tipo spinners, then loadListeners wires the buttons and spinners.
 * Camera, gallery, recording, map and drawing results all return through onActivityResult, keyed
 * by the REQUEST_ constants. Camera and gallery images are copied into a TRO folder on external
 * storage and sent to DrawingActivity, and only the edited file it returns joins the images list.
 * On confirmation, validate gates the save, and the Ocorrencia is saved before its Anexo rows,
 * which take its id.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Km;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Tipo;
import br.com.cyrorel.TriunfoConcebra.SGO.services.KmService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.TipoService;
import br.com.cyrorel.TriunfoConcebra.SGO.view.AudioView;
import br.com.cyrorel.TriunfoConcebra.SGO.view.ImagemView;
import br.com.cyrorel.lib.DownloadImageTask;
import br.com.cyrorel.lib.RangeNumberFilter;
import br.com.cyrorel.lib.util.ISulActivity;
import br.com.cyrorel.lib.util.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Form state lives in instance fields, and only mPhotoPath is carried across recreation through
 * onSaveInstanceState.
 */
public class NovaOcorrenciaActivity extends ISulActivity {

    /**
     * Request codes passed to startActivityForResult and matched by the switch in
     * onActivityResult, so they must stay distinct from each other.
     */
    public static final int REQUEST_GALLERY = 1001;
    public static final int REQUEST_PHOTO = 1002;
    public static final int REQUEST_SOUND = 1003;
    public static final int REQUEST_POSITION = 1004;
    public static final int REQUEST_EDIT_PHOTO = 1005;

    /**
     * Ocorrencia NATUREZA_ value from the launching intent; it picks the title, locks the numero
     * field for RO, and is stored on the saved record.
     */
    private int natureza;
    private LinearLayout soundContainer, photoContainer;
    private EditText edtPrazo, edtNumero, edtObs, edtLat, edtLong, edtMetros;
    private Spinner spTipo, spDispositivoReg, spKm;
    private ImageView ivMap;
    /**
     * These counters only ever go up and only label new views, so removing an audio leaves a gap,
     * e.g. after removing 'Áudio 02' the next one is still 'Áudio 03'.
     */
    private int imageIdx, soundIdx;
    /**
     * Paths of recorded audio files; an AudioView's remove listener drops its entry here.
     */
    private ArrayList<String> sounds;
    /**
     * Edited image files; nothing in this class removes entries, which is why the save loop checks
     * that each file still exists.
     */
    private ArrayList<File> images;

    /**
     * Absolute path the camera is told to write to; set in createImageFile before the camera
     * starts, and read back under REQUEST_PHOTO.
     */
    private String mPhotoPath;

    /**
     * When false, the next Km selection event skips filling coordinates and the map;
     * REQUEST_POSITION clears it so its own point is not overwritten by the Km's, and the listener
     * sets it back to true after one event.
     */
    private boolean mUserActionOnSpinner = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_nova_ocorrencia);
        // The screen may be recreated while the camera is open; the photo's path is kept.
        if (savedInstanceState != null)
            mPhotoPath = savedInstanceState.getString("photoPath");

        Bundle extras = getIntent().getExtras();
        // With no extras, or no "natureza" key, the screen acts as a new TRO.
        this.natureza = extras != null ? extras.getInt("natureza", Ocorrencia.NATUREZA_TRO) : Ocorrencia.NATUREZA_TRO;

        this.imageIdx = 0;
        this.soundIdx = 0;

        this.sounds = new ArrayList<String>();
        this.images = new ArrayList<File>();

        this.soundContainer = (LinearLayout) findViewById(R.id.act_ocorrencia_audio_container);
        this.photoContainer = (LinearLayout) findViewById(R.id.act_ocorrencia_foto_container);

        this.spTipo = (Spinner) findViewById(R.id.act_nova_ocorrencia_tipos);
        this.spDispositivoReg = (Spinner) findViewById(R.id.act_nova_ocorrencia_dispositivo_regulamentar);
        this.spKm = (Spinner) findViewById(R.id.act_nova_ocorrencia_kms);

        this.edtPrazo = (EditText) findViewById(R.id.act_nova_ocorrencia_prazo);
        this.edtNumero = (EditText) findViewById(R.id.act_nova_ocorrencia_numero);
        this.edtObs = (EditText) findViewById(R.id.act_nova_ocorrencia_observacoes);
        this.edtMetros = (EditText) findViewById(R.id.act_nova_ocorrencia_metros);
        this.edtLat = (EditText) findViewById(R.id.act_nova_ocorrencia_lat);
        this.edtLong = (EditText) findViewById(R.id.act_nova_ocorrencia_long);

        this.ivMap = (ImageView) findViewById(R.id.act_nova_ocorrencia_mapa);

        // The date shown is the moment the screen opens; the saved dataEmissao is taken
        // separately, at save time, in seconds.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        ((TextView) findViewById(R.id.act_nova_ocorrencia_title)).setText(natureza == Ocorrencia.NATUREZA_TRO ? "NOVO TRO" : (natureza == Ocorrencia.NATUREZA_RO ? "NOVO RO" : "NOVO AUTO DE INFRAÇÃO"));
        ((TextView) findViewById(R.id.act_nova_ocorrencia_data)).setText(sdf.format(c.getTime()));
        ((TextView) findViewById(R.id.act_nova_ocorrencia_emissor)).setText(LoginService.getInstance().getCurrentUser().getNome());

        // Typed meters pass through RangeNumberFilter with bounds 0 and 999.
        this.edtMetros.setFilters(new InputFilter[]{new RangeNumberFilter(0, 999)});

        // RO records have no number to type, so the field is locked with "0", which also lets
        // validate's non-empty check pass.
        if (this.natureza == Ocorrencia.NATUREZA_RO) {
            this.edtNumero.setEnabled(false);
            this.edtNumero.setText("0");
        }

        // Adapters are set before loadListeners, and the select helpers cast these adapters, so
        // this order must hold; the initial Spinner selection events then reach the listeners and
        // fill the Km coordinates and map.
        this.loadKms();
        this.loadTipos();
        this.loadListeners();

    }

    /**
     * Fills two linked spinners: spTipo with Tipo objects in service order and spDispositivoReg
     * with each Tipo's dispositivo regulamentar sorted, so positions don't line up and selections
     * are matched by value. A value shared by several Tipos appears once per Tipo.
     */
    private void loadTipos() {
        ArrayList<Tipo> tipos = TipoService.getAllTipos();
        ArrayList<String> dispRegs = new ArrayList<String>();
        for (Tipo t : tipos) {
            dispRegs.add(t.getDispositivoRegulamentar());
        }

        // Natural String order, case-sensitive: "Art. 10" sorts before "Art. 9" because '1' comes
        // before '9'.
        Collections.sort(dispRegs, new Comparator<String>() {
            @Override
            public int compare(String s, String s2) {
                return s.compareTo(s2);
            }
        });
        // ArrayAdapter shows each item through its toString.
        ArrayAdapter<Tipo> tipoAdapter = new ArrayAdapter<Tipo>(this,
                R.layout.view_layout_con_spinner, tipos);
        ArrayAdapter<String> dispRegAdapter = new ArrayAdapter<String>(this,
                R.layout.view_layout_con_spinner, dispRegs);
        this.spTipo.setAdapter(tipoAdapter);
        this.spDispositivoReg.setAdapter(dispRegAdapter);
    }

    /**
     * Km items keep the service's order; selectKmByID later finds them by id, not position.
     */
    private void loadKms() {
        ArrayAdapter<Km> adapter = new ArrayAdapter<Km>(this,
                R.layout.view_layout_con_spinner, KmService.getAllKms());
        this.spKm.setAdapter(adapter);
    }

    private void loadListeners() {
        // Asks for confirmation first; only "SIM" proceeds, and if validate fails nothing is saved
        // and the field errors stay shown.
        findViewById(R.id.act_nova_ocorrencia_btn_criar_registro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(NovaOcorrenciaActivity.this)
                        .setTitle("Salvar Ocorrência")
                        .setMessage("Deseja salvar a Ocorrência?")
                        .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (validate()) {
                                    Ocorrencia o = new Ocorrencia();
                                    o.setTipoId(((Tipo) spTipo.getSelectedItem()).getId());
                                    // Prazo is known non-empty after validate and is parsed as an
                                    // int; numero is stored as text.
                                    o.setPrazo(Integer.parseInt(edtPrazo.getText().toString()));
                                    o.setNumero(edtNumero.getText().toString());
                                    o.setKmId(((Km) spKm.getSelectedItem()).getId());
                                    // An empty metros field is stored as 0.
                                    o.setMetros(edtMetros.getText().toString().isEmpty() ? 0 : Integer.parseInt(edtMetros.getText().toString()));
                                    // Coordinates are read back from the text fields, which the Km
                                    // listener or the map result filled.
                                    o.setLatitude(Double.parseDouble(edtLat.getText().toString()));
                                    o.setLongitude(Double.parseDouble(edtLong.getText().toString()));
                                    // Emission time in whole seconds since the epoch.
                                    o.setDataEmissao(System.currentTimeMillis() / 1000);
                                    o.setEmissorId(LoginService.getInstance().getCurrentUser().getId());
                                    o.setNatureza(natureza); //0 para TRO. 1 para RO ou 2 para auto de infração
                                    o.setDescricao(edtObs.getText().toString());

                                    // Saved before the attachments, which use o.getId() as their
                                    // ocorrenciaId.
                                    o.save();

                                    for (File f : images) {
                                        // A photo deleted on the screen has no file left.
                                        if (!f.exists()) continue;
                                        Anexo a = new Anexo();
                                        // Every attachment is saved with order 0.
                                        a.setTipo(Anexo.TIPO_IMAGEM);
                                        a.setArquivo(f.getAbsolutePath());
                                        a.setOcorrenciaId(o.getId());
                                        a.setOrdem(0);
                                        a.save();
                                    }

                                    // Audio paths are saved without an existence check; a removed
                                    // recording was already dropped from sounds by its listener.
                                    for (String s : sounds) {
                                        Anexo a = new Anexo();
                                        a.setTipo(Anexo.TIPO_AUDIO);
                                        a.setArquivo(s);
                                        a.setOcorrenciaId(o.getId());
                                        a.setOrdem(0);
                                        a.save();
                                    }

                                    Toast.makeText(NovaOcorrenciaActivity.this, "Ocorrência Salva", Toast.LENGTH_LONG).show();

                                    // Closes the screen only after a successful save; a failed
                                    // validate keeps it open.
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton("NÃO", null)
                        .show();
            }
        });

        findViewById(R.id.act_nova_ocorrencia_fechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.act_ocorrencia_button_gravar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SoundActivity is expected to answer with "filename" and "duracao" extras, read
                // under REQUEST_SOUND.
                Intent recIntent = new Intent(MainActivity.getInstance(), SoundActivity.class);
                startActivityForResult(recIntent, REQUEST_SOUND);
            }
        });

        findViewById(R.id.act_ocorrencia_button_foto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adicionarImagem();
            }
        });

        // Picking a Tipo shows its description, fills prazo with its default, and selects its
        // dispositivo regulamentar in the other spinner.
        this.spTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Tipo t = (Tipo) adapterView.getSelectedItem();
                ((TextView) findViewById(R.id.act_nova_ocorrencia_tipo_descricao)).setText(t.getDescricao());
                edtPrazo.setText(Integer.toString(t.getPrazo()));
                // That selection reaches the dispositivo listener, which finds the current Tipo
                // already has the value and does nothing, so the two listeners don't loop.
                selectDispRegByValue(t.getDispositivoRegulamentar());

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.spDispositivoReg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String s = (String) spDispositivoReg.getItemAtPosition(i);
                // When several Tipos share the same dispositivo regulamentar, the loop ends on the
                // last match, so that Tipo is the one selected, unless the Tipo already selected
                // has it.
                if (!((Tipo) spTipo.getSelectedItem()).getDispositivoRegulamentar().equals(s))
                    selectTipoByDispReg(s);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Fills coordinates and the map from the chosen Km, unless the flag marks this event as
        // caused by the map result.
        this.spKm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mUserActionOnSpinner)
                {

                    // Coordinates come from the Km itself; metros is not touched here.
                    Km km = (Km) adapterView.getSelectedItem();

                    edtLat.setText(Double.toString(km.getLat()));
                    edtLong.setText(Double.toString(km.getLng()));
                    new DownloadImageTask(ivMap).execute(getUrlMap(km.getLat(), km.getLng()));
                }
                // Reset after every event, so a false flag suppresses exactly one event.
                mUserActionOnSpinner = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, only metros is cleared.
                edtMetros.setText(null);
            }
        });

        this.ivMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NovaOcorrenciaActivity.this, MapaActivity.class);
                // MapaActivity gets the selected Km's id under "Km" and is expected to answer with
                // "km", "lat" and "lng" extras.
                i.putExtra("Km", ((Km) spKm.getSelectedItem()).getId());

                startActivityForResult(i, REQUEST_POSITION);
            }
        });
    }

    /**
     * Offers camera or gallery; the choice is matched by the item's text, so the labels in items
     * and in the checks must stay equal.
     */
    private void adicionarImagem() {
        final CharSequence[] items = {"Câmera", "Galeria"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Adicionar imagem");
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Câmera")) {
                    dispatchTakePictureIntent();
                } else if (items[item].equals("Galeria")) {
                    // Both paths end in onActivityResult, where the image is copied and sent for
                    // editing.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, REQUEST_GALLERY);
                }
            }
        });
        builder.show();
    }

    /**
     * Starts the camera only if some activity handles the capture intent and the target file could
     * be made; otherwise nothing starts, with a toast only when the file fails.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "Não foi possível criar o arquivo da foto", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                // The camera writes the full image to this file URI, so the result is read from
                // mPhotoPath rather than from the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

                startActivityForResult(takePictureIntent, REQUEST_PHOTO);
            }
        }
    }

    /**
     * Records the path in mPhotoPath as a side effect, before the camera starts, so the result
     * handler can find the file.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        File image = Utils.createImageFile(null);

        mPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Scans every Km and selects each whose id matches, so with duplicates the last one wins, and
     * with no match the selection is unchanged.
     */
    private void selectKmByID(int id) {
        ArrayAdapter<Km> kms = (ArrayAdapter<Km>) spKm.getAdapter();

        for (int i = 0; i < kms.getCount(); i++) {
            Km k = kms.getItem(i);
            if (k.getId() == id)
                spKm.setSelection(i);
        }
    }

    /**
     * Matches with equals on the dispositivo regulamentar string over every Tipo in the adapter.
     */
    private void selectTipoByDispReg(String dispReg) {
        ArrayAdapter<Tipo> tipos = (ArrayAdapter<Tipo>) spTipo.getAdapter();

        for (int i = 0; i < tipos.getCount(); i++) {
            Tipo t = tipos.getItem(i);
            if (t.getDispositivoRegulamentar().equals(dispReg))
                spTipo.setSelection(i);
        }
    }

    /**
     * With equal values in the sorted list, the last equal entry ends selected; they all show the
     * same text.
     */
    private void selectDispRegByValue(String dispReg) {
        ArrayAdapter<String> dispRegs = (ArrayAdapter<String>) spDispositivoReg.getAdapter();

        for (int i = 0; i < dispRegs.getCount(); i++) {
            String s = dispRegs.getItem(i);
            if (s.equals(dispReg))
                spDispositivoReg.setSelection(i);
        }
    }

    /**
     * Example: lat -25.4284 and lng -49.2733 give center=-25.42840000,-49.27330000 and the same
     * pair under markers.
     */
    private String getUrlMap(Double lat, Double lng) {
        // Builds the static map image URL, centred on the point with a marker there. The
        // coordinates use 8 decimals and Locale.US, so the separator is a dot on any locale.
        return String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%.8f,%.8f&size=600x300&zoom=18&markers=%.8f,%.8f", lat, lng, lat, lng);
    }

    /**
     * Checks only that prazo, numero and observações are non-empty, and marks every failing field
     * at once instead of stopping at the first.
     */
    private boolean validate() {
        boolean isValid = true;

        if (this.edtPrazo.getText().toString().isEmpty()) {
            this.edtPrazo.setError("Este campo é obrigatório");
            isValid = false;
        }

        if (this.edtNumero.getText().toString().isEmpty()) {
            this.edtNumero.setError("Este campo é obrigatório");
            isValid = false;
        }

        if (this.edtObs.getText().toString().isEmpty()) {
            this.edtObs.setError("Este campo é obrigatório");
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected int[] setupFeatures() {
        return new int[]{FEATURE_ANALYTICS};
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "photoPath" must match the one read in onCreate.
        outState.putString("photoPath", mPhotoPath);
    }

    @Override
    public String getScreenName() {
        return "Home";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            File f1, f2;
            switch (requestCode) {
                case REQUEST_GALLERY:
                    // Resolves the picked content URI to a file path through the DATA column,
                    // reading the first row on this thread via loadInBackground.
                    Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.MediaColumns.DATA};
                    String selectedImagePath;
                    Cursor cursor = new CursorLoader(NovaOcorrenciaActivity.this, selectedImageUri, projection, null, null, null)
                            .loadInBackground();
                    int column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    cursor.moveToFirst();
                    selectedImagePath = cursor.getString(column_index);
                    cursor.close();
                    try {
                        // Copies the picked image into the TRO folder, so DrawingActivity is given
                        // the copy and this code leaves the picked file as it was.
                        f1 = new File(selectedImagePath);
                        f2 = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/TRO");
                        File f3 = Utils.createImageFile(f2);
                        if (!f2.exists()) f2.mkdirs();
                        Utils.copy(f1, f3);

                        Intent i = new Intent(NovaOcorrenciaActivity.this, DrawingActivity.class);
                        i.putExtra("file", f3.getAbsolutePath());

                        startActivityForResult(i, REQUEST_EDIT_PHOTO);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Não foi possível anexar a imagem", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_PHOTO:
                    // Relies on the path set by createImageFile or restored in onCreate.
                    if (mPhotoPath != null) {
                        try {
                            f1 = new File(mPhotoPath);
                            f2 = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/TRO");
                            File f3 = Utils.createImageFile(f2);

                            // Asks the media scanner to index the camera file; the copy made below
                            // is the one that gets edited.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri contentUri = Uri.fromFile(f1);
                            mediaScanIntent.setData(contentUri);
                            this.sendBroadcast(mediaScanIntent);

                            if (!f2.exists()) f2.mkdirs();
                            Utils.copy(f1, f3);

                            Intent i = new Intent(NovaOcorrenciaActivity.this, DrawingActivity.class);
                            i.putExtra("file", f3.getAbsolutePath());

                            startActivityForResult(i, REQUEST_EDIT_PHOTO);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Não foi possível anexar a imagem", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case REQUEST_SOUND:
                    // Both extras come from SoundActivity's result.
                    final String filename = data.getStringExtra("filename");
                    String duracao = data.getStringExtra("duracao");

                    this.soundIdx++;
                    this.sounds.add(filename);

                    // Label example: the third recording is shown as "Áudio 03".
                    AudioView av = new AudioView(this, String.format("Áudio %02d", this.soundIdx), duracao, filename, false);
                    // Removing an audio drops its path from sounds and deletes its file, so it is
                    // not attached on save.
                    av.addRemoveSoundEventListener(new AudioView.RemoveSoundListener() {
                        @Override
                        public void removeSoundEvent(String name) {
                            sounds.remove(name);
                            File f = new File(name);
                            f.delete();
                        }
                    });
                    this.soundContainer.addView(av);
                    break;
                case REQUEST_POSITION:
                    mUserActionOnSpinner = false;

                    // Selects the Km returned by the map. If no id matches, the current selection
                    // stays, and km below is whatever is already selected. A selection that does
                    // not change fires no event, so the flag is set back here.
                    int kmAntes = spKm.getSelectedItemPosition();
                    selectKmByID(data.getIntExtra("km", 0));
                    if (spKm.getSelectedItemPosition() == kmAntes)
                        mUserActionOnSpinner = true;
                    Km km = (Km) spKm.getSelectedItem();

                    // The returned point is rounded half-up to 4 decimals, e.g. -25.428456 becomes
                    // -25.4285, before it is measured, shown and mapped; a missing extra gives 0.
                    double lat = new BigDecimal(data.getDoubleExtra("lat", 0)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
                    double lng = new BigDecimal(data.getDoubleExtra("lng", 0)).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

                    Location l1 = new Location("");
                    l1.setLatitude(lat);
                    l1.setLongitude(lng);

                    Location l2 = new Location("");
                    l2.setLatitude(km.getLat());
                    l2.setLongitude(km.getLng());

                    // Metros is the straight-line distance in meters from the Km's point to the
                    // picked point with no decimals, e.g. 152.6 shows as "153".
                    this.edtMetros.setText(String.format("%.0f", l2.distanceTo(l1)));

                    this.edtLat.setText(Double.toString(lat));
                    this.edtLong.setText(Double.toString(lng));

                    new DownloadImageTask(ivMap).execute(getUrlMap(lat, lng));
                    break;
                case REQUEST_EDIT_PHOTO:
                    // DrawingActivity returns the edited file's path as "filename"; only at this
                    // point is the image listed and shown.
                    File imagemEditada = new File(data.getStringExtra("filename"));

                    this.imageIdx++;
                    this.images.add(imagemEditada);

                    // Labels count up, so the second edited image is "Imagem 02".
                    ImagemView iv = new ImagemView(this, String.format("Imagem %02d", this.imageIdx), imagemEditada, false);
                    this.photoContainer.addView(iv);
                    break;
            }
        }
    }

}
