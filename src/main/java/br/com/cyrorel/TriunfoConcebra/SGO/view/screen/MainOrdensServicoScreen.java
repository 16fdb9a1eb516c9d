/*
 * Lists service orders fetched from OrdemServicoService, refreshed by a swipe or by calling
 * refresh. The fetch runs on a new thread, while the list rebuild and adapter notification run on
 * MainActivity's UI thread. Tapping a row opens OrdemServicoActivity with that row's adapter id.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.OrdemServicoActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.data.OrdemServico;
import br.com.cyrorel.TriunfoConcebra.SGO.data.adapter.OrdemServicoAdapter;
import br.com.cyrorel.TriunfoConcebra.SGO.services.OrdemServicoService;

import java.util.ArrayList;
import java.util.List;

public class MainOrdensServicoScreen extends AbstractScreen {

    private final Handler handler = new Handler();
    private final ListView listView = (ListView) findViewById(R.id.v_os_container);
    private final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(
            R.id.v_os_swipe);
    private final ArrayList<OrdemServico> list = new ArrayList<>();
    /**
     * The adapter reads list directly, so rows change on screen only after notifyDataSetChanged.
     */
    private final OrdemServicoAdapter adapter = new OrdemServicoAdapter(MainActivity.getInstance(), list);

    public MainOrdensServicoScreen(Context context) {
        super(context, R.layout.view_main_os);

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
                Intent i = new Intent(MainActivity.getInstance(), OrdemServicoActivity.class);
                // Unlike the occurrences screen, the extra is the adapter's item id for the row
                // rather than its position, and taps are accepted during a refresh.
                i.putExtra("os", adapter.getItemId(position));
                MainActivity.getInstance().startActivity(i);
            }
        });
    }

    /**
     * Each call starts its own thread, and each one that finishes replaces the list contents.
     */
    public void refresh(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The service is called on this thread; only the list update is posted to the UI
                // thread.
                final List<OrdemServico> ordens = OrdemServicoService.getAllOrdensServico();
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is cleared only after the fetch has returned, so until then the
                        // old rows stay visible.
                        swipeRefreshLayout.setRefreshing(true);
                        list.clear();
                        // Adding each order at index 0 reverses the fetched order, so [A, B, C]
                        // becomes [C, B, A].
                        for (OrdemServico o : ordens) list.add(0, o);
                        adapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.requestLayout();
                    }
                });
            }
        }).start();
    }

    @Override
    public String getName() {
        return "Ordens de Serviço";
    }
}
