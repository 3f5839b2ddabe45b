package api.regions;

import ka.a_2;
import ka.c_2;

public final class Authentication  {

    @a_2
    @c_2(value = "alg")
    private String algorithm ;

    @a_2
    @c_2(value = "tag")
    private String tag ;

    /**
     * Only setters exist; the values are written but never read back here.
     */
    public final void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
    public final void setTag(String tag) {
        this.tag = tag;
    }

}
