/*
 * Implements TypeAnnotationIntrospector on top of java.beans annotations and java.nio.file.Path.
 * Parameter names come from @ConstructorProperties by index, and @Transient supplies transient
 * flags. A member carrying @ConstructorProperties counts as a creator, and Path maps to
 * PathDeserializer for keys and PathSerializer for values. Every method returns null when it has
 * no answer, leaving the choice to its caller.
 */
package app.json.paths;

import h4.h_2;
import h4.l_2;

import java.beans.ConstructorProperties;
import java.beans.Transient;
import java.nio.file.Path;

import z3.k_2;
import z3.o_2;
import z3.u_2;

public class ConstructorPropertiesIntrospector  extends TypeAnnotationIntrospector
{
    private final Class<?> constructorPropertiesType = java.beans.ConstructorProperties.class;

    @Override
    public u_2 findImplicitPropertyName(l_2 param)
    {
        // The annotation is read from the object param.r() returns; if that is null, no name can
        // be derived.
        h_2 owner = param.r();

        if (owner != null) {
            ConstructorProperties ctorProps = owner.c(ConstructorProperties.class);

            if (ctorProps != null) {
                String[] names = ctorProps.value();
                // param.q() indexes the annotation's names, so with
                // @ConstructorProperties({"x","y"}) index 1 gives "y", while an index of 2 or more
                // falls through to null.
                int ix = param.q();

                if (ix < names.length) {
                    return u_2.a(names[ix]);
                }
            }
        }
        return null;
    }

    @Override
    public Boolean isTransient(h4.a_2 member)
    {
        Transient transientAnno = member.c(Transient.class);

        if (transientAnno != null) {
            // The annotation's own value is returned, so @Transient(false) yields FALSE rather
            // than null.
            return transientAnno.value();
        }
        return null;
    }

    @Override
    public k_2<?> findKeyDeserializer(Class<?> key)
    {
        // This is an exact class match, so only Path itself gets the key deserializer.
        if (key == Path.class) {
            return new PathDeserializer();
        }

        return null;
    }

    @Override
    public o_2<?> findDeserializer(Class<?> key)
    {
        // isAssignableFrom accepts Path and every class that implements it.
        if (Path.class.isAssignableFrom(key)) {
            return new PathSerializer();
        }

        return null;
    }

    @Override
    public Boolean isCreatorAnnotated(h4.a_2 member)
    {
        ConstructorProperties anno = member.c(ConstructorProperties.class);

        if (anno != null) {
            // Presence alone marks a creator, and null otherwise means no opinion.
            return Boolean.TRUE;
        }

        return null;
    }
}
