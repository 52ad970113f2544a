/*
 * Jackson target for the "Future" list of Performance objects. Unknown keys are skipped, and the
 * class has no setters.
 */
package sk.quavania.android.purchase.entities.Ticketing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import sk.quavania.android.purchase.entities.Performance.Performance;

/**
 * The answer to ticketing/myperformances: the performances the user holds tickets for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyPerformances {

    @JsonProperty("Future")
    private ArrayList<Performance> future = new ArrayList<>();

    public MyPerformances() {}

    /**
     * Never null: a missing or null "Future" gives an empty list.
     */
    public ArrayList<Performance> getFuture() {
        if (future == null)
            future = new ArrayList<>();
        return future;
    }
}
