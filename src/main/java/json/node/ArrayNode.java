/*
 * JSON array node that keeps its elements in order in a list and writes them through a generator,
 * either plainly or wrapped in a type serializer's prefix and suffix. Elements come in through
 * addElement or addOrNull, which substitutes the factory's null node for a Java null. Equality,
 * hash code and the text form are all derived from the element list.
 */
package json.node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jsontype.TypeSerializer;
import s3.JsonGenerator;
import s3.JsonToken;
import x3.WritableTypeId;
import z3.JsonNode;
import z3.SerializerProvider;

public class ArrayNode extends ContainerNode<ArrayNode> {
    /**
     * Elements in insertion order; duplicates are allowed.
     */
    private final List<JsonNode> children = new ArrayList<>();

    public ArrayNode(JsonNodeFactory nf) {
        super(nf);
    }

    @Override
    public void serializeWithType(JsonGenerator g, SerializerProvider provider, TypeSerializer typeSer) throws IOException {
        // The prefix opens the array with START_ARRAY, each child writes itself plainly, and the
        // suffix closes what the prefix opened.
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(g, typeSer.typeId(this, JsonToken.START_ARRAY));

        // Every element must be a JsonSerializableNode, or the cast throws ClassCastException.
        for (JsonNode ch : this.children) {
            ((JsonSerializableNode)ch).serialize(g, provider);
        }

        typeSer.writeTypeSuffix(g, typeIdDef);
    }

    @Override
    public void serialize(JsonGenerator jgen, SerializerProvider provider) throws IOException {
        List<JsonNode> children = this.children;
        int size = children.size();
        // The element count is handed to the generator when the array is opened.
        jgen.writeStartArray(size);

        for (int i = 0; i < size; ++i) {
            JsonNode n = children.get(i);
            ((JsonSerializableNode)n).serialize(jgen, provider);
        }

        jgen.writeEndArray();
    }

    @Override
    public boolean isEmpty(SerializerProvider serializerProvider) {
        // Empty means the node has no elements; the provider plays no part.
        return this.children.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null) {
            return false;
        } else {
            boolean result;
            if (o instanceof ArrayNode) {
                ArrayNode other = (ArrayNode)o;
                // Equal only to another ArrayNode whose list holds equal elements in the same
                // order.
                result = this.children.equals(other.children);
            } else {
                result = false;
            }

            return result;
        }
    }

    @Override
    public int hashCode() {
        return this.children.hashCode();
    }

    @Override
    public Iterator<JsonNode> elements() {
        return this.children.iterator();
    }

    @Override
    public boolean isArray() {
        return true;
    }

    protected ArrayNode addElement(JsonNode node) {
        this.children.add(node);
        return this;
    }

    public int size() {
        return this.children.size();
    }

    @Override
    public String toString() {
        // Capacity estimate is 16 characters plus 16 per element, so 3 elements give 16 + 48 = 64.
        StringBuilder sb = new StringBuilder(16 + (this.size() << 4));
        sb.append('[');
        List<JsonNode> children = this.children;
        int i = 0;

        for(int len = children.size(); i < len; ++i) {
            // A comma goes before every element but the first, so an empty array prints [] and two
            // elements print [a,b].
            if (i > 0) {
                sb.append(',');
            }

            sb.append(children.get(i).toString());
        }

        sb.append(']');
        return sb.toString();
    }

    public ArrayNode addOrNull(JsonNode value) {
        // A Java null becomes the factory's NullNode, so this method never stores a null
        // reference.
        this.addElement(value == null ? this.nullNode() : value);
        return this;
    }
}
