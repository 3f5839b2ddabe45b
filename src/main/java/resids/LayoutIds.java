/*
 * Three int constants, inlined by javac into reading classes, so changing a value requires
 * recompiling those classes.
 */
package resids;

public final class LayoutIds {
    public static final int firstLayoutId = 2130968627;
    public static final int secondLayoutId = 2130969183;
    public static final int thirdLayoutId = 2130969394;

}
