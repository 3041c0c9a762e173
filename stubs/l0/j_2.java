// Stand-in for a library's work id under a short name.
package l0;

public final class j_2 {
    public final String id;

    public j_2(String id) {
        this.id = id;
    }
}
