/*
 * Exercises the service-order screen against the in-process server that SgoTestCase starts. Each
 * test logs in as the executor, opens MainActivity's order list, clicks one item and builds
 * OrdemServicoActivity from the intent that click started. The tests then press the screen's
 * buttons and answer its confirmation dialog. They check the result in the local table through
 * stored, in the service, or in the list after a refresh. openList must run first, because open
 * and the assertions read the main and list fields it sets.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OrdemServicoService;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class OrdemServicoTest extends SgoTestCase {

    /**
     * Set by openList and read by open and the assertions, so each test starts with openList.
     */
    private MainActivity main;
    private ListView list;

    /** The executor's list: the server gives orders 11, 12 and 13, shown newest first. */
    private void openList() throws Exception {
        loginAs("executor@sgo.local", "executor123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.v_os_container);
        // The adapter is filled by background work, so the main looper is pumped until all three
        // orders arrive. Newest first puts order 13 at position 0, 12 at position 1 and 11 at
        // position 2.
        waitUntil(() -> list.getAdapter().getCount() == 3);
    }

    private ActivityController<OrdemServicoActivity> open(int position) {
        // No view and id 0 are passed, only the position. The list reacts by starting
        // OrdemServicoActivity.
        list.performItemClick(null, position, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, so each open uses up one
        // started activity.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(OrdemServicoActivity.class, intent).setup();
    }

    private static OrdemServico stored(long id) {
        // Reads the row straight from the ActiveAndroid table, so the assertion checks what was
        // saved; executeSingle gives null when no row has that id.
        return new Select().from(OrdemServico.class).where("id = ?", id).executeSingle();
    }

    @Test
    public void pendingOrderIsSetExecutingAndTheListMergesTheLocalState() throws Exception {
        openList();
        // the player cannot read the occurrence's audio
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // Position 2 is order 11, still pending.
        OrdemServicoActivity os = open(2).get();
        assertEquals("250", ((TextView) os.findViewById(R.id.act_os_metros)).getText().toString());
        LinearLayout audios = os.findViewById(R.id.act_os_audio_container);
        // The audio row is still added when the player can read nothing, and its duration then
        // reads 00:00.
        waitUntil(() -> audios.getChildCount() == 1);
        assertEquals("00:00", ((TextView) audios.findViewById(R.id.v_s_audio_duracao)).getText().toString());
        // A pending order cannot be concluded yet, so its conclude button is hidden.
        assertEquals(View.GONE, os.findViewById(R.id.act_os_concluir).getVisibility());
        os.findViewById(R.id.act_os_executando).performClick();
        // confirm answers the dialog and idles the looper, so the status change and finish() have
        // run before the asserts.
        confirm();

        assertTrue(os.isFinishing());
        assertEquals(OrdemServico.STATUS_EXECUTANDO, stored(11).getStatus());

        main.osScreen.refresh();
        ListAdapter adapter = list.getAdapter();
        // refresh returns before the server answers, so the test waits until item 2 is the merged
        // local copy. Its status comes from the device, while its description still comes from the
        // server.
        waitUntil(() -> adapter.getCount() == 3 && ((OrdemServico) adapter.getItem(2)).isLocal());
        OrdemServico merged = (OrdemServico) adapter.getItem(2);
        assertEquals(OrdemServico.STATUS_EXECUTANDO, merged.getStatus());
        assertEquals("Tapar o buraco com massa asfáltica", merged.getDescricao());
        // A merged item shows the offline marker.
        assertEquals(View.VISIBLE, adapter.getView(2, null, list).findViewById(R.id.v_os_offline).getVisibility());

        // A second refresh runs while the server accepts connections but never answers, and the
        // main looper must stay free.
        assertScreenFreeWhileServerStalls(main.osScreen::refresh);
    }

    @Test
    public void executingOrderIsConcludedOnlyWithSolutionAndPhoto() throws Exception {
        openList();
        // Registers an app for ACTION_IMAGE_CAPTURE so the photo button has something to start.
        installCamera();
        ActivityController<OrdemServicoActivity> screen = open(1);
        OrdemServicoActivity os = screen.get();
        EditText solucao = os.findViewById(R.id.act_os_solucao_adotada);
        assertEquals(View.VISIBLE, os.findViewById(R.id.act_os_solucao_panel).getVisibility());

        // First press with an empty solution: the field gets an error and nothing is saved.
        os.findViewById(R.id.act_os_concluir).performClick();
        assertNotNull(solucao.getError());
        solucao.setText("Roçada feita");
        os.findViewById(R.id.act_os_concluir).performClick();
        assertEquals("Você deve anexar uma foto da solução adotada", ShadowToast.getTextOfLatestToast());
        assertEquals(OrdemServico.STATUS_EXECUTANDO, OrdemServicoService.getOS(12).getStatus());

        os.findViewById(R.id.act_os_btn_foto).performClick();
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(os).getNextStartedActivityForResult();
        // The camera intent names its output file in EXTRA_OUTPUT, and the test writes the JPEG
        // there itself.
        File photo = new File(((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(photo, 3000, 2000, 0xff228833);
        // taken upright, the camera tags it as turned a quarter; the screen is recreated meanwhile
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Recreating before the result arrives means the screen must keep the pending photo path
        // across the rebuild.
        os = screen.recreate().get();
        // Request code 1 with null data, since the photo is already at the output path.
        os.onActivityResult(1, Activity.RESULT_OK, null);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getAbsolutePath(), bounds);
        // The 3000x2000 shot, tagged ROTATE_90, is stored upright as 2000x3000 and then scaled so
        // its long side is 2048: 2000 × 2048 / 3000 = 1365.3, which gives 1365.
        assertEquals(1365, bounds.outWidth);
        assertEquals(2048, bounds.outHeight);
        assertEquals(View.VISIBLE, os.findViewById(R.id.act_os_foto_solucao_info).getVisibility());

        // the viewer shows it no larger than the screen
        os.findViewById(R.id.act_os_foto_solucao_info).performClick();
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class,
                Shadows.shadowOf(os).getNextStartedActivity()).setup().get();
        Drawable shown = ((ImageView) viewer.findViewById(R.id.act_photo_viewer_image)).getDrawable();
        assertTrue(shown.getIntrinsicHeight() <= app.getResources().getDisplayMetrics().heightPixels);

        // With a solution and a photo, the same button now reaches the dialog and saves.
        os.findViewById(R.id.act_os_concluir).performClick();
        confirm();
        OrdemServico saved = stored(12);
        assertEquals(OrdemServico.STATUS_CONCLUIDA, saved.getStatus());
        assertEquals("Roçada feita", saved.getSolucaoAdotada());
        assertEquals(photo.getAbsolutePath(), saved.getFoto());
        assertNotNull(saved.getDataConclusao());
    }

    @Test
    public void orderIsInvalidated() throws Exception {
        openList();
        OrdemServicoActivity os = open(2).get();
        os.findViewById(R.id.act_os_invalidar).performClick();
        confirm();

        assertTrue(os.isFinishing());
        assertEquals(OrdemServico.STATUS_INVALIDA, stored(11).getStatus());
    }

    @Test
    public void concludedOrderOpensWhileItsPhotoIsSlow() throws Exception {
        openList();
        // Position 0 is order 13, already concluded. Opening it while the server stalls must not
        // hold up the main looper.
        assertScreenFreeWhileServerStalls(() -> open(0));
    }

    @Test
    public void concludedOrderShowsItsSolutionAndPhoto() throws Exception {
        openList();
        OrdemServicoActivity os = open(0).get();
        EditText solucao = os.findViewById(R.id.act_os_solucao_adotada);
        assertEquals("Placa fixada em novo poste", solucao.getText().toString());
        assertFalse(solucao.isEnabled());
        // Every action button is hidden once an order is concluded.
        for (int id : new int[] { R.id.act_os_btn_foto, R.id.act_os_executando, R.id.act_os_concluir, R.id.act_os_invalidar }) {
            assertEquals(View.GONE, os.findViewById(id).getVisibility());
        }

        // the photo comes in the background
        waitUntil(() -> {
            os.findViewById(R.id.act_os_foto_solucao_info).performClick();
            return Shadows.shadowOf(os).peekNextStartedActivity() != null;
        });
        Intent viewer = Shadows.shadowOf(os).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets a file path that decodes as an image.
        assertNotNull(BitmapFactory.decodeFile(viewer.getStringExtra("path")));
    }
}
