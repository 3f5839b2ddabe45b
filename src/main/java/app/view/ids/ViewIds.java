/*
 * Exposes three card view ids as constants, each copied from R.id.
 */
package app.view.ids;

import io.id123.unionid.R;

public final class ViewIds {

    public static final int cardNumberId = R.id.cardNumberId;

    public static final int cardNameId = R.id.cardNameId;

    public static final int cardFooterId = R.id.cardFooterId;
}
