/*
 * Background task that loads the first URL argument through CachedLoader, which must be
 * initialized first, yielding the local file, or null on IOException.
 */
package br.com.cyrorel.lib;

import android.os.AsyncTask;

import br.com.cyrorel.lib.util.CachedLoader;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask extends AsyncTask<String, Void, File> {

    protected File doInBackground(String... url) {
        File f = null;
        try {
            f = CachedLoader.getInstance().getFile(url[0]);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return f;
    }


}
