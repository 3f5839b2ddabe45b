/*
 * Holds a JSON integer of any size as a BigInteger. It writes the value as a number, reports
 * VALUE_NUMBER_INT, gives decimal text through BigInteger.toString, and compares and hashes by the
 * BigInteger value.
 */
package json.node;

import java.io.IOException;
import java.math.BigInteger;

import s3.JsonGenerator;
import s3.JsonProcessingException;
import s3.JsonToken;
import z3.SerializerProvider;

public class BigIntegerNode extends NumericNode {
    private static final BigInteger MIN_INT = BigInteger.valueOf(-2147483648L);
    private static final BigInteger MAX_INT = BigInteger.valueOf(2147483647L);
    private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
    /**
     * JsonNodeFactory.bigIntegerNode turns a null input into a NullNode before it can reach this
     * field.
     */
    protected final BigInteger value;

    public BigIntegerNode(BigInteger v) {
        this.value = v;
    }

    public static BigIntegerNode valueOf(BigInteger v) {
        return new BigIntegerNode(v);
    }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider) throws IOException, JsonProcessingException {
        g.writeNumber(this.value);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else {
            boolean result;
            if (o instanceof BigIntegerNode) {
                BigIntegerNode other = (BigIntegerNode)o;
                // Only another BigIntegerNode can be equal; nodes of other classes holding the
                // same number are not.
                result = other.value.equals(this.value);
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
        return this.value.hashCode();
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_NUMBER_INT;
    }
}
