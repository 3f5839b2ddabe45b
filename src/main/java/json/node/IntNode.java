/*
 * Holds a JSON int. valueOf hands out shared instances for -1 through 10 from a 12-slot cache and
 * builds a new node for any other value. Equality and hash use the int itself.
 */
package json.node;

import java.io.IOException;

import s3.JsonGenerator;
import s3.JsonProcessingException;
import s3.JsonToken;
import u3.NumberOutput;
import z3.SerializerProvider;

public class IntNode extends NumericNode {
    private static final IntNode[] CACHE = new IntNode[12];
    protected final int value;


    public IntNode(int v) {
        this.value = v;
    }

    public static IntNode valueOf(int i) {
        // The slot index is i + 1, so -1 maps to slot 0 and 10 to slot 11; valueOf(5) returns
        // CACHE[6].
        return i <= 10 && i >= -1 ? CACHE[i - -1] : new IntNode(i);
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
            if (o instanceof IntNode) {
                IntNode other = (IntNode)o;
                // Only IntNode instances compare equal, so nodes of other classes holding the same
                // number do not.
                result = other.value != this.value ? false : same;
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
        return this.value;
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_NUMBER_INT;
    }

    // Shared instances for the values -1 to 10
    static {
        for(int i = 0; i < 12; ++i) {
            // Slot i holds the value i - 1, matching the i + 1 lookup in valueOf.
            CACHE[i] = new IntNode(i - 1);
        }

    }
}
