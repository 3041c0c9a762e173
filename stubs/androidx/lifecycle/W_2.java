// Stand-in for a library's owner type under a short name: an owner of view models.
package androidx.lifecycle;

public interface W_2 extends ViewModelStoreOwner {
}
