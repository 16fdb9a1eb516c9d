/*
 * Progress dialog preset with a fixed message that the user cannot dismiss, neither with the back
 * key nor by touching outside it.
 */
package br.com.cyrorel.lib;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogSGO extends ProgressDialog {

    public ProgressDialogSGO(Context context) {
        super(context);
        this.setMessage("Aguarde...");
        this.setIndeterminate(false);
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }
}
