package jsontype;

import java.io.Serializable;

/**
 * Pairs a subtype class with an optional logical name.
 */
public final class NamedType
    implements Serializable
{
    protected final Class<?> _type;

    /**
     * Explicit name for the subtype; null if no name has been set.
     */
    protected String _name;

    /**
     * Precomputed <code>_type.getName().hashCode()</code>
     */
    protected final int _typeHash;

    public NamedType(Class<?> t) {
        this(t, null);
    }

    public NamedType(Class<?> t, String n)
    {
        _type = t;
        _typeHash = t.getName().hashCode();
        setName(n);
    }

    public String getName() { return _name; }
    public Class<?> getType() { return _type; }

    public boolean hasName() { return _name != null; }

    /**
     * Replaces the name; an empty name is stored as null.
     */
    public void setName(String n)
    {
        _name = (n == null || n.length() == 0) ? null : n;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (o.getClass() != NamedType.class) return false;
        NamedType other = (NamedType) o;

        // Only the type takes part in equality, not the name
        return (other._type == _type);
    }

    @Override public int hashCode() { return _typeHash; }

    @Override
    public String toString() {
        return new StringBuilder().append("[NamedType, class ").append(_type.getName()).append(", name: ")
                                  .append(_name == null ? "null" : ("'"+_name+"'"))
                                  .append("]").toString();
    }
}
