package api.regions;

import java.util.List;
import ka.a_2;
import ka.c_2;

/**
 * Response listing the region registrations.
 */
public final class RegistrationsResponse  {

    /**
     * Not Parcelable. It holds status, code, message and the registrations list, all exposed
     * through getters only.
     */
    @a_2
    @c_2(value = "status")
    private String status ;

    @a_2
    @c_2(value = "code")
    private String code ;

    @a_2
    @c_2(value = "message")
    private String message ;

    @a_2
    @c_2(value = "registrations")
    private List<Registration> registrations ;

    @a_2
    @c_2(value = "error-message")
    private String errorMessage;

    @a_2
    @c_2(value = "error-code")
    private String errorCode;

    // Getters
    public final String getCode() {
        return this.code;
    }
    public final String getMessage() {
        return this.message;
    }
    public final List<Registration> getRegistrations() {
        return this.registrations;
    }
    public final String getStatus() {
        return this.status;
    }
}
