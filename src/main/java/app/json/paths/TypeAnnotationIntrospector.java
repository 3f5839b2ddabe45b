/*
 * Abstract set of annotation and Path lookups with one shared instance, created once in the static
 * initializer from h_2.k(ConstructorPropertiesIntrospector.class, false). Any Throwable there is
 * logged as a warning and leaves getInstance returning null.
 */
package app.json.paths;

import h4.l_2;

import java.util.logging.Logger;

import p4.h_2;

import z3.k_2;
import z3.o_2;
import z3.u_2;

public abstract class TypeAnnotationIntrospector {
    private static final TypeAnnotationIntrospector instance;

    /**
     * May return null, so callers must check the result before use.
     */
    public static TypeAnnotationIntrospector getInstance() {
        return instance;
    }

    public abstract u_2 findImplicitPropertyName(l_2 annotated);

    public abstract Boolean isTransient(h4.a_2 annotated);

    public abstract k_2<?> findKeyDeserializer(Class<?> cls);

    public abstract o_2<?> findDeserializer(Class<?> cls);

    public abstract Boolean isCreatorAnnotated(h4.a_2 annotated);

    static {
        TypeAnnotationIntrospector localObj;
        // Catching Throwable rather than Exception also covers linkage errors raised while the
        // subclass loads.
        try {
            localObj = h_2.k(ConstructorPropertiesIntrospector.class, false);
        } catch (Throwable t) {
            Logger.getLogger(TypeAnnotationIntrospector.class.getName()).warning("Unable to load JDK7 types (annotations, java.nio.file.Path): no Java7 support added");
            localObj = null;
        }
        instance = localObj;
    }
}
