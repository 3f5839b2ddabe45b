/*
 * Writes a Path as the text of its URI. toUri makes the path absolute first, so "a.txt" is written
 * as a "file:" URI under the working directory.
 */
package app.json.paths;

import java.io.IOException;
import java.nio.file.Path;

import n4.k0_2;

import s3.f_2;
import s3.l_2;

import z3.z_2;

public class PathSerializer extends k0_2<Path>
{
    public PathSerializer() {
        super(Path.class);
    }

    @Override
    public void f(Path value,
            f_2 p, z_2 ctxt)
            throws IOException
    {
        p.W0(value.toUri().toString());
    }

    @Override
    public void g(Path value, f_2 p, z_2 ctxt,
            i4.f_2 typeSer)
            throws IOException
    {
        // The typed variant writes the same text between the typeSer.g and typeSer.h calls,
        // declaring VALUE_STRING as its shape, so those two calls must stay paired around f.
        x3.b_2 typeIdDef = typeSer.g(p,
                typeSer.d(value, Path.class, l_2.VALUE_STRING));

        f(value, p, ctxt);
        typeSer.h(p, typeIdDef);
    }
}
