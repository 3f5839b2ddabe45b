/*
 * Two int constants, which javac inlines into every class that reads them.
 */
package resids;

public final class DimenIds {
    public static final int firstDimenId = 2131165281;
    public static final int secondDimenId = 2131165282;

}
