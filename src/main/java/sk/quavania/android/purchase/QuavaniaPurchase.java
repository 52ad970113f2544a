/*
 * Holds the single configured library instance that apps use for ticket purchase: styles, partner
 * id, request headers, the active user, per-locality queue ids and the host app's callback. It is
 * built once through create with a Builder and read back through get. Tickets and events are
 * fetched in the background and handed to listeners that queue up while one fetch is in flight.
 * Ticket results come back when notifyTicketsChanged is called, and event results when the
 * performances request answers. Login runs in a bound service whose result is passed on to a
 * caller's callback.
 */
package sk.quavania.android.purchase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import sk.quavania.android.purchase.activities.QuavaniaMyTicketsActivity;
import sk.quavania.android.purchase.app.SyncMyTicketsService;
import sk.quavania.android.purchase.app.QuavaniaLoginFromAppTokenService;
import sk.quavania.android.purchase.app.Utils;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Performance.PerformanceCurrentState;
import sk.quavania.android.purchase.entities.simple.Event;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.entities.simple.Venue;
import sk.quavania.library.Locality;
import sk.quavania.library.QuavaniaException;
import sk.quavania.library.QuavaniaLibrary;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.Response;
import sk.quavania.library.dev.DevConsole;
import sk.quavania.library.ui.CustomFont.CustomFontable;
import sk.quavania.library.utils.Const;

public class QuavaniaPurchase extends QuavaniaLibrary{
    /**
     * Supplied by the host app at creation; the native login, my-tickets and payment result
     * methods all delegate to it, so it must not be null.
     */
    private QuavaniaPurchaseCallback callback;

    /**
     * The {locality} placeholder is replaced in requestEvents with the current locality's server
     * parameter.
     */
    private static final String URL_GET_PERFORMANCES = Const.SERVER + "performance/quickpurchaseout?purpose=www&minimal=true&locality={locality}";

    private static final int REQUEST_CODE_GET_PERFORMANCES = 10;

    private int partnerId;

    private int styleResId;
    private int dialogActivityStyleResId;

    /**
     * Listeners are held weakly and each is dropped after one notification, so a caller that keeps
     * no other reference may never be called back.
     */
    private ArrayList<WeakReference<MyTicketsChangeListener>> myTicketsChangeListeners = new ArrayList<>();
    /**
     * True from the first requestMyTickets call until onSyncTicketsFinished runs.
     */
    private boolean myTicketsLoading = false;
    /**
     * Unlike the ticket listeners, these are strong references; each is removed once it has
     * received a result.
     */
    private ArrayList<GetEventsListener> getEventsListeners = new ArrayList<>();
    /**
     * Guards against starting a second performances request while one is pending.
     */
    private boolean getEventsLoading;
    private boolean showPriceCategoryName;
    private int notificationSmallIcon;

    //each locality has its own queue id
    private int[] queueIdByLocality = new int[Locality.getAvailableLocalities().length];

    /**
     * initPartnerId must run before initRequestStaticHeaders, because the header setup reads
     * partnerId to decide whether to add the "idpartner" header.
     */
    private QuavaniaPurchase(Context context, Builder builder, QuavaniaPurchaseCallback callback){
        super(context, builder.getLocality());
        this.styleResId = builder.getActivityStyleResId();
        this.dialogActivityStyleResId = builder.getDialogActivityStyleResId();
        this.showPriceCategoryName = builder.showPriceCategoryName();
        setCustomFontable(builder.getCustomFontable());
        this.notificationSmallIcon = builder.getNotificationSmallIcon();

        initPartnerId();
        initRequestStaticHeaders();

        this.callback = callback;
    }

    /**
     * Always throws, so the library can only be created through the overload that takes a Builder
     * and a callback.
     */
    public static void create(Context context, Locality locality){
        throw new QuavaniaException(QuavaniaException.ErrorCode.BadCreateMethod);
    }

    /**
     * Creates singleton instance of {@link QuavaniaPurchase}<br>
     * @param context Any context of your application.
     * @param builder {@link QuavaniaPurchase.Builder} settings object
     * @throws QuavaniaException Throws exception if the singleton is already created.
     * Use {@link #get()} to obtain singleton instance
     */
    public static void create(@NonNull Context context,
                              @NonNull Builder builder,
                              @NonNull QuavaniaPurchaseCallback callback)
            throws QuavaniaException {
        // A second create throws instead of replacing the existing instance and its state.
        if (singleton != null) {
            throw new QuavaniaException(QuavaniaException.ErrorCode.LibraryAlreadyCreated);
        }

        singleton = new QuavaniaPurchase(context, builder, callback);
        // Runs after the assignment because logEnvironmentalValues reads the instance through
        // get(), which throws while the singleton is still null.
        logEnvironmentalValues();
    }

