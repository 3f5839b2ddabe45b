/*
 * Single-method contract for anything that can report an integer code.
 */
package app.idcard;

public interface StatusCodeProvider {
    int getCode();
}
