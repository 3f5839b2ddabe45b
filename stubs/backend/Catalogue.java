// Stand-in for the app's backend HTTP API (not the real service): a small local server with in-memory state, for tests and local runs.
// This part holds the seeded catalogue: regions, organisations, their card templates and member rosters.
package backend;

import java.time.LocalDate;
import java.util.*;

final class Catalogue {
    private Catalogue() { }

    static final class Org {
        String id, name, nicknames, type, city, state, zip, country, domain, phone, color;
        boolean sso;
        double lat, lng;  // where it stands, for searches near a position
        final Map<String, Template> templates = new LinkedHashMap<>();
        final List<Map<String, String>> roster = new ArrayList<>();
    }

    static final class Template {
        String id, name, title, kind, issuance, barcode, credentialKey, terms;
        boolean photo, signature, editable = true, forceSso, inviteOnly;
        List<FieldDef> fields = List.of(), authFields = List.of();
    }

    static final class FieldDef {
        String key, type, label, format;
        boolean required, editable, institution;
        int min, max;

        /** The field-type the app reads (picture, date, numeric, text); the position goes out as field-key. */
        String dataType() { return format.equals("image") ? "picture" : format.equals("date") || format.equals("numeric") ? format : "text"; }

        String tip() { return (required ? "Required. " : "") + (format.equals("date") ? "Format yyyy-MM-dd." : max > 0 ? "Up to " + max + " characters." : ""); }

        /** Error message for this value, or null when it is acceptable. */
        String check(String v) {
            v = v == null ? "" : v.trim();
            if (format.equals("date") && v.matches("\\d{4}-\\d{2}-\\d{2}T.*")) v = v.substring(0, 10);  // as fieldsJson hands it out
            if (v.isEmpty()) return required ? label + " is required." : null;
            if (v.length() < min) return label + " must have at least " + min + " characters.";
            if (max > 0 && v.length() > max) return label + " must have at most " + max + " characters.";
            switch (format) {
                case "email": return v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : label + " must be an e-mail address.";
                case "numeric": return v.matches("\\d+") ? null : label + " must contain digits only.";
                case "phone": return v.matches("\\+?[\\d ]{6,20}") ? null : label + " must be a phone number.";
                case "date":
                    try { return LocalDate.parse(v).isAfter(LocalDate.now()) ? label + " can't be in the future." : null; }
                    catch (RuntimeException e) { return label + " must be a date (yyyy-MM-dd)."; }
                default: return null;
            }
        }
    }

    /** key (stored name), position (the field-key the app reads), label, flags (r required, e editable, i filled by the institution), min, max, format (gives field-type). */
    static FieldDef f(String key, String type, String label, String flags, int min, int max, String format) {
        FieldDef d = new FieldDef();
        d.key = key; d.type = type; d.label = label; d.min = min; d.max = max; d.format = format;
        d.required = flags.contains("r"); d.editable = flags.contains("e"); d.institution = flags.contains("i");
        return d;
    }

    static Org org(BackendServer.Region r, String id, String name, String nick, String type, String city, String state, String zip,
                   String country, String domain, String color, boolean sso) {
        Org o = new Org();
        o.id = id; o.name = name; o.nicknames = nick; o.type = type; o.city = city; o.state = state; o.zip = zip; o.country = country;
        o.domain = domain; o.color = color; o.sso = sso; o.phone = "+1 555 0100";
        r.orgs.put(id, o);
        return o;
    }

    static Template template(Org o, String id, String name, String title, String kind, String issuance, String barcode, String credKey,
                             boolean photo, boolean signature) {
        Template t = new Template();
        t.id = id; t.name = name; t.title = title; t.kind = kind; t.issuance = issuance; t.barcode = barcode; t.credentialKey = credKey;
        t.photo = photo; t.signature = signature;
        t.terms = "By adding this card you agree that " + o.name + " may confirm the details you enter.";
        o.templates.put(id, t);
        return t;
    }

