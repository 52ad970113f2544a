/*
 * Brings the active app user's ticket packages in line with the server in two phases that run one
 * after the other. sync() indexes the stored packages and pushes one performances request per
 * locality onto a stack. Each response is parsed in an AsyncTask whose onPostExecute pops the next
 * request, so only one request or parse is in progress at a time. When that stack is empty, each
 * future performance either reuses its stored package or queues a tickets request, and those
 * requests chain the same way. At the end the collected packages are sorted by date and passed to
 * QuavaniaPurchase, and the static isSyncing flag is cleared.
 */
package sk.quavania.android.purchase.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Stack;

import sk.quavania.android.purchase.QuavaniaPurchase;
import sk.quavania.android.purchase.entities.Performance.Performance;
import sk.quavania.android.purchase.entities.Ticketing.MyPerformances;
import sk.quavania.android.purchase.entities.Ticketing.OwnerInfo;
import sk.quavania.android.purchase.entities.simple.TicketPackage;
import sk.quavania.android.purchase.entities.simple.TicketPerformance;
import sk.quavania.android.purchase.entities.simple.TicketsObjectBuilder;
import sk.quavania.library.Locality;
import sk.quavania.library.connection.Request;
import sk.quavania.library.connection.RequestTask;
import sk.quavania.library.connection.Response;
import sk.quavania.library.connection.ResultStatus;
import sk.quavania.library.dev.DevConsole;
import sk.quavania.library.utils.Const;

public class SyncMyTicketsService extends JobIntentService implements RequestTask.RequestTaskCallback {

	/**
	 * Static and volatile because onHandleWork polls it on the worker thread while the main-thread
	 * callbacks clear it.
	 */
	private static volatile boolean isSyncing;

	public static final int JOB_ID = 1000;
	public static final String URL_GET_TICKETS_FOR_PERFORMANCE = Const.SERVER + "ticketing/mytickets/{id_performance}?locality={locality}";
    private static final String URL_GET_PERFORMANCES = Const.SERVER + "ticketing/myperformances?locality={locality}";
    /**
     * Both request codes are used by onRequestTaskFinished to route each response to its parser.
     */
    private static final int REQUEST_CODE_GET_PERFORMANCES = 100;
	private static final int REQUEST_CODE_GET_TICKETS_FOR_PERFORMANCE = 200;
	private static final String KEY_PACKAGE_FORCE_UPDATE = "forceUpdate";

	/**
	 * Filled by each performances response; the by-ID map is built in prepareTicketsRequests so
	 * that a tickets response can find its Performance.
	 */
	private ArrayList<Performance> futurePerformances = new ArrayList<>();
	private SparseArray<Performance> futurePerformancesById = new SparseArray<>();

	/**
	 * Last in, first out: the locality or performance pushed last is requested first.
	 */
	private Stack<Request> getPerformancesRequestStack = new Stack<>();
	private Stack<Request> getTicketsRequestStack = new Stack<>();

	/**
	 * The result handed to notifyTicketsChanged: freshly built packages, reused stored ones and
	 * fallbacks from failed requests.
	 */
	private ArrayList<TicketPackage> ticketPackages = new ArrayList<>();
	private SparseArray<TicketPackage> ticketPackageByPackageId = new SparseArray<>();

	/**
	 * A snapshot of the user's stored packages; lookups in the map use a performance ID as the
	 * package key.
	 */
	private ArrayList<TicketPackage> storedTicketPackages;
	private SparseArray<TicketPackage> storedTicketPackageByPackageId;

