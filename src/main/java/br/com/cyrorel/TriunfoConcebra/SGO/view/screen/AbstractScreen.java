/*
 * Base for LinearLayout screens built from a layout resource and named through getName.
 */
package br.com.cyrorel.TriunfoConcebra.SGO.view.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public abstract class AbstractScreen extends LinearLayout {

    public AbstractScreen(Context context) {
        super(context);
    }

    public AbstractScreen(Context context, int layoutResId){
        super(context);
        // Inflated views become children of this layout before any subclass field initializer
        // calls findViewById.
        LayoutInflater.from(context).inflate(layoutResId, this);
    }

    public abstract String getName();

}
