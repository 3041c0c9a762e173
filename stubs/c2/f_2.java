// Stand-in for a library's plain type under a short name.
package c2;

public final class f_2 {
}