	/**
	 * A performance with this ID is refetched even if its stored package looks current; the value
	 * is 0 when no extra was given.
	 */
	private int packageForceUpdate;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    DevConsole.log("SyncMyTickets", "onStartCommand, intent != null? " + (intent != null));
		// super is not called, so a start command begins the sync directly on the main thread when
		// none is running.
		if (intent != null) {
			packageForceUpdate = intent.getIntExtra(KEY_PACKAGE_FORCE_UPDATE, 0);
			DevConsole.log("SyncMyTickets", "Force update package id: " + packageForceUpdate);
		}
		if (!isSyncing) {
			sync();
		}
		return START_NOT_STICKY;
	}

	@Override
    protected void onHandleWork(@NonNull Intent intent) {
        DevConsole.log("SyncMyTickets", "onHandleWork, intent != null? " + (intent != null));
	    if (intent != null) {
            packageForceUpdate = intent.getIntExtra(KEY_PACKAGE_FORCE_UPDATE, 0);
            DevConsole.log("SyncMyTickets", "Force update package id: " + packageForceUpdate);
        }
        if (!isSyncing && QuavaniaPurchase.get().isActiveAppUser()) {
            sync();
        }
        // The requests answer on the main thread; the job lasts until the sync has ended.
        while (isSyncing) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the job at once, even though the requests may still be
                // running.
                return;
            }
        }
    }

	private void sync() {
		// Without an active user nothing starts and isSyncing stays false, so onHandleWork returns
		// at once.
		if (QuavaniaPurchase.get().isActiveAppUser()) {
			isSyncing = true;
			// Stored packages are indexed before any request goes out so that every response can
			// fall back to them.
			prepareStoredTickets();
			requestForPerformances();
		}
	}

	public static boolean isSyncing() {
		return isSyncing;
	}

	private void prepareStoredTickets() {
		storedTicketPackages = QuavaniaPurchase.get().getActiveAppUser().getTickets();
		// A null stored list is treated as empty, so every future performance gets a tickets
		// request.
		if (storedTicketPackages == null) {
			storedTicketPackages = new ArrayList<>();
		}
		storedTicketPackageByPackageId = new SparseArray<>();
		for (TicketPackage ticketPackage : storedTicketPackages) {
			storedTicketPackageByPackageId.put(ticketPackage.getId(), ticketPackage);
		}
	}

	private void requestForPerformances() {
		ArrayList<Locality> localities = new ArrayList<>();

		// A nonzero partner ID limits the sync to the current locality; otherwise every Locality
		// value is queried.
		if(QuavaniaPurchase.get().getPartnerId() != 0)
        {
			Locality locality = QuavaniaPurchase.get().getLocality();
			localities.add(locality);
		}
		else
        {
			for (Locality locality : Locality.values()) {
				localities.add(locality);
			}
        }

		for(Locality locality : localities)
        {
			Request request = getRequestForPerformancesFromLocality(locality);
			getPerformancesRequestStack.push(request);
        }

		requestNextPerformancesTask();
	}

    private void requestNextPerformancesTask() {
        // An empty stack means every performances response has been parsed, so futurePerformances
        // is complete before the tickets phase is planned.
        if (getPerformancesRequestStack.empty()) {
            prepareTicketsRequests();
            requestNextTicketsForPerformance();
        } else {
            Request request = getPerformancesRequestStack.pop();
            new RequestTask(request).run(this);
        }
    }

    private Request getRequestForPerformancesFromLocality(Locality locality) {
        String url = URL_GET_PERFORMANCES.replace("{locality}", locality.getServerParam());

        Request request = new Request(url, REQUEST_CODE_GET_PERFORMANCES, 1, MyPerformances.class);

        Bundle extras = new Bundle();
        // The ordinal lets GetPerformancesTask map the response back through Locality.values().
        extras.putInt("locality", locality.ordinal());

        request.setExtras(extras);

        return request;
    }

    private void prepareTicketsRequests() {
        StringBuilder logStr = new StringBuilder();
        for (Performance performance : futurePerformances) {
            futurePerformancesById.put(performance.getID(), performance);

            if (needRequestForTickets(performance)) {
                Request request = createRequestForTickets(performance);
                getTicketsRequestStack.push(request);
                logStr.append("Performance id: " + performance.getID() + " [" + performance.getLocality() + "] needs update\n");
            } else {
                // needRequestForTickets returns false only when a stored package exists, so it is
                // not null here.
                TicketPackage storedTicketPackage = storedTicketPackageByPackageId.get(performance.getID());
                ticketPackages.add(storedTicketPackage);
                ticketPackageByPackageId.put(storedTicketPackage.getId(), storedTicketPackage);
                logStr.append("Performance id: " + performance.getID() + " [" + performance.getLocality() + "] does not need update\n");
            }
        }

        DevConsole.log("SyncMyTickets", logStr.toString());
    }

    /**
     * The checks run in order and the first match decides; a package is reused only if it exists,
     * has performances, has the same ticket count, is not forced and is not old.
     */
    private boolean needRequestForTickets(Performance performance) {
		TicketPackage storedTicketPackage = storedTicketPackageByPackageId.get(performance.getID());
		if (storedTicketPackage == null) {
		    DevConsole.log("SyncMyTickets", "Performance with id: " + performance.getID() + " [" + performance.getLocality() + "] is not stored, needs update");
			return true;
		} else if (storedTicketPackage.getTicketPerformances() == null || storedTicketPackage.getTicketPerformances().isEmpty()) {
            DevConsole.log("SyncMyTickets", "Performance with id: " + performance.getID() + " [" + performance.getLocality() + "] has no performances, needs update");
            return true;
        } else if (storedTicketPackage.getTicketsCount() != performance.getTicketsCount()) {
            DevConsole.log("SyncMyTickets", "Performance with id: " + performance.getID() + " [" + performance.getLocality() + "] tickets count is not same, needs update");
		    return true;
		} else if (performance.getID() == packageForceUpdate) {
            DevConsole.log("SyncMyTickets", "Performance with id: " + performance.getID() + " [" + performance.getLocality() + "] is forced to update");
		    return true;
        } else if (isStoredTicketsOld(storedTicketPackage)) {
            DevConsole.log("SyncMyTickets", "Performance with id: " + performance.getID() + " [" + performance.getLocality() + "] is old, needs update");
            return true;
        }
		return false;
	}

	/**
	 * The test reduces to "now is past the earliest stored begin time". For example, with the
	 * package created at 1000, the earliest begin at 5000 and now at 6000, 5000 > 4000 gives true;
	 * at now = 4000 it is 3000 > 4000, which is false. Callers have already checked that the list
	 * is not empty.
	 */
	private boolean isStoredTicketsOld(TicketPackage storedTicketPackage) {
        long currentTime = System.currentTimeMillis();
        long ticketPackageCreateTime = storedTicketPackage.getCreateTime();
        long nextPerformanceBeginTime = Long.MAX_VALUE;
        for (TicketPerformance ticketPerformance : storedTicketPackage.getTicketPerformances()) {
            nextPerformanceBeginTime = Math.min(nextPerformanceBeginTime, ticketPerformance.getBegin().getTime());
        }

        if (currentTime - ticketPackageCreateTime > nextPerformanceBeginTime - ticketPackageCreateTime) {
            // tickets are old, do query
            return true;
        }
        return false;
    }

    private void requestNextTicketsForPerformance() {
        // Checked before every tickets request; if the user logs out during a sync, the service
        // stops without notifying anyone.
        if (!QuavaniaPurchase.get().isActiveAppUser()) {
            isSyncing = false;
            stopSelf();
            return;
        }

	    if (!getTicketsRequestStack.empty()) {
			Request request = getTicketsRequestStack.pop();
			new RequestTask(request).run(this);
		}
		else {
	    	// The packages are sorted and published before isSyncing is cleared, so onHandleWork
	    	// keeps waiting until they are out.
	    	Collections.sort(ticketPackages, new DateComparator());
			QuavaniaPurchase.get().notifyTicketsChanged(ticketPackages);
			isSyncing = false;
            stopSelf();
		}
	}

	private Request createRequestForTickets(Performance performance) {
		String url = URL_GET_TICKETS_FOR_PERFORMANCE.replace("{id_performance}", String.valueOf(performance.getID()));
		url = url.replace("{locality}", performance.getLocality().getServerParam());
		// A tickets response is parsed into an array of MyTickets.
		Request request = new Request(url, REQUEST_CODE_GET_TICKETS_FOR_PERFORMANCE, 1, MyTickets[].class);
		Bundle extras = new Bundle();
		// The ID travels with the request so that the response handler can find the Performance
		// and the stored fallback.
		extras.putInt("performanceId", performance.getID());
		request.setExtras(extras);
		return request;
	}


	@Override
	public void onRequestTaskFinished(Response response) {
        if(response.getRequest().getRequestCode() == REQUEST_CODE_GET_PERFORMANCES)
        {
            new GetPerformancesTask(response).run();
        }
        else if (response.getRequest().getRequestCode() == REQUEST_CODE_GET_TICKETS_FOR_PERFORMANCE) {
			new GetTicketsForPerformanceTask(response).run();
		}
	}

	public static void start(Context context) {
		// Both start methods enqueue work under the same JOB_ID, so all sync requests share one
		// job.
		enqueueWork(context, SyncMyTicketsService.class, JOB_ID, new Intent());
	}

	public static void start(Context context, int packageForceUpdate) {
        Intent intent = new Intent();
        intent.putExtra(KEY_PACKAGE_FORCE_UPDATE, packageForceUpdate);

        enqueueWork(context, SyncMyTicketsService.class, JOB_ID, intent);
	}

    private class GetPerformancesTask extends AsyncTask<Void, Void, Void> {
        Response response;

        GetPerformancesTask(Response response) {
            this.response = response;
        }

        public void run() {
            // From Honeycomb on, the thread pool executor is named explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Locality locality = Locality.values()[this.response.getRequest().getExtras().getInt("locality")];

            // A response counts as data only with code 200, a non-empty body and a parsed object
            // that is not NoRecords and carries a returned object; anything else falls back.
            if (response.getResponseCode() == 200 && response.getResponse() != null && !response.getResponse().isEmpty()) {

                if (response.getResponseObject() != null
                        && response.getResponseObject().getResultStatus() != ResultStatus.NoRecords
                        && response.getResponseObject().getReturnedObject() != null) {

                    MyPerformances myPerformances = (MyPerformances) response.getResponseObject().getReturnedObject();
                    // Only future performances are collected; they get tickets handled in the next
                    // phase.
                    futurePerformances.addAll(myPerformances.getFuture());

                } else {
                    restoreFromStoredPackages(locality);
                }
            } else {
                restoreFromStoredPackages(locality);
            }
            return null;
        }

        /**
         * Stored packages of the failed locality go straight into the result list; they are not in
         * futurePerformances, so no tickets request is made for them.
         */
        private void restoreFromStoredPackages(Locality locality) {
            for (TicketPackage ticketPackage : storedTicketPackages) {

                if(ticketPackage.getLocality() == locality){
                    ticketPackages.add(ticketPackage);
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Pops the next locality request, or moves on to the tickets phase when none is left.
            requestNextPerformancesTask();
        }
    }

	private class GetTicketsForPerformanceTask extends AsyncTask<Void, Void, Void> {
		Response response;

		public GetTicketsForPerformanceTask(Response response) {
			this.response = response;
		}

		public void run() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else {
				execute();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (this.response.getResponseCode() == 200 && this.response.getResponse() != null && !response.getResponse().isEmpty()) {
				if (response.getResponseObject() != null
						&& response.getResponseObject().getResultStatus() != ResultStatus.NoRecords
						&& response.getResponseObject().getReturnedObject() != null) {
					// This key must match the one set in createRequestForTickets. When this
					// response fails or has no records, the stored package is kept instead.
					int performanceId = this.response.getRequest().getExtras().getInt("performanceId");
					// The Performance comes from the map built in prepareTicketsRequests, keyed by
					// the ID set in the request extras.
					Performance performance = futurePerformancesById.get(performanceId);

					MyTickets[] myTickets = (MyTickets[]) this.response.getResponseObject().getReturnedObject();
					ArrayList<MyTickets> tickets = new ArrayList<MyTickets>(Arrays.asList(myTickets));

					MyPerformanceTickets myPerformanceTickets = new MyPerformanceTickets(performance, tickets);
					// Turns the performance and its tickets into the package stored in the result.
					TicketPackage ticketPackage = TicketsObjectBuilder.build(myPerformanceTickets);

					ticketPackages.add(ticketPackage);
					ticketPackageByPackageId.put(ticketPackage.getId(), ticketPackage);
				} else {
					restoreFromStoredPackage();
				}
			} else {
				restoreFromStoredPackage();
			}
			return null;
		}

		private void restoreFromStoredPackage() {
			// If nothing was stored for this performance, a failed request simply leaves it out of
			// the result.
			TicketPackage storedTicketPackage = storedTicketPackageByPackageId.get(this.response.getRequest().getExtras().getInt("performanceId"));
			if (storedTicketPackage != null) {
				ticketPackages.add(storedTicketPackage);
				ticketPackageByPackageId.put(storedTicketPackage.getId(), storedTicketPackage);
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Sends the next tickets request, or sorts and publishes the result when none is left.
			requestNextTicketsForPerformance();
		}
	}

    private static class DateComparator implements Comparator<TicketPackage> {

        @Override
        public int compare(TicketPackage lhs, TicketPackage rhs) {
			// Orders packages by date at one-second precision; for example, 10:00:05 against
			// 10:00:02 gives 3, so the first package sorts later.
			if (lhs == null || rhs == null) {
				return 0;
			}

            if (lhs.equals(rhs)) return 0;

            return (int) (lhs.getDate().getTime() / 1000 - rhs.getDate().getTime() / 1000);
        }
    }

    public static class MyPerformanceTickets{
        private Performance performance;
        private ArrayList<MyTickets> tickets;

        public MyPerformanceTickets(Performance performance, ArrayList<MyTickets> tickets){
            this.performance = performance;
            this.tickets = tickets;
        }

        public Performance getPerformance() {
            return performance;
        }

        public ArrayList<MyTickets> getTickets() {
            return tickets;
        }

        public void setTickets(ArrayList<MyTickets> tickets) {
            this.tickets = tickets;
        }

		/**
		 * Counts only the tickets of the first MyTickets entry; with entries holding 3 and 5
		 * tickets the result is 3.
		 */
		public int getTicketsCount() {
			if (tickets == null || tickets.size() == 0) return 0;
			else {
				if (tickets.get(0).getTickets() == null) {
					return 0;
				}
				return tickets.get(0).getTickets().size();
			}
		}
	}



    /**
     * Jackson maps each field from the JSON property named in its annotation and ignores unknown
     * properties.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MyTicket
    {
        @JsonProperty ("SeatId")
        private int SeatId;
        @JsonProperty ("TurniketCheck")
        private boolean TurniketCheck;
        @JsonProperty ("SeatName")
        private String SeatName;
        @JsonProperty ("RowName")
        private String RowName;
        @JsonProperty ("SectorName")
        private String SectorName;
        @JsonProperty ("SeatSide")
        private String SeatSide;
        @JsonProperty ("SeatDescription")
        private String SeatDescription;
        @JsonProperty ("Price")
        private String Price;
        @JsonProperty ("FormattedPrice")
        private String FormattedPrice;
        @JsonProperty ("Barcode")
        private String Barcode;
        @JsonProperty ("BarcodeType")
        private String BarcodeType;
        @JsonProperty ("Discount")
        private String Discount;
        @JsonProperty ("DiscountValue")
        private int DiscountValue;
        @JsonProperty ("CardpayNo")
        private String CardpayNo;

        @JsonProperty ("OwnerInfo")
        private ArrayList<OwnerInfo> ownerInfo;

        public int getSeatId() {
            return SeatId;
        }

        public boolean isTurniketCheck() {
            return TurniketCheck;
        }

        public String getSeatName() {
            return SeatName;
        }

        public String getRowName() {
            return RowName;
        }

        public String getSectorName() {
            return SectorName;
        }

        public String getSeatSide() {
            return SeatSide;
        }

        public String getSeatDescription() {
            return SeatDescription;
        }

        public String getPrice() {
            return Price;
        }

        public String getFormattedPrice() {
            return FormattedPrice;
        }

        public String getBarcode() {
            return Barcode;
        }

        public String getBarcodeType() {
            return BarcodeType;
        }

        public String getDiscount() {
            return Discount;
        }

        public int getDiscountValue() {
            return DiscountValue;
        }

        public String getCardpayNo() {
            return CardpayNo;
        }

        public ArrayList<OwnerInfo> getOwnerInfo() {
            return ownerInfo;
        }
    }

    /**
     * One entry of the array that a tickets request returns; its Tickets list holds the seats.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MyTickets
    {
        @JsonProperty ("PerformanceId")
        private int performanceId;
        @JsonProperty ("EventName")
        private String eventName;
        @JsonProperty ("DatetimeDescription")
        private String datetimeDescription;
        @JsonProperty ("Tickets")
        private ArrayList<MyTicket> tickets;
        @JsonProperty ("Begin")
        private Date begin;
        @JsonProperty ("End")
        private Date end;

        public int getPerformanceId() {
            return performanceId;
        }

        public String getEventName() {
            return eventName;
        }

        public String getDatetimeDescription() {
            return datetimeDescription;
        }

        public ArrayList<MyTicket> getTickets() {
            return tickets;
        }

        public Date getBegin() {
            return begin;
        }

        public Date getEnd() {
            return end;
        }
    }
}
