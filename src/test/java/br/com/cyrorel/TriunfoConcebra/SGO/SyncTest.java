/*
 * Runs one sync pass over local data and checks both what stays on the device and what reaches the
 * server. After logging in, the test stores two local occurrences: one with a JPEG and an MP3, and
 * one numbered "99" that the server refuses. It also marks order 11 as executing and order 12 as
 * concluded with a solution photo, then runs the sync once. Afterwards only the refused occurrence
 * may stay locally. The server must list the sent occurrence, the new order states and the
 * uploaded files, byte for byte.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.cyrorel.TriunfoConcebra.SGO.data.Anexo;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OcorrenciaService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OrdemServicoService;
import br.com.cyrorel.lib.util.CachedLoader;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.List;

public class SyncTest extends SgoTestCase {

    /** One run of the sync that MainActivity schedules every two minutes. */
    private static void sync(MainActivity main) throws Exception {
        // SyncPoller is a nested class of MainActivity found by name, so its constructor takes the
        // enclosing activity and then a Context. The same activity fills both, and run() executes
        // on this thread without waiting for the schedule.
        Constructor<?> poller = Class.forName(MainActivity.class.getName() + "$SyncPoller")
                .getDeclaredConstructor(MainActivity.class, android.content.Context.class);
        poller.setAccessible(true);
        ((Runnable) poller.newInstance(main, main)).run();
    }

    @Test
    public void syncSendsAttachmentsOccurrencesAndOrdersAndKeepsWhatTheServerRefuses() throws Exception {
        loginAs("admin@sgo.local", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File image = jpeg(new File(app.getCacheDir(), "c0ffee.jpg"), 32, 24, 0xff0000ff);
        File audio = new File(app.getCacheDir(), "beef.mp3");
        Files.write(audio.toPath(), new byte[] { 1, 2, 3, 4 });
        localOcorrencia(1, "88", image, audio);
        Ocorrencia refused = localOcorrencia(99, "99");
        // Loads the orders so that getOS can return orders 11 and 12, which are then changed and
        // saved locally.
        OrdemServicoService.getAllOrdensServico();
        OrdemServico os = OrdemServicoService.getOS(11);
        os.setStatus(OrdemServico.STATUS_EXECUTANDO);
        os.save();
        File solucao = jpeg(new File(app.getCacheDir(), "solucao12.jpg"), 32, 24, 0xff00ff00);
        OrdemServico concluida = OrdemServicoService.getOS(12);
        concluida.setStatus(OrdemServico.STATUS_CONCLUIDA);
        concluida.setSolucaoAdotada("Roçada feita");
        // The conclusion date is given in seconds, not milliseconds.
        concluida.setDataConclusao(System.currentTimeMillis() / 1000);
        concluida.setFoto(solucao.getAbsolutePath());
        concluida.save();

        sync(main);

        // A successful send removes the occurrence, its attachments and the changed orders from
        // the local tables, so only the refused occurrence remains.
        List<Ocorrencia> left = new Select().from(Ocorrencia.class).execute();
        assertEquals(1, left.size());
        assertEquals(refused.getId(), left.get(0).getId());
        assertTrue(new Select().from(Anexo.class).execute().isEmpty());
        assertNull(new Select().from(OrdemServico.class).executeSingle());

        // Index 3 depends on the order of the server's list, where the newly sent occurrence is
        // expected fourth.
        Ocorrencia sent = OcorrenciaService.getAllOcorrencias().get(3);
        assertEquals("88", sent.getNumero());
        assertEquals("Pendente", sent.getStatusEx());
        assertEquals(1, sent.getImagens().size());
        assertEquals(1, sent.getAudios().size());
        assertEquals("Criação do registro", sent.getHistoricos().get(0).getDescricao());
        // The image is fetched back from the occurrence upload path under the name the server
        // reports.
        File uploaded = CachedLoader.getInstance().getFile(
                app.getString(R.string.tro_url) + "/upload/ocorrencia/" + sent.getImagens().get(0).getArquivo());
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(uploaded.toPath()));

        OrdemServicoService.getAllOrdensServico();
        assertEquals(OrdemServico.STATUS_EXECUTANDO, OrdemServicoService.getOS(11).getStatus());
        assertEquals("Em execução", OrdemServicoService.getOS(11).getStatusEx());
        OrdemServico done = OrdemServicoService.getOS(12);
        assertEquals("Concluída", done.getStatusEx());
        assertEquals("Roçada feita", done.getSolucaoAdotada());
        // Only the file name survives the sync, not the absolute local path set before it.
        assertEquals("solucao12.jpg", done.getFoto());
        File foto = CachedLoader.getInstance().getFile(app.getString(R.string.tro_url) + "/upload/ordemservico/solucao12.jpg");
        assertArrayEquals(Files.readAllBytes(solucao.toPath()), Files.readAllBytes(foto.toPath()));
    }
}
