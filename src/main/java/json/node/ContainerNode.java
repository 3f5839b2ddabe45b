/*
 * Base for nodes that hold other nodes. It keeps the factory that created it, so subclasses can
 * get the shared null node through it.
 */
package json.node;

public abstract class ContainerNode<T extends ContainerNode<T>> extends JsonSerializableNode {
    protected final JsonNodeFactory nodeFactory;

    protected ContainerNode(JsonNodeFactory nf) {
        this.nodeFactory = nf;
    }

    public final NullNode nullNode() {
        return this.nodeFactory.nullNode();
    }
}
