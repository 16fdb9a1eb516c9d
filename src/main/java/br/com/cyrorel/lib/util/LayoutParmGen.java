package br.com.cyrorel.lib.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Classe abstrata usada para informar qual o LP que usar para uma View
 */
public abstract class LayoutParmGen {

    public abstract ViewGroup.LayoutParams getLayoutParm(View view, int currentChild, int childCount);
}
