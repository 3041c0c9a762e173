// Stand-in for a library's plain type under a short name.
package h0;

public final class c_2 {
}
