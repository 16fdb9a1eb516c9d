/*
 * Builds the login form. A click shows a blocking progress dialog, sends the email and hashed
 * password to the shared LoginService, and hides the keyboard. A listener registered on that
 * service handles the result: it dismisses the dialog and shows a toast on a reported failure. On
 * success it registers notifications and replaces LoginActivity with MainActivity. The listener
 * acts only while LoginActivity's current instance is this screen's context.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cyrorel.TriunfoConcebra.SGO.LoginActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.MainActivity;
import br.com.cyrorel.TriunfoConcebra.SGO.R;
import br.com.cyrorel.TriunfoConcebra.SGO.services.LoginService;
import br.com.cyrorel.TriunfoConcebra.SGO.services.NotificationService;

public class LoginFormScreen extends AbstractScreen {

    /**
     * These initializers run after super has inflated the layout, so the lookups find the form's
     * views.
     */
    private final Button btnLogin = (Button) findViewById(R.id.btnLogin);
    private final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
    private final EditText txtPass = (EditText) findViewById(R.id.txtPassword);
    final ProgressDialog dialog;

    public LoginFormScreen(final Context context) {
        super(context, R.layout.view_login_form);

        dialog = new ProgressDialog(context);
        dialog.setMessage("Aguarde...");
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        // Neither a touch outside nor back cancels the dialog, so it stays until a login event
        // dismisses it.
        dialog.setCancelable(false);

        btnLogin.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.show();
                LoginService.getInstance().requestLogin(context, txtEmail.getText().toString(),
                        LoginService.hashNSalt(txtPass.getText().toString()));
                InputMethodManager imm = (InputMethodManager)context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Uses the password field's window token to close the soft keyboard.
                imm.hideSoftInputFromWindow(txtPass.getWindowToken(), 0);
            }
        });

        // Registers a listener on the shared LoginService instance for every constructed screen;
        // one whose login screen is no longer the current one removes itself at the next event.
        LoginService.getInstance().addLoginEventListener(new LoginService.LoginListener(){
            @Override
            public void loginEvent(final boolean loggedIn, final boolean notify) {
                if (LoginActivity.getInstance() != context) {
                    LoginService.getInstance().removeLoginEventListener(this);
                    return;
                }
                // Dialog and toast changes are posted to the activity's UI thread, and a toast
                // appears only when login failed and notify is true.
                LoginActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if(!loggedIn && notify) Toast.makeText(LoginActivity.getInstance(),
                                "Não foi possivel efetuar login.\nTente novamente mais tarde.",
                                Toast.LENGTH_SHORT).show();
                    }
                });

                // This branch runs on the event's thread, outside the posted runnable, and it
                // starts MainActivity before finishing the login activity.
                if(loggedIn){
                    NotificationService.getInstance().register(LoginActivity.getInstance());
                    LoginActivity.getInstance().startActivity(new Intent(
                            LoginActivity.getInstance(),MainActivity.class));
                    LoginActivity.getInstance().finish();
                }
            }
        });
    }

    @Override
    public String getName() {
        return "Login";
    }
}
