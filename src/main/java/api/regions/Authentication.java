/*
 * Carries an authentication algorithm and tag that Gson writes under the keys alg and tag; it
 * offers only setters, so it is built and sent, never read back here.
 */
package api.regions;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Authentication  {

    @Expose
    @SerializedName(value = "alg")
    private String algorithm ;

    @Expose
    @SerializedName(value = "tag")
    private String tag ;

    public final void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
    public final void setTag(String tag) {
        this.tag = tag;
    }

}