    static Map<String, String> member(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static void seed(BackendServer s) {
        BackendServer.Region us = new BackendServer.Region("us", "United States"), eu = new BackendServer.Region("eu", "Europe");
        s.regions.put(us.abbr, us);
        s.regions.put(eu.abbr, eu);

        Org nfu = org(us, "NFU", "Northfield University", "NFU, Northfield", "1", "Springfield", "IL", "62701", "US",
                "northfield.example", "#1E3A8A", true);
        Template stu = template(nfu, "NFU-STU", "Student ID", "Northfield Student ID", "student", "institution-issued", "code128", "student-id", true, true);
        stu.authFields = List.of(f("student-id", "sec-1", "Student ID", "re", 5, 5, "text"), f("last-name", "primary-1", "Last name", "re", 1, 40, "text"));
        stu.fields = List.of(f("photo", "thumb", "Thumb Image", "e", 0, 0, "image"), f("first-name", "primary-1", "First name", "ri", 1, 40, "text"),
                f("last-name", "sec-1", "Last name", "ri", 1, 40, "text"), f("student-id", "barcode-id", "Student ID", "ri", 5, 5, "text"),
                f("program", "sec-2", "Program", "ri", 0, 60, "text"), f("dob", "back-1", "Date of birth", "ri", 0, 10, "date"),
                f("preferred-name", "sec-3", "Preferred name", "e", 0, 30, "text"), f("email", "aux-1", "E-mail", "e", 0, 80, "email"));
        Template staff = template(nfu, "NFU-STAFF", "Staff Card", "Northfield Staff Card", "staff", "institution-issued", "qrcode", "staff-id", false, false);
        staff.forceSso = true;
        staff.editable = false;
        staff.authFields = List.of(f("staff-id", "sec-1", "Staff ID", "re", 5, 5, "text"));
        staff.fields = List.of(f("first-name", "primary-1", "First name", "ri", 1, 40, "text"), f("last-name", "sec-1", "Last name", "ri", 1, 40, "text"),
                f("staff-id", "barcode-id", "Staff ID", "i", 0, 5, "text"), f("email", "aux-1", "E-mail", "ri", 0, 80, "email"));
        nfu.lat = 39.7817; nfu.lng = -89.6501;
        nfu.roster.add(member("student-id", "S1001", "first-name", "Ana", "last-name", "Lee", "program", "Biology", "dob", "2001-04-12", "email", "ana.lee@northfield.example"));
        nfu.roster.add(member("student-id", "S1002", "first-name", "Ben", "last-name", "Kim", "program", "History", "dob", "2000-11-03", "email", "ben.kim@northfield.example"));
        nfu.roster.add(member("staff-id", "T2001", "first-name", "Carla", "last-name", "Diaz", "email", "carla.diaz@northfield.example"));

        Org rfc = org(us, "RFC", "Riverside Fitness Club", "Riverside Gym", "5", "Portland", "OR", "97201", "US", "riverside-fitness.example", "#C62828", false);
        rfc.lat = 45.5152; rfc.lng = -122.6784;
        Template mem = template(rfc, "RFC-MEM", "Membership Card", "Riverside Member", "membership", "self-issued", "qrcode", "member-email", false, false);
        mem.fields = List.of(f("photo", "thumb", "Thumb Image", "e", 0, 0, "image"), f("first-name", "primary-1", "First name", "re", 1, 40, "text"),
                f("last-name", "sec-1", "Last name", "re", 1, 40, "text"), f("member-email", "barcode-id", "E-mail", "re", 5, 80, "email"),
                f("phone", "sec-2", "Phone", "e", 7, 20, "phone"));

        Org hsd = org(us, "HSD", "Harbor School District", "Harbor Schools", "6", "Seattle", "WA", "98101", "US", "harbor-schools.example", "#00695C", false);
        hsd.lat = 47.6062; hsd.lng = -122.3321;
        Template parent = template(hsd, "HSD-PARENT", "Parent Pass", "Harbor Parent Pass", "visitor", "self-issued", "code39", "pass-number", false, false);
        parent.inviteOnly = true;
        parent.fields = List.of(f("first-name", "primary-1", "First name", "re", 1, 40, "text"), f("last-name", "sec-1", "Last name", "re", 1, 40, "text"),
                f("pass-number", "barcode-id", "Pass number", "re", 4, 8, "numeric"), f("student-name", "sec-2", "Student name", "re", 1, 60, "text"));

        Org lbg = org(eu, "LBG", "Lumen Business Group", "Lumen", "3", "Berlin", "BE", "10115", "DE", "lumen-group.example", "#6A1B9A", true);
        lbg.lat = 52.5200; lbg.lng = 13.4050;
        Template emp = template(lbg, "LBG-EMP", "Employee Badge", "Lumen Employee Badge", "employee", "institution-issued", "aztec", "employee-id", true, false);
        emp.authFields = List.of(f("employee-id", "sec-1", "Employee ID", "re", 5, 5, "text"), f("last-name", "primary-1", "Last name", "re", 1, 40, "text"));
        emp.fields = List.of(f("photo", "thumb", "Thumb Image", "e", 0, 0, "image"), f("first-name", "primary-1", "First name", "ri", 1, 40, "text"),
                f("last-name", "sec-1", "Last name", "ri", 1, 40, "text"), f("employee-id", "barcode-id", "Employee ID", "ri", 5, 5, "text"),
                f("department", "sec-2", "Department", "ri", 0, 40, "text"));
        lbg.roster.add(member("employee-id", "E3001", "first-name", "Mara", "last-name", "Vogel", "department", "Finance", "email", "mara.vogel@lumen-group.example"));

        Org mga = org(us, "MGA", "Maple Grove Academy", "Maple Grove", "6", "Madison", "WI", "53703", "US", "maple-grove.example", "#2E7D32", false);
        mga.lat = 43.0731; mga.lng = -89.4012;
        Template mstu = template(mga, "MGA-STU", "Student ID", "Maple Grove Student ID", "student", "institution-issued", "code128", "student-number", true, true);
        mstu.authFields = List.of(f("student-number", "sec-1", "Student number", "re", 5, 5, "text"), f("last-name", "primary-1", "Last name", "re", 1, 40, "text"));
        mstu.fields = List.of(f("photo", "thumb", "Thumb Image", "re", 0, 0, "image"), f("first-name", "primary-1", "First name", "ri", 1, 40, "text"),
                f("last-name", "sec-1", "Last name", "ri", 1, 40, "text"), f("student-number", "barcode-id", "Student number", "ri", 5, 5, "text"),
                f("grade", "sec-2", "Grade", "ri", 0, 20, "text"), f("preferred-name", "sec-3", "Preferred name", "e", 0, 30, "text"),
                f("email", "aux-1", "E-mail", "e", 0, 80, "email"));
        Template lib = template(mga, "MGA-LIB", "Library Card", "Maple Grove Library Card", "library", "self-issued", "code39", "library-number", false, false);
        lib.fields = List.of(f("first-name", "primary-1", "First name", "re", 1, 40, "text"), f("last-name", "sec-1", "Last name", "re", 1, 40, "text"),
                f("library-number", "barcode-id", "Library number", "re", 6, 8, "numeric"), f("birth-date", "back-1", "Date of birth", "e", 0, 10, "date"),
                f("phone", "sec-2", "Phone", "e", 7, 20, "phone"));
        Template mstaff = template(mga, "MGA-STAFF", "Staff Badge", "Maple Grove Staff Badge", "staff", "institution-issued", "qrcode", "staff-number", false, false);
        mstaff.inviteOnly = true;
        mstaff.fields = List.of(f("first-name", "primary-1", "First name", "re", 1, 40, "text"), f("last-name", "sec-1", "Last name", "re", 1, 40, "text"),
                f("staff-number", "barcode-id", "Staff number", "re", 4, 8, "numeric"));
        mga.roster.add(member("student-number", "M4001", "first-name", "Ana", "last-name", "Lee", "grade", "Grade 11", "email", "ana.lee@maple-grove.example"));

        Org ohc = org(us, "OHC", "Orchard Health", "Orchard Clinic", "3", "Columbus", "OH", "43215", "US", "orchard-health.example", "#AD1457", true);
        ohc.lat = 39.9612; ohc.lng = -82.9988;
        Template oh = template(ohc, "OHC-STAFF", "Staff Badge", "Orchard Health Staff Badge", "staff", "institution-issued", "qrcode", "staff-number", false, false);
        oh.authFields = List.of(f("staff-number", "sec-1", "Staff number", "re", 5, 5, "text"));
        oh.fields = List.of(f("first-name", "primary-1", "First name", "ri", 1, 40, "text"), f("last-name", "sec-1", "Last name", "ri", 1, 40, "text"),
                f("staff-number", "barcode-id", "Staff number", "ri", 5, 5, "text"), f("department", "sec-2", "Department", "ri", 0, 40, "text"));
        ohc.roster.add(member("staff-number", "H5001", "first-name", "Ana", "last-name", "Lee", "department", "Radiology", "email", "ana.lee@orchard-health.example"));

        Org asc = org(eu, "ASC", "Aurora Sports Club", "Aurora", "5", "Munich", "BY", "80331", "DE", "aurora-sports.example", "#EF6C00", false);
        asc.lat = 48.1351; asc.lng = 11.5820;
        Template amem = template(asc, "ASC-MEM", "Club Card", "Aurora Club Card", "membership", "self-issued", "qrcode", "member-number", false, false);
        amem.fields = List.of(f("first-name", "primary-1", "First name", "re", 1, 40, "text"), f("last-name", "sec-1", "Last name", "re", 1, 40, "text"),
                f("member-number", "barcode-id", "Member number", "re", 4, 8, "numeric"));

        // Community colleges across the country: more results than one page of the directory holds.
        String[] towns = {"Ashford", "Brookline", "Cedar Falls", "Dover", "Elmwood", "Fairview", "Glenwood", "Hillcrest", "Irvington",
                "Jasper", "Kingston", "Linden"};
        for (int n = 0; n < towns.length; n++) {
            Org cc = org(us, "CC" + (n + 1), towns[n] + " Community College", towns[n] + " CC", "1", towns[n], "OH", "43" + (100 + n * 7), "US",
                    towns[n].toLowerCase().replace(' ', '-') + "-cc.example", "#37474F", false);
            cc.lat = 40.0 + n * 0.3; cc.lng = -83.0 - n * 0.3;
            Template card = template(cc, cc.id + "-STU", "Student Card", towns[n] + " Student Card", "student", "self-issued", "qrcode", "student-number", false, false);
            card.fields = List.of(f("first-name", "primary-1", "First name", "re", 1, 40, "text"), f("last-name", "sec-1", "Last name", "re", 1, 40, "text"),
                    f("student-number", "barcode-id", "Student number", "re", 4, 10, "numeric"));
        }
    }
}
