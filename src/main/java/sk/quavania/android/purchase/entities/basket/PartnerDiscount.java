/*
 * Jackson target for a partner discount, holding a project id and a display name.
 */
package sk.quavania.android.purchase.entities.basket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A partner project whose code can be applied to basket items (basket/SetPartnerDiscount).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerDiscount {

    /**
     * A missing "ID_Projekt" gives 0.
     */
    @JsonProperty("ID_Projekt")
    private int projectId;
    @JsonProperty("Name")
    private String name;

    public PartnerDiscount() {}

    public int getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }
}
