// Stand-in for a library's execution listener under a short name.
package d0;

public interface c_2 {
    void e(l0.j_2 id, boolean needsReschedule);
}
