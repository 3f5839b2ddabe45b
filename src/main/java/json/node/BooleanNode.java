/*
 * JSON true/false node. TRUE and FALSE are shared instances, and getTrue and getFalse return them.
 * The constructor is protected, so other instances can come only from subclasses or this package.
 */
package json.node;

import java.io.IOException;

import s3.JsonGenerator;
import s3.JsonToken;
import z3.SerializerProvider;

public class BooleanNode extends ValueNode {
    public static final BooleanNode TRUE = new BooleanNode(true);
    public static final BooleanNode FALSE = new BooleanNode(false);
    private final boolean value;

    protected BooleanNode(boolean v) {
        this.value = v;
    }

    public static BooleanNode getFalse() {
        return FALSE;
    }

    public static BooleanNode getTrue() {
        return TRUE;
    }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider) throws IOException {
        g.writeBoolean(this.value);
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
            if (o instanceof BooleanNode) {
                BooleanNode other = (BooleanNode)o;
                // Equal to any BooleanNode with the same value, not only to the shared instance.
                result = this.value != other.value ? false : same;
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public String asText() {
        return this.value ? "true" : "false";
    }

    @Override
    public int hashCode() {
        return this.value ? 3 : 1;
    }

    @Override
    public JsonToken asToken() {
        // The token follows the value: VALUE_TRUE for true, VALUE_FALSE for false.
        return this.value ? JsonToken.VALUE_TRUE : JsonToken.VALUE_FALSE;
    }
}
