// Stand-in for a library's constraint listener under a short name.
package i0;

public class b_2 {
}
