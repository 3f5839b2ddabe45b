package app.jwt;

import java.util.LinkedHashMap;

/** Told once the requested identity fields have been matched against the stored data. */
public interface DetailsView {
    void onDetailsParsed(LinkedHashMap<String, Object> linkedValues, LinkedHashMap<String, Object> cardValues, boolean hasCard, boolean allResponded);
}
