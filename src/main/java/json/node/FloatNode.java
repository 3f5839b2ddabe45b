/*
 * Holds a JSON number as a float. It is written with the generator's float overload and turned
 * into text through NumberOutput.
 */
package json.node;

import java.io.IOException;

import s3.JsonGenerator;
import s3.JsonToken;
import u3.NumberOutput;
import z3.SerializerProvider;

public class FloatNode extends NumericNode {
    protected final float value;

    public FloatNode(float v) {
        this.value = v;
    }

    public static FloatNode valueOf(float v) {
        return new FloatNode(v);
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
            if (o instanceof FloatNode) {
                FloatNode other = (FloatNode)o;
                // Float.compare makes NaN equal to itself and 0.0f differ from -0.0f.
                result = Float.compare(this.value, other.value) != 0 ? false : same;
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
        // The hash is the raw IEEE bits, which fits that equality; for example, 1.0f gives
        // 0x3F800000.
        return Float.floatToIntBits(this.value);
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_NUMBER_FLOAT;
    }
}
