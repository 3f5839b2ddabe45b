package jsontype;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.IOException;

import s3.i_2;
import s3.l_2;

import z3.g_2;
import z3.j_2;

/**
 * Base class for deserialization aspects of polymorphic type handling.
 */
public abstract class TypeDeserializer
{
    /**
     * Accessor for the {@link TypeIdResolver} this deserializer uses.
     */
    public abstract TypeIdResolver getTypeIdResolver();

    /**
     * Accessor for the {@link JsonTypeInfo.As} value this deserializer
     * uses.
     */
    public abstract JsonTypeInfo.As getTypeInclusion();

    public abstract String getPropertyName();

    public abstract Class<?> getBaseType();

    /**
     * Returns a {@link TypeDeserializer} instance to use with the given property.
     */
    public abstract TypeDeserializer forProperty(z3.d_2 prop);

    public abstract Object deserialize(i_2 p, g_2 ctxt) throws IOException;

    public abstract Object deserializeTypedFromObject(i_2 p,
            g_2 ctxt) throws IOException;

    public abstract Object deserializeTypedFromArray(i_2 p,
            g_2 ctxt) throws IOException;

    public abstract Object deserializeTypedFromScalar(i_2 p, g_2 ctxt)
        throws IOException;

    /**
     * Reads a "natural" scalar value (string, int, double, boolean) when the
     * current token fits and the given class accepts it; otherwise returns null.
     */
    public static Object deserializeIfNatural(i_2 p, g_2 ctxt,
            Class<?> cls)
        throws IOException
    {
         l_2 t = p.z();
         if (t == null) return null;
         switch (t) {
         case VALUE_STRING:
             if (cls.isAssignableFrom(String.class)) {
                 return p.l0();
             }
             break;
         case VALUE_NUMBER_INT:
             if (cls.isAssignableFrom(Integer.class)) {
                 return p.S();
             }
             break;
         case VALUE_NUMBER_FLOAT:
             if (cls.isAssignableFrom(Double.class)) {
                 return p.F();
             }
             break;
         case VALUE_TRUE:
             if (cls.isAssignableFrom(Boolean.class)) {
                 return Boolean.TRUE;
             }
             break;
         case VALUE_FALSE:
             if (cls.isAssignableFrom(Boolean.class)) {
                 return Boolean.FALSE;
             }
             break;
         default:
         }
         return null;
     }

    public static Object deserializeIfNaturalWithType(i_2 p, g_2 ctxt,
            j_2 type) throws IOException
    {
        return deserializeIfNatural(p, ctxt, type.p());
    }
}
