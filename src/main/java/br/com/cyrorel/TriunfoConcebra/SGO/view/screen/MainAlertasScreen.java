/*
 * Screen listing alert views in a container; on construction it adds one alert entry built from a
 * fixed title and time text.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.content.Context;
import android.widget.LinearLayout;

import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.view.AlertaView;

public class MainAlertasScreen extends AbstractScreen {

    private final LinearLayout container = (LinearLayout) findViewById(R.id.v_s_alertas_container);

    public MainAlertasScreen(Context ctx) {
        super(ctx, R.layout.view_main_alertas);
        loadAlertas();
    }

    /**
     * Appends to the container, so each call adds another entry after the ones already there.
     */
    private void loadAlertas(){
        container.addView(new AlertaView(getContext(), "Novo registro", "11/01/2016 17:00"));
    }

    @Override
    public String getName() {
        return "Alertas";
    }
}
