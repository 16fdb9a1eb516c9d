/*
 * Lists occurrences merged from remote and local sources, refreshed by a swipe or by calling
 * refresh. Fetching runs on a new thread, and the shared list is then rebuilt and the public
 * adapter notified on MainActivity's UI thread. Tapping a row opens the edit activity with the row
 * position unless the refresh indicator is showing.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.cyrorel.TriunfoConcebra.SGO.EditarOcorrenciaActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.data.Ocorrencia;
import br.com.cyrorel.TriunfoConcebra.SGO.data.adapter.OcorrenciaAdapter;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OcorrenciaService;

import java.util.ArrayList;
import java.util.List;

public class MainOcorrenciasScreen extends AbstractScreen {

    private final ListView listView = (ListView) findViewById(R.id.v_s_ocorrencias_container);
    private final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(
            R.id.v_s_ocorrencias_swipe);
    private final ArrayList<Ocorrencia> listOcorrencias = new ArrayList<>();
    /**
     * Wraps listOcorrencias directly, so changes to that list show up only after
     * notifyDataSetChanged.
     */
    public final OcorrenciaAdapter adapter = new OcorrenciaAdapter(MainActivity.getInstance(), listOcorrencias);

    public MainOcorrenciasScreen(Context ctx) {
        super(ctx, R.layout.view_main_ocorrencias);

        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the swipe indicator is active.
                if(!swipeRefreshLayout.isRefreshing()) {
                    Intent i = new Intent(MainActivity.getInstance(), EditarOcorrenciaActivity.class);
                    // Passes the list position, not an id; because locals are placed first,
                    // position 0 holds the last element of the local list.
                    i.putExtra("ocorrencia", position);
                    MainActivity.getInstance().startActivity(i);
                }
            }
        });
    }

    /**
     * Each call starts a new thread, and every call that completes clears and refills the list
     * when its results arrive.
     */
    public void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The services are called on this thread; only the list update is posted to
                    // the UI thread.
                    final List<Ocorrencia> remotas = OcorrenciaService.getAllOcorrencias();
                    final List<Ocorrencia> locais = OcorrenciaService.getOcorrenciasLocal();
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing happens here, after both fetches have returned, so a failed
                            // refresh keeps the old rows.
                            listOcorrencias.clear();
                            swipeRefreshLayout.setRefreshing(true);
                            // Inserting at index 0 reverses each source and puts locals ahead of
                            // remotes: remotas [A, B] and locais [C, D] give [D, C, B, A].
                            for (Ocorrencia o : remotas)
                                listOcorrencias.add(0, o);
                            for (Ocorrencia o : locais)
                                listOcorrencias.add(0, o); // locals
                            adapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.requestLayout();
                        }
                    });
                } catch (Exception e) {
                    // If either fetch throws, only the swipe indicator is turned off and the list
                    // is left unchanged.
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            swipeRefreshLayout.requestLayout();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public String getName() {
        return "Ocorrências";
    }
}
