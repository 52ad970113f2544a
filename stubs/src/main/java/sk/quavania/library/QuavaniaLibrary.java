/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the library's singleton with its context, locality, request headers and the
 * active user.
 */
package sk.quavania.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.RequestTask;
import sk.quavania.library.connection.Response;
import sk.quavania.library.ui.CustomFont.CustomFontable;
import sk.quavania.library.ui.widget.ImageView;
import sk.quavania.library.utils.Const;

public class QuavaniaLibrary implements ServiceConnection {
    private static final String PREFERENCES_NAME = "QuavaniaLibrary";

    protected static QuavaniaLibrary singleton;

    protected HashMap<String, String> requestStaticHeaders = new HashMap<>();
    protected ActiveAppUser activeAppUser;

    private final Context context;
    private final Locality locality;
    private CustomFontable customFontable;
    private ComplexPreferences appPreferences;

    /**
     * Registers the new instance as the singleton and restores the stored user.
     */
    protected QuavaniaLibrary(Context context, Locality locality) {
        this.context = context.getApplicationContext();
        this.locality = locality;
        singleton = this;
        restoreActiveAppUser();
    }

    public static QuavaniaLibrary get() {
        return singleton;
    }

    public Context getContext() {
        return context;
    }

    public Locality getLocality() {
        return locality;
    }

    public CustomFontable getCustomFontable() {
        return customFontable;
    }

    public void setCustomFontable(CustomFontable customFontable) {
        this.customFontable = customFontable;
    }

    public HashMap<String, String> getRequestStaticHeaders() {
        return requestStaticHeaders;
    }

    public boolean isActiveAppUser() {
        return activeAppUser != null;
    }

    public ActiveAppUser getActiveAppUser() {
        return activeAppUser;
    }

    public void setActiveAppUser(ActiveAppUser activeAppUser) {
        this.activeAppUser = activeAppUser;
        storeActiveAppUser();
    }

    public void removeActiveAppUser() {
        activeAppUser = null;
        storeActiveAppUser();
    }

    /**
     * Stores the active user; the library keeps none of its own, its users override this.
     */
    protected void storeActiveAppUser() {
    }

    /**
     * Restores the stored user when the library is created; its users override this.
     */
    protected void restoreActiveAppUser() {
    }

    /**
     * Call after the active user has changed, so that the change is stored.
     */
    public void notifyAppUserChanged() {
        storeActiveAppUser();
    }

    public ComplexPreferences getAppPreferences() {
        if (appPreferences == null) {
            appPreferences = new ComplexPreferences(context, PREFERENCES_NAME);
        }
        return appPreferences;
    }

    public void makeRequest(Request request, final RequestCallback callback) {
        new RequestTask(request).run(new RequestTask.RequestTaskCallback() {
            @Override
            public void onRequestTaskFinished(Response response) {
                callback.onResponseReady(response);
            }
        });
    }

    /**
     * Fetches the image off the main thread and shows it in the view; a failed fetch leaves the
     * view as it is.
     */
    public void loadImage(final String url, final ImageView imageView) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(Const.mapHost(url)).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A binding that only keeps a service running needs nothing on connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public interface RequestCallback {
        void onResponseReady(Response response);
    }
}
