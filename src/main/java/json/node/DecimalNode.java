/*
 * Holds a JSON floating-point number as a BigDecimal. Equality uses compareTo, so scale is
 * ignored, and the hash comes from the double conversion so that equal values agree on it. ZERO is
 * a shared instance that the factory hands out for any zero.
 */
package json.node;

import java.io.IOException;
import java.math.BigDecimal;

import s3.JsonGenerator;
import s3.JsonProcessingException;
import s3.JsonToken;
import z3.SerializerProvider;

public class DecimalNode extends NumericNode {
    public static final DecimalNode ZERO;
    private static final BigDecimal MIN_INT;
    private static final BigDecimal MAX_INT;
    private static final BigDecimal MIN_LONG;
    private static final BigDecimal MAX_LONG;
    protected final BigDecimal value;

    public DecimalNode(BigDecimal v) {
        this.value = v;
    }

    public static DecimalNode valueOf(BigDecimal d) {
        return new DecimalNode(d);
    }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider) throws IOException, JsonProcessingException {
        g.writeNumber(this.value);
    }

    @Override
    public boolean equals(Object o) {
        boolean same = true;
        if (o == this) {
            return same;
        } else if (o == null) {
            return false;
        } else {
            boolean result;
            if (o instanceof DecimalNode) {
                DecimalNode other = (DecimalNode)o;
                // compareTo ignores scale, so 1.0 and 1.00 count as equal here, although
                // BigDecimal.equals would say no.
                result = other.value.compareTo(this.value) == 0 ? same : false;
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public String asText() {
        return this.value.toString();
    }

    @Override
    public int hashCode() {
        // Hashing through the double keeps the hash consistent with the scale-blind equality: 1.0
        // and 1.00 both give the hash of 1.0d.
        return Double.valueOf(this.doubleValue()).hashCode();
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_NUMBER_FLOAT;
    }

    public double doubleValue() {
        return this.value.doubleValue();
    }

    static {
        // ZERO is what JsonNodeFactory.decimalNode returns for every zero value in its non-exact
        // mode.
        ZERO = new DecimalNode(BigDecimal.ZERO);
        MIN_INT = BigDecimal.valueOf(-2147483648L);
        MAX_INT = BigDecimal.valueOf(2147483647L);
        MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
        MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
    }
}
