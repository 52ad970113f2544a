/*
 * Holds one special term that Jackson reads from JSON (key, three flags and a nested Article) and
 * that travels between Android components as a Parcelable. Article is not Parcelable, so its
 * fields are flattened into this object's parcel. The order is the key, three flag bytes, a
 * presence byte, and then the article id and title only when the presence byte is 1. The parcel
 * constructor must read exactly that sequence. After parceling, a term whose article was null
 * comes back with a null article, not an empty one.
 */
package sk.quavania.android.purchase.entities.Performance.SpecialTermsAcceptElements;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An extra term the buyer may (or, when required, must) accept before buying, shown as a
 * checkbox. Its key and the checkbox state go into the BasketBuy request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpecialTermsAcceptElements implements Parcelable {

    @JsonProperty("Key")
    private String key;
    /**
     * Initial state of the checkbox.
     */
    @JsonProperty("Checked")
    private boolean checked;
    @JsonProperty("Required")
    private boolean required;
    /**
     * True when the article opens inside the app, false when it opens on the web site.
     */
    @JsonProperty("Inline")
    private boolean inline;
    /**
     * A missing "Article" key gives an article without id and title.
     */
    @JsonProperty("Article")
    private Article article = new Article();

    public SpecialTermsAcceptElements() {}

    public String getKey() {
        return key;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isInline() {
        return inline;
    }

    public Article getArticle() {
        return article;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        // Each boolean is written as one byte, 1 or 0. The reader maps any nonzero byte back to
        // true.
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.required ? (byte) 1 : (byte) 0);
        dest.writeByte(this.inline ? (byte) 1 : (byte) 0);
        // The article has no Parcelable of its own: a presence flag, then its fields. writeValue
        // keeps a null id null.
        dest.writeByte(this.article != null ? (byte) 1 : (byte) 0);
        if (this.article != null) {
            dest.writeValue(this.article.getId());
            dest.writeString(this.article.getTitle());
        }
    }

    /**
     * Mirrors writeToParcel field by field.
     */
    protected SpecialTermsAcceptElements(Parcel in) {
        this.key = in.readString();
        this.checked = in.readByte() != 0;
        this.required = in.readByte() != 0;
        this.inline = in.readByte() != 0;
        // The presence byte decides whether the id and title follow. Skipping this check would
        // shift every later read.
        if (in.readByte() != 0) {
            // readValue returns Object, so the cast restores the Integer, and null stays null.
            Integer articleId = (Integer) in.readValue(Integer.class.getClassLoader());
            String articleTitle = in.readString();
            this.article = new Article(articleId, articleTitle);
        } else {
            // A term parceled without an article comes back with a null article, not an empty
            // Article, so getArticle can return null here.
            this.article = null;
        }
    }

    public static final Parcelable.Creator<SpecialTermsAcceptElements> CREATOR = new Parcelable.Creator<SpecialTermsAcceptElements>() {
        @Override
        public SpecialTermsAcceptElements createFromParcel(Parcel source) {
            return new SpecialTermsAcceptElements(source);
        }

        @Override
        public SpecialTermsAcceptElements[] newArray(int size) {
            return new SpecialTermsAcceptElements[size];
        }
    };
}
