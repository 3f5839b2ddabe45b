package jsontype;

import java.io.IOException;

import z3.j_2;

/**
 * Converts between values or types and their type ids.
 */
public interface TypeIdResolver
{
    /**
     * Passes in the base type to use.
     *
     * @param baseType Actual base type
     */
    public void init(j_2 baseType);

    public String idFromValue(Object value);
    public String idFromValueAndType(Object value, Class<?> suggestedType);

    public String idFromBaseType();

    /**
     * @param context Context used to resolve the type
     * @param id Type id as included in incoming JSON
     */
    public j_2 typeFromId(z3.e_2 context, String id)
            throws IOException;

    public String getDescForKnownTypeIds();
}