    /**
     * Logs the partner id and either the active user's email and anonymized token or a no-user
     * note; it runs again whenever the user is set or removed.
     */
    private static void logEnvironmentalValues(){
        DevConsole.logEnvironmentalValue("Partner ID", String.valueOf(get().getPartnerId()));
        if (get().isActiveAppUser()) {
            DevConsole.logEnvironmentalValue("Active user", get().getActiveAppUser().getEmail()+"\n"+get().getActiveAppUser().getAnonymizedToken());
        } else {
            DevConsole.logEnvironmentalValue("Active user", "no active user");
        }
        DevConsole.logEnvironmentalValue("QuavaniaPurchase version", "1.4.2");
    }

    /**
     * Casts the inherited singleton field; throws LibraryNotCreated before create has run.
     */
    public static QuavaniaPurchase get() throws QuavaniaException {
        if (singleton == null) {
            throw new QuavaniaException(QuavaniaException.ErrorCode.LibraryNotCreated);
        }

        return (QuavaniaPurchase)singleton;
    }

    /**
     * Rebuilds the header map from scratch, so any headers added earlier are lost each time it
     * runs.
     */
    private void initRequestStaticHeaders() {
        requestStaticHeaders = new HashMap<>();
        Locale current = getContext().getResources().getConfiguration().locale;
        String lang = current.getLanguage();
        requestStaticHeaders.put("lang", lang);
        // If the package lookup fails, the version header is left out rather than sent as 0.
        int versionCode = 0;
        try {
            versionCode = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionCode;
            requestStaticHeaders.put("x-api-client-version", String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        requestStaticHeaders.put("api-access-header", "{00000000-0000-0000-0000-000000000000}");

        // Partner id 0 stands for none, so no "idpartner" header is sent in that case.
        if (partnerId != 0) {
            requestStaticHeaders.put("idpartner", String.valueOf(partnerId));
        }
    }

    /**
     * Resets the static headers to their defaults and adds the given ones.
     */
    public void setRequestStaticHeaders(HashMap<String, String> requestStaticHeaders) {
        initRequestStaticHeaders();
        // The caller's entries go in after the defaults, so a key such as "lang" passed here
        // overrides the default value.
        this.requestStaticHeaders.putAll(requestStaticHeaders);
    }

    /**
     * Sets app user to the Quavania library instance. Only one app user can be active at any moment.
     * @param activeAppUser Only {@link ActiveAppUser} can be parameter of this method
     */
    public void setActiveAppUser(ActiveAppUser activeAppUser) {
        super.setActiveAppUser(activeAppUser);
        logEnvironmentalValues();
    }

    @Override
    public void removeActiveAppUser() {
        super.removeActiveAppUser();
        logEnvironmentalValues();
    }

    /**
     * The boolean flag is written alongside the user object so that restore can tell "no user"
     * apart from a missing entry; both changes are saved with one commit.
     */
    protected void storeActiveAppUser() {
        ComplexPreferences pref = getAppPreferences();
        pref.putObject("isPurchaseAppUser", activeAppUser!= null);
        if (activeAppUser != null) {
            pref.putObject("purchaseAppUser", getActiveAppUser());
        } else {
            pref.removeObject("purchaseAppUser");
        }
        pref.commit();
    }

    protected void restoreActiveAppUser() {
        // A null flag, as on first run, counts as no user.
        Boolean isUser = getAppPreferences().getObject("isPurchaseAppUser", Boolean.class);
        if (isUser != null && isUser) {
            try {
                // If the stored object can't be read back, the user is removed instead of keeping
                // a half-restored value.
                activeAppUser = getAppPreferences().getObject("purchaseAppUser", ActiveAppUser.class);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                removeActiveAppUser();
            }
        }
    }

    @Override
    public ActiveAppUser getActiveAppUser() {
        return (ActiveAppUser) activeAppUser;
    }

    //*** Login using QuavaniaLoginFromAppTokenService ***
    /**
     * This method starts background service and performs login request.
     * @param c Can be any active context.
     * @param userEmail User e-mail
     * @param appToken App's user-side token
     **/
    public void performUserLogIn(Context c, String userEmail, String appToken){
        // Starts the service so the login runs, then binds to it; this overload gives the caller
        // no result callback.
        QuavaniaLoginFromAppTokenService.start(c, userEmail, appToken);

        Intent intent = new Intent(c, QuavaniaLoginFromAppTokenService.class);
        c.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * This method starts background service and performs login request.
     * Result is provided using callback.
     * <br>
     * @param c Can be any active context.
     * @param userEmail User e-mail
     * @param appToken App's user-side token
     * @param callback {@link QuavaniaLoginCallback} for login result.
     **/
    public void performUserLogIn(Context c, String userEmail, String appToken, final QuavaniaLoginCallback callback){
        // The service is bound through the library's own context, and LoginServiceConnection
        // unbinds through that same context once the login finishes.
        QuavaniaLoginFromAppTokenService.start(c, userEmail, appToken);

        Intent intent = new Intent(c, QuavaniaLoginFromAppTokenService.class);
        // Each call binds a new connection, released when the login has finished. The callback is
        // held weakly, so a caller that keeps no reference to it may never receive the result.
        getContext().bindService(intent, new LoginServiceConnection(callback), Context.BIND_AUTO_CREATE);
    }

    /**
     * One instance per login call; it hooks the caller's callback into the service once the
     * binding is made.
     */
    private class LoginServiceConnection implements ServiceConnection{

        WeakReference<QuavaniaLoginCallback> loginCallback;

        LoginServiceConnection(QuavaniaLoginCallback loginCallback){
            this.loginCallback = new WeakReference<QuavaniaLoginCallback>(loginCallback);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            QuavaniaLoginFromAppTokenService.LocalBinder binder =
                    (QuavaniaLoginFromAppTokenService.LocalBinder)service;
            QuavaniaLoginFromAppTokenService loginService = binder.getServiceInstance();
            // The service's callback replaces any one set earlier, so the latest connection to
            // bind receives the finish event.
            loginService.setLoginCallback(new QuavaniaLoginFromAppTokenService.QuavaniaLoginFromAppTokenServiceCallback() {
                @Override
                public void onLoginFinished(boolean sucess) {
                    // Unbinds before notifying, so the connection is released even when the
                    // caller's callback has already been collected.
                    getContext().unbindService(LoginServiceConnection.this);
                    if (loginCallback != null && loginCallback.get() != null) {
                        loginCallback.get().onTickeptortalLoginFinished(sucess);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    private void initPartnerId(){
        try {
            // The partner id comes from the manifest meta-data key
            // "sk.quavania.app.partnerid". A missing key, or no meta-data at all, yields 0, which
            // leaves out the "idpartner" header.
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            partnerId = bundle != null ? bundle.getInt("sk.quavania.app.partnerid") : 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            partnerId = 0;
        }
    }

    public int getPartnerId() {
        return partnerId;
    }

    public int getStyleResId() {
        return styleResId;
    }

    public void setStyleResId(int styleResId) {
        this.styleResId = styleResId;
    }

    public int getDialogActivityStyleResId() {
        return dialogActivityStyleResId;
    }

    public void setDialogActivityStyleResId(int dialogActivityStyleResId) {
        this.dialogActivityStyleResId = dialogActivityStyleResId;
    }

    /**
     * Asks the host callback for a fresh intent on every call and only checks it for null.
     */
    public boolean useNativeLogin() {
        return callback.getNativeLoginIntent(getContext()) != null;
    }

    /**
     * @return Intent or null, if native login should not be used
     */
    public Intent getNativeLoginIntent() {
        return callback.getNativeLoginIntent(getContext());
    }

    /**
     * Falls back to the library's own tickets activity when the host app returns no intent.
     */
    public Intent getMyTicketsIntent(Context context) {
        Intent intent = callback.getMyTicketsIntent(context);
        if(intent == null){
            intent = new Intent(context, QuavaniaMyTicketsActivity.class);
        }
        return intent;
    }

    public boolean showPriceCategoryName() {
        return showPriceCategoryName;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    /**
     * Stores the id for the current locality only; getQueueId reads the same slot.
     */
    public void setQueueId(int queueId) {
        queueIdByLocality[getLocality().ordinal()] = queueId;
    }

    public int getQueueId() {
        return queueIdByLocality[getLocality().ordinal()];
    }

    public View createPaymentResultView(Context context, LayoutInflater layoutInflater, ViewGroup parent, boolean payed) {
        return callback.createPaymentResultView(context, layoutInflater, parent, payed);
    }

    public interface QuavaniaPurchaseCallback {
        @Nullable
        Intent getNativeLoginIntent(Context context);

        @Nullable
        Intent getMyTicketsIntent(Context context);

        @Nullable
        View createPaymentResultView(Context context, LayoutInflater layoutInflater, ViewGroup parent, boolean payed);
    }

    /**
     * @return {@link ArrayList} of {@link TicketPackage}s of {@link ActiveAppUser}.
     * If no active user is present, returns <code>null</code>
     */
    public ArrayList<TicketPackage> getTickets() {
        // Returns null when there is no active user, so callers must check before reading the
        // list.
        if(!isActiveAppUser()){
            return null;
        }

        return getActiveAppUser().getTickets();
    }

    /**
     * Every call queues its listener, but a sync is started only if none is running, so calls made
     * while a sync runs share the same result.
     */
    public void requestMyTickets(MyTicketsChangeListener myTicketsChangeListener) {
        myTicketsChangeListeners.add(new WeakReference<>(myTicketsChangeListener));
        myTicketsLoading = true;
        if(!SyncMyTicketsService.isSyncing()){
            SyncMyTicketsService.start(getContext());
        }
    }

    public boolean isMyTicketsLoading(){
        return myTicketsLoading;
    }

    /**
     * Walks a copy so the live list can be changed during the loop; each entry is removed after
     * one pass, whether its listener was notified or had already been collected.
     */
    private void onSyncTicketsFinished(){
        myTicketsLoading = false;

        Iterator<WeakReference<MyTicketsChangeListener>> it = new ArrayList<>(myTicketsChangeListeners).iterator();
        while(it.hasNext()){
            WeakReference<MyTicketsChangeListener> weakReference = it.next();
            MyTicketsChangeListener listener = weakReference.get();
            if(listener != null) {
                // Reads the tickets again through get(), so a listener sees the list just stored
                // by notifyTicketsChanged.
                listener.onMyTicketsReady(get().getTickets());
            }
            myTicketsChangeListeners.remove(weakReference);
        }
    }

    /**
     * Stores the synced tickets on the active user, signals the user change, then wakes the
     * waiting listeners; with no active user it returns without clearing the loading flag or
     * calling the listeners.
     */
    public void notifyTicketsChanged(ArrayList<TicketPackage> tickets) {
        if(!get().isActiveAppUser()) {
            return;
        }

        get().getActiveAppUser().setTickets(tickets);
        get().notifyAppUserChanged();
        onSyncTicketsFinished();
    }

    /**
     * A listener added while a request is pending waits for that request instead of starting a new
     * one.
     */
    public void requestEvents(GetEventsListener getEventsListener) {
        getEventsListeners.add(getEventsListener);

        if(!getEventsLoading) {
            getEventsLoading = true;
            requestEvents();
        }
    }

    private void requestEvents(){
        String url = URL_GET_PERFORMANCES.replace("{locality}", get().getLocality().getServerParam());
        // The response is parsed as an array of Performance objects under request code 10.
        Request request = new Request(url, REQUEST_CODE_GET_PERFORMANCES, 1, Performance[].class);
        makeRequest(request, new RequestCallback() {
            @Override
            public void onResponseReady(Response response) {
                ArrayList<Event> events = new ArrayList<>();

                // A non-zero result delivers an empty list rather than null, so listeners always
                // get a list.
                if(response.getResult() == 0) {
                    Performance[] performancesArray = (Performance[]) response.getResponseObject().getReturnedObject();
                    if (performancesArray != null) {
                        for (Performance performance : performancesArray) {
                            Event event = buildEvent(performance);
                            events.add(event);
                        }
                    }
                }

                // The flag is cleared before listeners are notified, so the next requestEvents
                // call starts a fresh request. A copy is walked, so a listener may ask again.
                getEventsLoading = false;
                Iterator<GetEventsListener> it = new ArrayList<>(getEventsListeners).iterator();
                while(it.hasNext()){
                    GetEventsListener listener = it.next();
                    listener.onEventsReady(events);
                    getEventsListeners.remove(listener);
                }
            }
        });
    }

    /**
     * Maps one Performance onto the simpler Event and Venue types used by the UI.
     */
    private Event buildEvent(Performance performance) {
        Event event = new Event();

        event.setId(performance.getID());
        event.setName(performance.getEventName());
        event.setImageUrl(performance.getImageUrl());

        String dateString = performance.getFormattedDatetimeDescription();
        // When the server sends no formatted date, the begin time is formatted as "d.M.yyyy
        // HH:mm"; either way a relative "time until" text from Utils is added in parentheses.
        if(dateString == null || dateString.isEmpty()) {
            dateString = Utils.convertTimestamp(Utils.getTimestampFromDate(performance.getBegin()), "d.M.yyyy HH:mm");
        }
        dateString += " (" +Utils.convertToFutureString(get().getContext(), performance.getBegin())+ ")";
        event.setDateFormatted(dateString);
        event.setDate(performance.getBegin());

        event.setPlaceFormatted(performance.getVenue().getName());

        // The status is chosen in order: any state other than Normal shows that state's
        // description; a Normal, web-only performance shows the web-only text and sets the flag;
        // otherwise the status is null.
        if(performance.getCurrentState() != PerformanceCurrentState.Normal){
            event.setStatus(performance.getCurrentState().getDescription(getContext()));
        } else if (performance.isWebPurchaseOnly()) {
            event.setStatus(getContext().getString(R.string.performance_current_state_web_only));
            event.setOnlyWebPurchaseAvailable(true);
        } else {
            event.setStatus(null);
        }

        Venue venue = new Venue();

        venue.setId(performance.getVenue().getID());
        // The venue's ID_Out value becomes the building id, separate from its ID.
        venue.setBuildingId(performance.getVenue().getID_Out());
        venue.setName(performance.getVenue().getName());
        venue.setAddress(performance.getVenue().getAddress());
        venue.setCity(performance.getVenue().getCity().getName());
        venue.setPostalCode(performance.getVenue().getPostalCode());
        venue.setLongitude(performance.getVenue().getLongitude());
        venue.setLatitude(performance.getVenue().getLatitude());

        event.setVenue(venue);

        return event;
    }

    /**
     * Callback for {@link QuavaniaLoginFromAppTokenService}
     */
    public interface QuavaniaLoginCallback{
        void onTickeptortalLoginFinished(boolean success);
    }

    /**
     * Collects settings for create; fields left unset keep Java defaults (null locality, 0 style
     * ids, false) except the notification icon.
     */
    public static class Builder{
        private Locality locality;
        private int activityStyleResId;
        private int dialogActivityStyleResId;
        private boolean showPriceCategoryName;
        private CustomFontable customFontable;
        /**
         * Defaults to the library's own small notification icon.
         */
        private int notificationSmallIcon = R.drawable.ic_notification_small;

        public Locality getLocality() {
            return locality;
        }

        public Builder setLocality(Locality locality) {
            this.locality = locality;
            return this;
        }

        public int getActivityStyleResId() {
            return activityStyleResId;
        }

        public Builder setActivityStyleResId(int activityStyleResId) {
            this.activityStyleResId = activityStyleResId;
            return this;
        }

        public int getDialogActivityStyleResId() {
            return dialogActivityStyleResId;
        }

        public Builder setDialogActivityStyleResId(int dialogActivityStyleResId) {
            this.dialogActivityStyleResId = dialogActivityStyleResId;
            return this;
        }

        public Builder setShowPriceCategoryName(boolean showPriceCategoryName) {
            this.showPriceCategoryName = showPriceCategoryName;
            return this;
        }

        public boolean showPriceCategoryName() {
            return showPriceCategoryName;
        }

        public CustomFontable getCustomFontable() {
            return customFontable;
        }

        public Builder setCustomFontable(CustomFontable customFontable) {
            this.customFontable = customFontable;
            return this;
        }

        /**
         * Returns nothing, unlike the other setters, so it can't be chained and is called on its
         * own.
         */
        public void setNotificationSmallIcon(int notificationSmallIcon) {
            this.notificationSmallIcon = notificationSmallIcon;
        }

        public int getNotificationSmallIcon() {
            return notificationSmallIcon;
        }
    }

    public interface MyTicketsChangeListener{
        /**
         * The list may be null when the active user has no tickets stored.
         */
        void onMyTicketsReady(@Nullable ArrayList<TicketPackage> tickets);
    }

    public interface GetEventsListener{
        /**
         * Receives an empty list when the request fails or the server returns no performances.
         */
        void onEventsReady(@NonNull ArrayList<Event> events);
    }
}
