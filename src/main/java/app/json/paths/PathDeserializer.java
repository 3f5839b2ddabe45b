/*
 * Reads a Path from JSON. When p.G0(VALUE_STRING) is false, the input is handed to ctxt.T. Text
 * without a colon becomes a file path directly, text with a colon is parsed as a URI and resolved
 * through Paths.get(URI), and URI syntax errors go to ctxt.O.
 */
package app.json.paths;

import e4.c0_2;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import s3.i_2;
import s3.l_2;

import z3.g_2;

public class PathDeserializer extends c0_2<Path>
{
    public PathDeserializer() {
        super(Path.class);
    }

    @Override
    public Path d(i_2 p, g_2 ctxt) throws IOException
    {
        if (!p.G0(l_2.VALUE_STRING)) {
            return (Path) ctxt.T(Path.class, p);
        }

        String input = p.l0();

        // Without a colon there is no URI scheme, so treat it as a plain file path
        if (input.indexOf(':') < 0) {
            return Paths.get(input);
        }

        try {
            final java.net.URI u = new java.net.URI(input);

            // Paths.get(URI) picks the file system provider from the URI scheme, and its own
            // exceptions are not caught by the handler below.
            return Paths.get(u);
        } catch (java.net.URISyntaxException e) {
            return (Path) ctxt.O(m(), input, e);
        }
    }
}
