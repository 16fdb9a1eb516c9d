/*
 * Robolectric tests of the drawing screen. One test opens a white photo, pinch-zooms it, draws a
 * stroke, undoes it, draws another, and then checks what is written back into the photo file and
 * returned. The other removes the photo and its folder before saving and expects a cancelled
 * result. The helpers build multi-pointer motion events and push a horizontal stroke through
 * dispatchTouchEvent, so the view's own touch handling runs as it would for real input.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import br.com.cyrorel.TriunfoConcebra.SGO.view.DrawingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class DrawingTest extends SgoTestCase {

    /**
     * Builds one pointer per point, with ids 0, 1 and so on in order; for POINTER_DOWN or
     * POINTER_UP the action passed in must already carry the pointer index.
     */
    private static MotionEvent event(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void stroke(DrawingView dv, float y, float fromX, float toX) {
        dv.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[] { fromX, y }));
        // Moves in 10-pixel steps from fromX, so the last move can stop less than 10 pixels short
        // of toX before ACTION_UP lands on toX.
        for (float x = fromX; x <= toX; x += 10) {
            dv.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[] { x, y }));
        }
        dv.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[] { toX, y }));
    }

    @Test
    public void strokeIsDrawnUndoneDrawnAgainAndSavedIntoThePhoto() throws Exception {
        File photo = jpeg(new File(app.getCacheDir(), "d.jpg"), 200, 100, Color.WHITE);
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("file", photo.getAbsolutePath())).setup().get();
        ShadowLooper.idleMainLooper();
        DrawingView dv = drawing.findViewById(R.id.draw_view);
        float w = dv.getImageWidth(), h = dv.getImageHeight();
        // The offsets assume the image is centred in the view; the 200 x 100 photo must keep its
        // 2:1 shape on screen.
        float left = (dv.getWidth() - w) / 2, top = (dv.getHeight() - h) / 2;
        assertEquals(2f, w / h, 0.05f);

        // two fingers spreading apart zoom in, though the drawing view has its own touch listener
        float cx = dv.getWidth() / 2f, cy = dv.getHeight() / 2f;
        dv.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[] { cx - 20, cy }));
        // The second finger's index, 1, is shifted into the action bits the same way as for a real
        // second pointer going down.
        dv.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] { cx - 20, cy }, new float[] { cx + 20, cy }));
        // The fingers spread from 60 to 240 pixels apart, from 40 at the start, which must lift
        // the scale above 1.2.
        for (int d = 30; d <= 120; d += 10) {
            dv.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[] { cx - d, cy }, new float[] { cx + d, cy }));
        }
        float[] m = new float[9];
        dv.getMatrix().getValues(m);
        assertTrue("zoomed " + m[Matrix.MSCALE_X], m[Matrix.MSCALE_X] > 1.2f);
        dv.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[] { cx - 120, cy }, new float[] { cx + 120, cy }));
        dv.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[] { cx - 120, cy }));
        // The zoom is cleared so that stroke positions worked out from the unzoomed layout stay
        // correct.
        dv.resetZoom();

        drawing.findViewById(R.id.btn_desenhar).performClick();
        assertTrue(dv.isDrawingEnabled());
        // This stroke across the middle gets undone; the second one, at a quarter of the height,
        // is the one that must be saved.
        stroke(dv, top + h / 2, left + w * 0.2f, left + w * 0.8f);
        drawing.findViewById(R.id.btn_desfazer).performClick();
        stroke(dv, top + h / 4, left + w * 0.2f, left + w * 0.8f);
        drawing.findViewById(R.id.btn_finalizar).performClick();

        assertTrue(drawing.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(drawing).getResultCode());
        assertEquals(photo.getAbsolutePath(), Shadows.shadowOf(drawing).getResultIntent().getStringExtra("filename"));
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // The saved width matches the on-screen image width to within one pixel, so the photo is
        // written at its displayed size.
        assertEquals(Math.round(w), saved.getWidth(), 1);
        int drawn = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4);
        int undone = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The kept stroke must be red, with red above 200 and green below 80, and the spot of the
        // undone stroke must still be white, with green above 200.
        assertTrue(Integer.toHexString(drawn), Color.red(drawn) > 200 && Color.green(drawn) < 80);
        assertTrue(Integer.toHexString(undone), Color.green(undone) > 200);
    }

    @Test
    public void drawingThatCannotBeWrittenIsNotReturned() throws Exception {
        File photo = jpeg(new File(app.getCacheDir(), "card/e.jpg"), 20, 10, Color.WHITE);
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class,
                new Intent().putExtra("file", photo.getAbsolutePath())).setup().get();
        ShadowLooper.idleMainLooper();
        // the storage is gone before the drawing is saved
        photo.delete();
        photo.getParentFile().delete();
        drawing.findViewById(R.id.btn_finalizar).performClick();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(drawing).getResultCode());
    }
}
