/*
 * Screen showing the view_login_home layout with no behavior of its own, named "Login info"
 * through getName.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.content.Context;

import br.com.cyrorel.TriunfoConcebra.SGO.R;

public class LoginHomeScreen extends AbstractScreen {

    public LoginHomeScreen(Context context) {
        super(context, R.layout.view_login_home);
    }

    @Override
    public String getName() {
        return "Login info";
    }
}
