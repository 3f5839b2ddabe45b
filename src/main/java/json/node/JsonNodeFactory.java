/*
 * Central place to create a node of each JSON kind. Most methods defer to a class's valueOf, so
 * shared instances for booleans, small ints, empty binary and null come from where those classes
 * keep them. Array and object nodes receive this factory, which lets them reach its null node. The
 * bigDecimalExact flag decides whether decimals are kept as given or normalised.
 */
package json.node;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

import p4.RawValue;

public class JsonNodeFactory implements Serializable {
    private static final JsonNodeFactory STANDARD = new JsonNodeFactory(false);
    private static final JsonNodeFactory EXACT = new JsonNodeFactory(true);
    /**
     * The default is the non-exact factory, assigned in the static block.
     */
    public static final JsonNodeFactory DEFAULT;
    private final boolean bigDecimalExact;

    public JsonNodeFactory(boolean bigDecimalExact) {
        this.bigDecimalExact = bigDecimalExact;
    }

    public ArrayNode arrayNode() {
        return new ArrayNode(this);
    }

    public BinaryNode binaryNode(byte[] data) {
        // Returns null for null input, because BinaryNode.valueOf does.
        return BinaryNode.valueOf(data);
    }

    public BooleanNode booleanNode(boolean v) {
        return v ? BooleanNode.getTrue() : BooleanNode.getFalse();
    }

    public NullNode nullNode() {
        return NullNode.getInstance();
    }

    public NumericNode doubleNode(double v) {
        return DoubleNode.valueOf(v);
    }

    public NumericNode floatNode(float v) {
        return FloatNode.valueOf(v);
    }

    public NumericNode intNode(int v) {
        return IntNode.valueOf(v);
    }

    public NumericNode longNode(long v) {
        return LongNode.valueOf(v);
    }

    public ValueNode decimalNode(BigDecimal d) {
        if (d == null) {
            return this.nullNode();
        } else {
            // Exact mode keeps the BigDecimal unchanged, scale included.
            if (this.bigDecimalExact) {
                return DecimalNode.valueOf(d);
            } else {
                ValueNode result;
                // Non-exact mode maps any zero, such as 0.00, to the shared ZERO and strips
                // trailing zeros from other values: 1.500 becomes 1.5, and 100 becomes 1E+2.
                if (d.compareTo(BigDecimal.ZERO) == 0) {
                    result = DecimalNode.ZERO;
                } else {
                    result = DecimalNode.valueOf(d.stripTrailingZeros());
                }

                return result;
            }
        }
    }

    public ValueNode bigIntegerNode(BigInteger v) {
        if (v == null) {
            return this.nullNode();
        } else {
            return BigIntegerNode.valueOf(v);
        }
    }

    public ObjectNode objectNode() {
        return new ObjectNode(this);
    }

    public ValueNode pojoNode(Object pojo) {
        return new POJONode(pojo);
    }

    public ValueNode rawNode(RawValue raw) {
        // Raw values are wrapped in the same POJONode type as plain objects.
        return new POJONode(raw);
    }

    public TextNode textNode(String text) {
        return TextNode.valueOf(text);
    }

    static {
        DEFAULT = STANDARD;
    }
}
