/*
 * Pairs a URL with a sort position from JSON so lists can be sorted by that position.
 */
package app.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderedUrl implements Comparable<OrderedUrl>, Serializable {
    public Integer getOrder() {
        return this.order;
    }

    public String getUrl() {
        return this.url;
    }

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("order")
    @Expose
    private Integer order;

    /**
     * Sorts ascending by order, so 1 comes before 3. Both orders must be non-null, or unboxing
     * throws NullPointerException.
     */
    public int compareTo(OrderedUrl other) {
        return getOrder().compareTo(other.getOrder());
    }
}
