/*
 * Screen that reads the app's version name from the package manager and shows it in the login info
 * layout.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import br.com.cyrorel.TriunfoConcebra.SGO.LoginActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.R;

public class LoginInfoScreen extends AbstractScreen {

    private final TextView version = (TextView) findViewById(R.id.v_s_login_info_version);

    public LoginInfoScreen(Context ctx) {
        super(ctx, R.layout.view_login_info);

        // Get package version.
        try{
            // Looks up the package through LoginActivity's current instance rather than ctx. Any
            // exception leaves the version text as the layout set it, and a versionName of 1.2
            // shows as v1.2.
            PackageInfo pInfo = LoginActivity.getInstance().getPackageManager().getPackageInfo(
                    LoginActivity.getInstance().getPackageName(), 0);
            version.setText("v"+pInfo.versionName);
        } catch (Exception e){

        }
    }

    @Override
    public String getName() {
        return "Informações";
    }
}
