/*
 * Abstract base that requires every node to write itself to a JsonGenerator. ArrayNode relies on
 * this when it casts its elements to this type before serializing them.
 */
package json.node;

import java.io.IOException;

import s3.JsonGenerator;
import s3.JsonProcessingException;
import z3.JsonNode;
import z3.SerializerProvider;

public abstract class JsonSerializableNode extends JsonNode {
    protected JsonSerializableNode() {
    }

    @Override
    public abstract void serialize(JsonGenerator gen, SerializerProvider provider) throws IOException, JsonProcessingException;
}
