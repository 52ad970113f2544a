/*
 * Lists the sale states a performance can be in. Each state is paired with a short and a full
 * string resource, which getDescriptionShort and getDescription resolve through a Context.
 */
package sk.quavania.android.purchase.entities.Performance;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import sk.quavania.android.purchase.R;

/**
 * Performance maps the JSON CurrentState name onto these constants with valueOf, so renaming a
 * constant changes which server string it matches. Performance also parcels the state by ordinal,
 * so inserting or reordering constants shifts the stored numbers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public enum PerformanceCurrentState {

    Unknown(R.string.performance_current_state_unknown_short, R.string.performance_current_state_unknown),
    Normal(R.string.performance_current_state_normal_short, R.string.performance_current_state_normal),
    SoldOut(R.string.performance_current_state_sold_out_short, R.string.performance_current_state_sold_out),
    NoSalesStill(R.string.performance_current_state_no_sales_still_short, R.string.performance_current_state_no_sales_still),
    NoSalesTemporary(R.string.performance_current_state_no_sales_temporary_short, R.string.performance_current_state_no_sales_temporary),

    CannotReserve(R.string.performance_current_state_cannot_reserve_short, R.string.performance_current_state_cannot_reserve),
    EndSales(R.string.performance_current_state_end_sales_short, R.string.performance_current_state_end_sales),
    Canceled(R.string.performance_current_state_canceled_short, R.string.performance_current_state_canceled),
    FinallySoldOut(R.string.performance_current_state_finally_sold_out_short, R.string.performance_current_state_finally_sold_out),
    WePrepare(R.string.performance_current_state_we_prepare_short, R.string.performance_current_state_we_prepare),

    OnlyDomainCountry(R.string.performance_current_state_web_only_short, R.string.performance_current_state_web_only),
    ;

    private int descriptionResId;
    private int descriptionShortResId;

    /**
     * Takes the short resource first, the reverse of the field declaration order, so every
     * constant must list its short id first.
     */
    PerformanceCurrentState(int descriptionShortResId, int descriptionResId) {
        this.descriptionShortResId = descriptionShortResId;
        this.descriptionResId = descriptionResId;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    public int getDescriptionShortResId() {
        return descriptionShortResId;
    }

    /**
     * The text comes from the given context's resources, so it follows that context's current
     * locale configuration.
     */
    public String getDescription(Context context) {
        return context.getResources().getString(getDescriptionResId());
    }

    public String getDescriptionShort(Context context) {
        return context.getResources().getString(getDescriptionShortResId());
    }
}
