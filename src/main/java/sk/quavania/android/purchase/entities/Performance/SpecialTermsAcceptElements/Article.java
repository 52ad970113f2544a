/*
 * Plain holder for an article's id and title, filled either by Jackson or by the package-private
 * constructor. It has no setters, so its values stay fixed once it is built.
 */
package sk.quavania.android.purchase.entities.Performance.SpecialTermsAcceptElements;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The article (terms text) a special term links to. A null or 0 id means there is no article to
 * open. It is parceled by {@link SpecialTermsAcceptElements}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article {

    /**
     * Boxed Integer, so a missing "Id" stays null rather than becoming 0.
     */
    @JsonProperty("Id")
    private Integer id;
    @JsonProperty("Title")
    private String title;

    public Article() {}

    /**
     * Used when the parent element is read from a parcel.
     */
    Article(Integer id, String title) {
        this.id = id;
        this.title = title;
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
