// Stand-in for a library's plain holder type under a short name.
package B1;

public final class c_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }
}
