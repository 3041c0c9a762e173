// Stand-in for a library's constraint controller under a short name, holding its tracker.
package i0;

public final class d_2 {
    public final j0.f_2 a;

    public d_2(j0.f_2 a) {
        this.a = a;
    }
}
