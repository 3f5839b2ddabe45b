package api.regions;

/**
 * The data block of a get-registered-regions answer. No caller reads it.
 */
public final class ResponseData {
}
