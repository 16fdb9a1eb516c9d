/*
 * Robolectric tests of the occurrence screens. They cover the list on the main screen, the detail
 * screen with its history, audio and photo attachments, the attachment cache, and the
 * new-occurrence form for TRO, RO and auto de infração. For the form they check the spinners,
 * validation, audio recording, camera photo and map pick. Tests reach the form as a user would:
 * openMain logs in as admin and builds MainActivity, and openNova clicks a menu entry and builds
 * NovaOcorrenciaActivity from the intent that MainActivity started for a result. The fields main
 * and novaScreen keep both so that later steps can read main's started activities or recreate the
 * form.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Tipo;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OcorrenciaService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.PlayerService;
import br.com.cyrorel.lib.util.CachedLoader;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OcorrenciaTest extends SgoTestCase {

    private MainActivity main;
    private ActivityController<NovaOcorrenciaActivity> novaScreen;

    private MainActivity openMain() {
        loginAs("admin@sgo.local", "admin123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    /** Opens the new-occurrence screen as the menu button does. */
    private NovaOcorrenciaActivity openNova(int menuButton) {
        openMain().findViewById(menuButton).performClick();
        // The menu starts the form for a result, and the intent carries what the form needs, such
        // as the natureza, so building the form from it matches the real launch.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        novaScreen = Robolectric.buildActivity(NovaOcorrenciaActivity.class, intent).setup();
        // Runs whatever the form posted to the main thread during setup before the test reads its
        // fields.
        ShadowLooper.idleMainLooper();
        return novaScreen.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsLocalOccurrencesFirstThenTheServers() throws Exception {
        // Adds one occurrence stored on the device; together with the server's three, the list
        // holds four, with the local one first.
        localOcorrencia(1, "77");
        openMain();
        ListView list = main.findViewById(R.id.v_s_ocorrencias_container);
        // The list fills in after setup returns, so the test polls the adapter's count.
        waitUntil(() -> main.ocorrenciasScreen.adapter.getCount() == 4);

        View local = main.ocorrenciasScreen.adapter.getView(0, null, list);
        assertEquals("Nº 77", ((TextView) local.findViewById(R.id.v_ocorrencia_numero)).getText().toString());
        assertEquals("Ana Admin", ((TextView) local.findViewById(R.id.v_ocorrencia_emissor)).getText().toString());
        assertEquals(View.VISIBLE, local.findViewById(R.id.v_ocorrencia_offline).getVisibility());

        // Position 3 comes after the local entry; entries from the server show no offline mark.
        View server = main.ocorrenciasScreen.adapter.getView(3, null, list);
        assertEquals("Nº 1001", ((TextView) server.findViewById(R.id.v_ocorrencia_numero)).getText().toString());
        assertEquals("Km 100 +250", ((TextView) server.findViewById(R.id.v_ocorrencia_km)).getText().toString());
        assertEquals("ALTA", ((TextView) server.findViewById(R.id.v_ocorrencia_prioridade)).getText().toString());
        assertEquals(View.GONE, server.findViewById(R.id.v_ocorrencia_offline).getVisibility());
        assertEquals(View.VISIBLE, server.findViewById(R.id.v_ocorrencia_tem_imagem).getVisibility());

        assertScreenFreeWhileServerStalls(main.ocorrenciasScreen::refresh);
    }

    @Test
    public void detailShowsFieldsHistoryAndAttachments() throws Exception {
        openMain();
        ListView list = main.findViewById(R.id.v_s_ocorrencias_container);
        // With nothing stored locally, the list holds only the server's three, and position 2 is
        // occurrence 1001.
        waitUntil(() -> main.ocorrenciasScreen.adapter.getCount() == 3);
        // performItemClick with a null view is enough to fire the list's item listener.
        list.performItemClick(null, 2, 0);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        EditarOcorrenciaActivity detail = Robolectric.buildActivity(EditarOcorrenciaActivity.class, intent).setup().get();

        assertEquals("TRO", text(detail, R.id.act_editar_ocorrencia_title));
        assertEquals("Nº 1001", text(detail, R.id.act_editar_ocorrencia_numero));
        assertEquals("Buraco ou afundamento no pavimento", text(detail, R.id.act_editar_ocorrencia_tipo_desc));
        assertEquals("250", text(detail, R.id.act_editar_ocorrencia_metros));
        assertEquals("Carla ANTT", text(detail, R.id.act_editar_ocorrencia_nome));
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.act_editar_ocorrencia_historico_list)).getChildCount());

        LinearLayout audios = detail.findViewById(R.id.act_editar_ocorrencia_audio_container);
        LinearLayout fotos = detail.findViewById(R.id.act_editar_ocorrencia_foto_container);
        // The attachments load after the screen is built: one audio and one photo.
        waitUntil(() -> audios.getChildCount() == 1 && fotos.getChildCount() == 1);
        // The length reads as minutes and seconds, so 65 seconds shows as 01:05.
        assertEquals("01:05", text(detail, R.id.v_s_audio_duracao));
        assertEquals(View.GONE, detail.findViewById(R.id.tv_foto_failed).getVisibility());

        // played to the end, then again: the finished player is released
        audios.findViewById(R.id.v_s_audio_button_audio).performClick();
        // The player field is private, so reflection reads the instance that the first click
        // created.
        Field player = PlayerService.class.getDeclaredField("player");
        player.setAccessible(true);
        MediaPlayer first = (MediaPlayer) player.get(PlayerService.getInstance(app));
        // Advancing the looper 66 seconds carries playback past the 65-second length, so the
        // completion runs.
        ShadowLooper.idleMainLooper(66, TimeUnit.SECONDS);
        audios.findViewById(R.id.v_s_audio_button_audio).performClick();
        // The second click must have released the finished player, which its shadow shows by
        // reaching END.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(first).getState());

        // an audio the player cannot read is listed with no length
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        EditarOcorrenciaActivity again = Robolectric.buildActivity(EditarOcorrenciaActivity.class, intent).setup().get();
        LinearLayout unread = again.findViewById(R.id.act_editar_ocorrencia_audio_container);
        waitUntil(() -> unread.getChildCount() == 1);
        assertEquals("00:00", text(again, R.id.v_s_audio_duracao));

        // a read-only image opens in the viewer
        fotos.findViewById(R.id.v_ocorrencia_image_row).performClick();
        Intent viewer = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PhotoViewerActivity photo = Robolectric.buildActivity(PhotoViewerActivity.class, viewer).setup().get();
        // A drawable in the viewer shows that the photo was loaded and decoded.
        assertNotNull(((android.widget.ImageView) photo.findViewById(R.id.act_photo_viewer_image)).getDrawable());
    }

    @Test
    public void cachedAttachmentIsKeptWhenTheServerAnswersAnError() throws Exception {
        // downloaded earlier; the server no longer has it and answers 404
        String url = app.getString(R.string.tro_url) + "/upload/ocorrencia/antiga.jpg";
        // getDirectCacheFileAccess gives the cache file for the URL, and a 4 x 4 JPEG is written
        // there.
        File cached = jpeg(CachedLoader.getInstance().getDirectCacheFileAccess(url), 4, 4, 0xff000000);
        long size = cached.length();
        // getFile must hand back the cached file with the same length, not replace it with the
        // error answer.
        assertEquals(size, CachedLoader.getInstance().getFile(url).length());
    }

    @Test
    public void newTroKeepsSpinnersInStepRefusesEmptyFieldsAndSavesOffline() throws Exception {
        NovaOcorrenciaActivity nova = openNova(R.id.act_main_menu_add_tro);
        Spinner tipos = nova.findViewById(R.id.act_nova_ocorrencia_tipos);
        Spinner dispositivos = nova.findViewById(R.id.act_nova_ocorrencia_dispositivo_regulamentar);
        assertEquals("NOVO TRO", text(nova, R.id.act_nova_ocorrencia_title));
        assertEquals(4, tipos.getCount());
        assertEquals(3, ((Spinner) nova.findViewById(R.id.act_nova_ocorrencia_kms)).getCount());
        assertEquals("48", text(nova, R.id.act_nova_ocorrencia_prazo));
        assertEquals("Art. 3.1", dispositivos.getSelectedItem());

        // Choosing the fourth dispositivo switches the type to one that uses it, and the deadline
        // follows the new type.
        dispositivos.setSelection(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Roçada pendente", ((Tipo) tipos.getSelectedItem()).getNome());
        assertEquals("120", text(nova, R.id.act_nova_ocorrencia_prazo));
        // a Tipo whose dispositivo a later Tipo shares stays chosen
        tipos.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Art. 2.4", dispositivos.getSelectedItem());
        assertEquals("Sinalização danificada", ((Tipo) tipos.getSelectedItem()).getNome());

        // Both required fields are still empty, so after confirming, each shows an error and
        // nothing is stored.
        nova.findViewById(R.id.act_nova_ocorrencia_btn_criar_registro).performClick();
        confirm();
        assertNotNull(((EditText) nova.findViewById(R.id.act_nova_ocorrencia_numero)).getError());
        assertNotNull(((EditText) nova.findViewById(R.id.act_nova_ocorrencia_observacoes)).getError());
        assertFalse(nova.isFinishing());
        // The local table must still be empty, since a refused form writes no row.
        assertTrue(new Select().from(Ocorrencia.class).execute().isEmpty());

        ((EditText) nova.findViewById(R.id.act_nova_ocorrencia_numero)).setText("555");
        ((EditText) nova.findViewById(R.id.act_nova_ocorrencia_observacoes)).setText("Placa torta");
        File audio = new File(app.getCacheDir(), "a.mp3");
        // An empty file is enough, because only its path travels through the results.
        audio.createNewFile();
        nova.findViewById(R.id.act_ocorrencia_button_gravar).performClick();
        ShadowActivity.IntentForResult rec = Shadows.shadowOf(nova).getNextStartedActivityForResult();
        assertEquals(SoundActivity.class.getName(), rec.intent.getComponent().getClassName());
        // receiveResult delivers the recording screen's answer to the form as onActivityResult
        // would for that request.
        Shadows.shadowOf(nova).receiveResult(rec.intent, Activity.RESULT_OK,
                new Intent().putExtra("filename", audio.getAbsolutePath()).putExtra("duracao", "00:04"));
        File image = jpeg(new File(app.getCacheDir(), "b.jpg"), 40, 30, 0xff336699);
        // The edited photo arrives by filename, as the drawing screen returns it.
        nova.onActivityResult(NovaOcorrenciaActivity.REQUEST_EDIT_PHOTO, Activity.RESULT_OK,
                new Intent().putExtra("filename", image.getAbsolutePath()));
        ShadowLooper.idleMainLooper();
        nova.findViewById(R.id.act_nova_ocorrencia_btn_criar_registro).performClick();
        confirm();

        assertEquals("Ocorrência Salva", ShadowToast.getTextOfLatestToast());
        assertTrue(nova.isFinishing());
        List<Ocorrencia> saved = OcorrenciaService.getOcorrenciasLocal();
        assertEquals(1, saved.size());
        Ocorrencia o = saved.get(0);
        assertEquals("555", o.getNumero());
        assertEquals(Ocorrencia.NATUREZA_TRO, o.getNatureza());
        assertEquals(2, o.getTipoId());
        // The attachments are read only after loadExtras has been called.
        o.loadExtras();
        assertEquals(image.getAbsolutePath(), o.getImagens().get(0).getArquivo());
        assertEquals(audio.getAbsolutePath(), o.getAudios().get(0).getArquivo());
    }

    @Test
    public void newRoAndAutoDeInfracao() {
        NovaOcorrenciaActivity ro = openNova(R.id.act_main_menu_add_ro);
        assertEquals("NOVO RO", text(ro, R.id.act_nova_ocorrencia_title));
        // An RO's number is fixed at 0 and cannot be edited, while an auto de infração's number
        // can.
        assertEquals("0", text(ro, R.id.act_nova_ocorrencia_numero));
        assertFalse(ro.findViewById(R.id.act_nova_ocorrencia_numero).isEnabled());

        // The second entry is clicked on the same main screen, so its intent is taken straight
        // from main's shadow.
        main.findViewById(R.id.act_main_menu_add_ai).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // The natureza travels as an int extra, and -1 would mean it was absent.
        assertEquals(Ocorrencia.NATUREZA_AI, intent.getIntExtra("natureza", -1));
        NovaOcorrenciaActivity ai = Robolectric.buildActivity(NovaOcorrenciaActivity.class, intent).setup().get();
        assertEquals("NOVO AUTO DE INFRAÇÃO", text(ai, R.id.act_nova_ocorrencia_title));
        assertTrue(ai.findViewById(R.id.act_nova_ocorrencia_numero).isEnabled());
    }

    @Test
    public void metresTakeOnlyWholeNumbersUpTo999() {
        EditText metros = openNova(R.id.act_main_menu_add_tro).findViewById(R.id.act_nova_ocorrencia_metros);
        // The field takes whole numbers of at most three digits: a fourth digit and a minus sign
        // are dropped, replacing the text with a single digit is allowed, and clearing leaves it
        // empty.
        metros.getText().append("99");
        metros.getText().append("9");
        assertEquals("999", metros.getText().toString());
        // Both of these edits are refused, so the text stays 999.
        metros.getText().append("9");
        metros.getText().append("-");
        assertEquals("999", metros.getText().toString());
        metros.getText().replace(0, 3, "5");
        assertEquals("5", metros.getText().toString());
        metros.getText().clear();
        assertEquals("", metros.getText().toString());
    }

    @Test
    public void audioIsRecordedListedAndDeleted() throws Exception {
        NovaOcorrenciaActivity nova = openNova(R.id.act_main_menu_add_tro);
        SoundActivity sound = Robolectric.buildActivity(SoundActivity.class).setup().get();
        View gravar = sound.findViewById(R.id.act_sound_btn_gravar);
        // The record button reacts to press and release, not to clicks, so raw touch events drive
        // it.
        gravar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        Field recorder = SoundActivity.class.getDeclaredField("mRecorder");
        recorder.setAccessible(true);
        // The recorder is a static field, read through reflection with a null instance.
        MediaRecorder first = (MediaRecorder) recorder.get(null);
        gravar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // pressed again before the first recording stops: that recorder is let go
        gravar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Shadows.shadowOf(first).getState());
        gravar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Half a second of looper time lets the screen set its result and finish after the second
        // release.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(sound.isFinishing());
        Intent recorded = Shadows.shadowOf(sound).getResultIntent();
        String filename = recorded.getStringExtra("filename");
        assertTrue(filename.endsWith(".mp3"));
        // The file is created here so that the delete check below has something to remove.
        new File(filename).createNewFile();

        // The recording screen's result goes straight into the form's onActivityResult under the
        // sound request code.
        nova.onActivityResult(NovaOcorrenciaActivity.REQUEST_SOUND, Activity.RESULT_OK, recorded);
        LinearLayout audios = nova.findViewById(R.id.act_ocorrencia_audio_container);
        assertEquals(1, audios.getChildCount());
        // Attachments are named with a two-digit count, so the first audio is Áudio 01.
        assertEquals("Áudio 01", text(nova, R.id.v_s_audio_nome));
        assertEquals(recorded.getStringExtra("duracao"), text(nova, R.id.v_s_audio_duracao));

        audios.findViewById(R.id.v_s_audio_button_excluir).performClick();
        confirm();
        // Deleting removes both the row and the file on disk.
        assertEquals(0, audios.getChildCount());
        assertFalse(new File(filename).exists());
    }

    @Test
    public void cameraPhotoIsDrawnAttachedOpenedAndDeleted() throws Exception {
        NovaOcorrenciaActivity nova = openNova(R.id.act_main_menu_add_tro);
        installCamera();
        nova.findViewById(R.id.act_ocorrencia_button_foto).performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choice dialog is the camera.
        Shadows.shadowOf(choose).clickOnItem(0);
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(nova).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test plays the camera's part, writing a 64 x 48 JPEG at the path the form put in
        // EXTRA_OUTPUT.
        File shot = jpeg(new File(((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
                64, 48, 0xffcc8800);
        // the screen is recreated while the camera is open
        nova = novaScreen.recreate().get();
        // The result carries no data, so the form must find the shot through the path it kept,
        // which has to survive the recreation.
        nova.onActivityResult(NovaOcorrenciaActivity.REQUEST_PHOTO, Activity.RESULT_OK, null);

        // the photo is copied into the TRO folder and handed to the drawing screen
        ShadowActivity.IntentForResult drawing = Shadows.shadowOf(nova).getNextStartedActivityForResult();
        File copy = new File(drawing.intent.getStringExtra("file"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "TRO"), copy.getParentFile());
        assertTrue(copy.getName().endsWith(".jpg"));
        // The matching length shows the shot was copied unchanged before drawing.
        assertEquals(shot.length(), copy.length());
        DrawingActivity draw = Robolectric.buildActivity(DrawingActivity.class, drawing.intent).setup().get();
        // Finishing with no strokes still returns the photo, which the form then attaches.
        draw.findViewById(R.id.btn_finalizar).performClick();
        Shadows.shadowOf(nova).receiveResult(drawing.intent, Activity.RESULT_OK, Shadows.shadowOf(draw).getResultIntent());

        LinearLayout fotos = nova.findViewById(R.id.act_ocorrencia_foto_container);
        assertEquals("Imagem 01", text(nova, R.id.v_ocorrencia_image_nome));
        fotos.findViewById(R.id.v_ocorrencia_image_row).performClick();
        // Tapping the row reopens the same copy in the drawing screen, not in the read-only
        // viewer.
        Intent reopen = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DrawingActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(copy.getAbsolutePath(), reopen.getStringExtra("file"));

        fotos.findViewById(R.id.v_ocorrencia_image_button_excluir).performClick();
        // Idling lets the confirmation dialog appear before it is answered.
        ShadowLooper.idleMainLooper();
        confirm();
        assertEquals(0, fotos.getChildCount());
        assertFalse(copy.exists());

        // saved without the deleted photo
        ((EditText) nova.findViewById(R.id.act_nova_ocorrencia_numero)).setText("556");
        ((EditText) nova.findViewById(R.id.act_nova_ocorrencia_observacoes)).setText("Placa caída");
        nova.findViewById(R.id.act_nova_ocorrencia_btn_criar_registro).performClick();
        confirm();
        Ocorrencia o = OcorrenciaService.getOcorrenciasLocal().get(0);
        o.loadExtras();
        assertTrue(o.getImagens().isEmpty());
    }

    @Test
    public void mapPickReturnsKmPositionAndMetres() {
        NovaOcorrenciaActivity nova = openNova(R.id.act_main_menu_add_tro);
        nova.findViewById(R.id.act_nova_ocorrencia_mapa).performClick();
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(nova).getNextStartedActivityForResult();
        // The form passes its chosen km, 1 here, to the map under the Km extra.
        assertEquals(1, pick.intent.getIntExtra("Km", 0));
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class, pick.intent).setup().get();
        ShadowLooper.idleMainLooper();

        // the km spinner, touched by the user, moves the camera to that km
        Spinner kms = mapa.findViewById(R.id.act_mapa_kms);
        // The spinner is pressed before setSelection so that the choice counts as one made by the
        // user.
        kms.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        kms.setSelection(1);
        ShadowLooper.idleMainLooper();
        mapa.findViewById(R.id.act_mapa_ok).performClick();
        Intent result = Shadows.shadowOf(mapa).getResultIntent();
        // Index 1 of the spinner is km 2, and ok returns that km together with its latitude.
        assertEquals(2, result.getIntExtra("km", 0));
        assertEquals(-16.609, result.getDoubleExtra("lat", 0), 1e-9);

        // a camera move selects the nearest km
        com.google.android.gms.maps.SupportMapFragment fragment = (com.google.android.gms.maps.SupportMapFragment)
                mapa.getSupportFragmentManager().findFragmentById(R.id.act_mapa_map);
        // getMapAsync hands over the map once it is ready, and the camera moves straight to a
        // point nearest km 3.
        fragment.getMapAsync(map -> map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                new com.google.android.gms.maps.model.LatLng(-16.61712, -49.2), 18)));
        ShadowLooper.idleMainLooper();
        mapa.findViewById(R.id.act_mapa_ok).performClick();
        result = Shadows.shadowOf(mapa).getResultIntent();
        assertEquals(3, result.getIntExtra("km", 0));

        Shadows.shadowOf(nova).receiveResult(pick.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // Km 3 from the map shows as Km 102 in the form, and the latitude -16.61712 is shown as
        // -16.6171.
        assertEquals("Km 102", ((Spinner) nova.findViewById(R.id.act_nova_ocorrencia_kms)).getSelectedItem().toString());
        assertEquals("-16.6171", text(nova, R.id.act_nova_ocorrencia_lat));
        assertEquals("-49.2", text(nova, R.id.act_nova_ocorrencia_long));
        // 0.0009 degrees of latitude short of Km 102
        assertEquals("100", text(nova, R.id.act_nova_ocorrencia_metros));

        // the map gives back the Km already chosen; a Km picked after it still moves the point
        nova.onActivityResult(NovaOcorrenciaActivity.REQUEST_POSITION, Activity.RESULT_OK, result);
        ((Spinner) nova.findViewById(R.id.act_nova_ocorrencia_kms)).setSelection(0);
        // After idling, the point moves to the first km's latitude, -16.6, even though the map's
        // result named another km.
        ShadowLooper.idleMainLooper();
        assertEquals("-16.6", text(nova, R.id.act_nova_ocorrencia_lat));
    }
}
