package jsontype;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collection;

import z3.j_2;
import z3.x_2;

/**
 * Builder for {@link TypeSerializer} and {@link TypeDeserializer} instances.
 *<p>
 * The generic type is a self-reference, so that the configuration methods
 * can return the concrete type.
 */
public interface TypeResolverBuilder<T extends TypeResolverBuilder<T>>
{
    /**
     * Builds a {@link TypeSerializer} for the given base type.
     *
     * @param subtypes registered named subtypes or classes
     */
    public TypeSerializer buildTypeSerializer(x_2 config,
            j_2 baseType, Collection<NamedType> subtypes);

    /**
     * Builds a {@link TypeDeserializer} for the given base type.
     *
     * @param subtypes registered named subtypes
     */
    public TypeDeserializer buildTypeDeserializer(z3.f_2 config,
            j_2 baseType, Collection<NamedType> subtypes);

    /**
     * @param idType Type of type identifier used
     * @param res Type identifier resolver to use
     */
    public T withIdResolver(JsonTypeInfo.Id idType, TypeIdResolver res);

    /**
     * @param defaultImpl Class to use as the default type
     */
    public T withDefaultImpl(Class<?> defaultImpl);

    /**
     * @param includeAs Method for embedding type id
     */
    public T withInclusion(JsonTypeInfo.As includeAs);

    public T withPropertyName(String propName);

    public T withTypeIdRequired(boolean requireTypeIdForSubtypes);

    /**
     * Accessor for the default implementation class.
     */
    public Class<?> getDefaultImpl();
}
