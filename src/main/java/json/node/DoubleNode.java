/*
 * Holds a JSON number as a double. It is written with the generator's double overload and turned
 * into text through NumberOutput.
 */
package json.node;

import java.io.IOException;

import s3.JsonGenerator;
import s3.JsonToken;
import u3.NumberOutput;
import z3.SerializerProvider;

public class DoubleNode extends NumericNode {
    protected final double value;

    public DoubleNode(double v) {
        this.value = v;
    }

    public static DoubleNode valueOf(double v) {
        return new DoubleNode(v);
    }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider) throws IOException {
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
            if (o instanceof DoubleNode) {
                DoubleNode other = (DoubleNode)o;
                // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
                result = Double.compare(this.value, other.value) != 0 ? false : same;
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public String asText() {
        return NumberOutput.toString(this.value);
    }

    @Override
    public int hashCode() {
        // Folds the 64 bits into 32 by XOR of the low and high halves, the same result as
        // Double.hashCode. For 1.0, the bits 0x3FF0000000000000 give 0x3FF00000.
        long l = Double.doubleToLongBits(this.value);
        int i = (int)l;
        int hi = (int)(l >> 32);
        return i ^ hi;
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_NUMBER_FLOAT;
    }
}
