/*
 * Declares four abstract lookups, each returning a collection of NamedType entries, which are
 * classes paired with optional names. One pair of lookups takes a base type and the other takes a
 * property and a type, each in a plain and a ForDeserialization form; subclasses supply all
 * behavior.
 */
package jsontype;

import b4.h_2;

import java.util.Collection;

import z3.j_2;

/**
 * Locates the named subtypes of a base type.
 */
public abstract class SubtypeResolver
{
    public abstract Collection<NamedType> collectSubtypes(h_2<?> config,
            h4.b_2 baseType);

    public abstract Collection<NamedType> collectSubtypesWithId(h_2<?> config,
            h4.h_2 idProperty, j_2 idType);
 
    public abstract Collection<NamedType> collectSubtypesForDeserialization(h_2<?> config,
            h4.b_2 baseType);

    public abstract Collection<NamedType> collectSubtypesWithIdForDeserialization(h_2<?> config,
            h4.h_2 idProperty, j_2 idType);
}
