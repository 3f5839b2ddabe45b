package jsontype;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.IOException;

import s3.l_2;

import y3.n_2;

/**
 * Base class for serialization aspects of polymorphic type handling.
 */
public abstract class TypeSerializer
{
    public abstract TypeSerializer forProperty(z3.d_2 prop);

    /**
     * Name of the property this type serializer is used for.
     */
    public abstract String getPropertyName();

    /**
     * Accessor for the {@link JsonTypeInfo.As} value this serializer
     * uses.
     */
    public abstract JsonTypeInfo.As getInclusion();

    /**
     * Builds type information for a value and sets the given type id on it.
     *
     * @param forValue Value for which type identifier is being constructed
     * @param valueToken Token to use when writing the value
     * @param id Type identifier to include in type information object
     */
    public x3.b_2 createTypeForValue(Object forValue,
            l_2 valueToken, Object id)
    {
        x3.b_2 typeInfo = createTypeInfo(forValue, valueToken);
        typeInfo.c = id;
        return typeInfo;
    }

    /**
     * Builds type information for a value and sets the given class on it.
     *
     * @param forValue Value for which type identifier is being constructed
     * @param typeForId Class to store with the type information
     * @param valueToken Token to use when writing the value
     */
    public x3.b_2 createTypeForClass(Object forValue,
            Class<?> typeForId, l_2 valueToken) {
        x3.b_2 typeInfo = createTypeInfo(forValue, valueToken);
        typeInfo.b = typeForId;
        return typeInfo;
    }

    public x3.b_2 createTypeInfo(Object forValue,
            l_2 valueToken)
    {
        final x3.b_2 typeInfo = new x3.b_2(forValue, valueToken);
        switch (getInclusion()) {
        case EXTERNAL_PROPERTY:
            typeInfo.e = x3.b_2.a_2.PARENT_PROPERTY;
            typeInfo.d = getPropertyName();
            break;
        case PROPERTY:
            typeInfo.e = x3.b_2.a_2.METADATA_PROPERTY;
            typeInfo.d = getPropertyName();
            break;
        case WRAPPER_ARRAY:
            typeInfo.e = x3.b_2.a_2.WRAPPER_ARRAY;
            break;
        case WRAPPER_OBJECT:
            typeInfo.e = x3.b_2.a_2.WRAPPER_OBJECT;
            break;
        case EXISTING_PROPERTY:
            typeInfo.e = x3.b_2.a_2.PAYLOAD_PROPERTY;
            typeInfo.d = getPropertyName();
            break;
        default:
            n_2.a(); // sanity check
        }
        return typeInfo;
    }

    /**
     * Writes the initial part of the type information.
     *
     * @param g Generator to use for output
     * @param typeId Type information to write
     */
    public abstract x3.b_2 writeTypePrefix(s3.f_2 g,
            x3.b_2 typeId) throws IOException;

    /**
     * Writes the closing part of the type information.
     *
     * @param g Generator to use for output
     * @param typeId Type information to write
     */
    public abstract x3.b_2 writeTypeSuffix(s3.f_2 g,
            x3.b_2 typeId) throws IOException;
}
