/*
 * AsyncTaskLoader whose loadInBackground runs off the main thread and hands a list of
 * DsvResourceEntity to the loader callbacks.
 */
package dk.albedex.mwl.login;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

public class DsvResourceLoader extends AsyncTaskLoader<List<DsvResourceEntity>> {
    public DsvResourceLoader(Context context) {
        super(context);
    }

    @Override
    public List<DsvResourceEntity> loadInBackground() {
        return null;
    }
}
