/*
 * Attaches one exception to another as suppressed. It uses Throwable.addSuppressed when the
 * runtime reports API level 19 or higher and otherwise passes both to the superclass's a. The
 * level is read once, by reflection, from android.os.Build$VERSION.SDK_INT in a nested holder.
 */
package compat.throwable;

import bd.a_2;
import hd.m_2;

import java.lang.reflect.Field;

public class SuppressionCompat extends a_2 {

    /**
     * A null level, meaning not on Android or unreadable, counts as new enough.
     */
    private final boolean isAtLeast(int i) {
        Integer num = SuppressionCompat.SdkVersion.sdkInt;
        return num == null || num.intValue() >= i;
    }

    @Override
    public void a(Throwable cause, Throwable exception) {
        m_2.f(cause, "cause");
        m_2.f(exception, "exception");

        if (this.isAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.a(cause, exception);
        }
    }

    private static final class SdkVersion {
        public static final SuppressionCompat.SdkVersion INSTANCE = new SuppressionCompat.SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer num;
            try {
                Class<?> buildVersion = Class.forName("android.os.Build$VERSION");
                Field field = buildVersion.getField("SDK_INT");
                Object value = field.get((Object) null);
                num = value instanceof Integer ? (Integer) value : null;

            } catch (Throwable exc) {
                num = null;
            }
            // A zero or negative value is treated as unknown and stored as null.
            sdkInt = num != null && num > 0 ? num : null;
        }
    }
}
