/*
 * Wraps a byte array as an embedded binary JSON value. The generator writes it as Base64 using the
 * variant configured in the provider, while asText and toString use the default variant instead. A
 * single shared EMPTY instance stands for every zero-length array.
 */
package json.node;

import java.io.IOException;
import java.util.Arrays;

import s3.Base64Variant;
import s3.Base64Variants;
import s3.JsonGenerator;
import s3.JsonProcessingException;
import s3.JsonToken;
import z3.SerializerProvider;

public class BinaryNode extends ValueNode {
    static final BinaryNode EMPTY;
    /**
     * The constructor stores the caller's array itself, so later changes to that array show
     * through this node.
     */
    protected final byte[] data;

    public BinaryNode(byte[] data) {
        this.data = data;
    }

    public static BinaryNode valueOf(byte[] data) {
        // Null input gives null rather than a node, and empty input gives EMPTY, so valueOf(new
        // byte[0]) returns the same instance every time.
        if (data == null) {
            return null;
        } else {
            return data.length == 0 ? EMPTY : new BinaryNode(data);
        }
    }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider) throws IOException, JsonProcessingException {
        Base64Variant b64variant = provider.getConfig().getBase64Variant();
        g.writeBinary(b64variant, this.data, 0, this.data.length);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else {
            boolean result;
            if (o instanceof BinaryNode) {
                BinaryNode other = (BinaryNode)o;
                // Equality compares the arrays byte by byte.
                result = Arrays.equals(other.data, this.data);
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public String asText() {
        return Base64Variants.getDefaultVariant().encode(this.data, false);
    }

    @Override
    public int hashCode() {
        // The hash uses only the length, so arrays of equal length collide: {1,2} and {3,4} both
        // hash to 2.
        return this.data == null ? -1 : this.data.length;
    }

    @Override
    public JsonToken asToken() {
        return JsonToken.VALUE_EMBEDDED_OBJECT;
    }

    @Override
    public String toString() {
        return Base64Variants.getDefaultVariant().encode(this.data, true);
    }

    static {
        EMPTY = new BinaryNode(new byte[0]);
    }
}
