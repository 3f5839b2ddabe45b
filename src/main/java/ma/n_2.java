package ma;

import ja.x_2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps adapter b for declared type c. Reading always goes to b; writing may switch to the adapter
 * for the value's runtime class.
 */
final class n_2<T> extends x_2<T> {
    private final x_2<T> b;
    private final ja.e_2 a;
    private final Type c;

    n_2(ja.e_2 a, x_2<T> b, Type c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /**
     * Only a Class or TypeVariable declared type with a non-null value is replaced by
     * value.getClass(); other types, such as parameterized ones, are kept.
     */
    private static Type e(Type type, Object value) {
        return (value == null || !(type instanceof Class || (type instanceof TypeVariable))) ? type : value.getClass();
    }

    // Follows the chain of wrapping adapters and checks whether the innermost one is a k_2.b_2.
    private static boolean f(x_2<?> typeAdapter) {
        while (typeAdapter instanceof l_2) {
            x_2<?> wrapped = ((l_2) typeAdapter).e();
            if (wrapped == typeAdapter) {
                break;
            }
            typeAdapter = wrapped;
        }
        return typeAdapter instanceof k_2.b_2;
    }

    @Override
    public T b(ra.a_2 reader) throws IOException {
        return this.b.b(reader);
    }

    // Uses the adapter for the value's runtime type, unless that one is a k_2.b_2 while the declared one is not.
    @Override
    public void d(ra.c_2 writer, T value) throws IOException {
        x_2 typeAdapter = this.b;
        Type runtimeType = e(this.c, value);
        if (runtimeType != this.c) {
            x_2 runtimeAdapter = this.a.m(qa.a_2.b(runtimeType));
            if (!(runtimeAdapter instanceof k_2.b_2) || f(this.b)) {
                typeAdapter = runtimeAdapter;
            }
        }
        typeAdapter.d(writer, value);
    }
}
