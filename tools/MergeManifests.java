// Stand-in for Gradle's manifest merger: copies the libraries' <application> children into the
// app's manifest (relative names qualified, ${applicationId} replaced). An element the app already
// has collects the libraries' <meta-data>; tools:node="remove" in the app drops a library element.
// Usage: java MergeManifests.java <app manifest> <out> <app package> <library manifests...>
import java.io.File;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * main reads the app manifest and indexes its application children under a tag-and-name key. Each
 * library manifest is then merged against that index, which grows as library elements are copied
 * in.
 */
public class MergeManifests {
    static final String A = "http://schemas.android.com/apk/res/android";
    static final String T = "http://schemas.android.com/tools";

    /**
     * Arguments are positional: app manifest, output path, app package, then any number of library
     * manifests; the output is written only after every library has been merged.
     */
    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(new File(args[0]));
        String pkg = args[2];
        Element appApp = first(app.getDocumentElement(), "application");
        // Keys join tag and name, so an activity and a service with the same class name stay
        // apart, e.g. "service:com.lib.Sync".
        Map<String, Element> byName = new HashMap<>();
        Set<String> removed = new HashSet<>();
        for (Element e : children(appApp)) {
            String n = e.getAttributeNS(A, "name");
            // Removal names are taken as written, while library names are qualified before the
            // lookup, so a marker must carry the qualified form to match.
            if ("remove".equals(e.getAttributeNS(T, "node"))) { removed.add(n); appApp.removeChild(e); }
            else byName.put(e.getTagName() + ":" + n, e);
        }
        for (int i = 3; i < args.length; i++) {
            Document lib = f.newDocumentBuilder().parse(new File(args[i]));
            String libPkg = lib.getDocumentElement().getAttribute("package");
            Element libApp = first(lib.getDocumentElement(), "application");
            if (libApp == null) continue;
            for (Element e : children(libApp)) {
                // A library name ".Sync" or "Sync" in package "com.lib" becomes "com.lib.Sync";
                // meta-data names are kept as written.
                String n = e.getTagName().equals("meta-data") ? e.getAttributeNS(A, "name") : qualify(e.getAttributeNS(A, "name"), libPkg);
                if (removed.contains(n)) continue;
                Element mine = byName.get(e.getTagName() + ":" + n);
                // For an element the app already has, only the library's meta-data children are
                // added; its attributes and other children are dropped.
                if (mine != null) {
                    for (Element m : children(e))
                        if (m.getTagName().equals("meta-data")) mine.appendChild(fix(app.importNode(m, true), pkg, libPkg));
                    continue;
                }
                Element c = (Element) fix(app.importNode(e, true), pkg, libPkg);
                if (!n.isEmpty()) c.setAttributeNS(A, "android:name", n);
                appApp.appendChild(c);
                // Indexing the copy makes a later library with the same element add its meta-data
                // here instead of a second element.
                byName.put(e.getTagName() + ":" + n, c);
            }
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(new File(args[1])));
    }

    static String qualify(String n, String libPkg) {
        // A leading dot or a name with no dot gets the package; a dotted name or an empty one is
        // returned unchanged.
        return n.startsWith(".") ? libPkg + n : (!n.isEmpty() && !n.contains(".") ? libPkg + "." + n : n);
    }

    /**
     * Works in place and recursively on an imported node, replacing the placeholder in every
     * attribute and qualifying android:name except on meta-data, action and category elements.
     */
    static Node fix(Node n, String pkg, String libPkg) {
        if (n instanceof Element) {
            NamedNodeMap at = ((Element) n).getAttributes();
            for (int i = 0; i < at.getLength(); i++) {
                Attr a = (Attr) at.item(i);
                a.setValue(a.getValue().replace("${applicationId}", pkg));
                if (A.equals(a.getNamespaceURI()) && a.getLocalName().equals("name") && !((Element) n).getTagName().equals("meta-data")
                        && !((Element) n).getTagName().equals("action") && !((Element) n).getTagName().equals("category"))
                    a.setValue(qualify(a.getValue(), libPkg));
            }
            for (Element c : children((Element) n)) fix(c, pkg, libPkg);
        }
        return n;
    }

    static Element first(Element p, String tag) {
        // Gives null when no child has the tag; children accepts that null.
        for (Element e : children(p)) if (e.getTagName().equals(tag)) return e;
        return null;
    }

    /**
     * A snapshot of element children only, skipping text and comments, so callers can remove or
     * append children while they loop over it.
     */
    static List<Element> children(Element p) {
        List<Element> l = new ArrayList<>();
        if (p == null) return l;
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }
}
