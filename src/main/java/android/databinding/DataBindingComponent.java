package android.databinding;

/**
 * The data-binding component that the layouts' bindings receive. Only static binding adapters are used, so it
 * carries no members.
 */
public interface DataBindingComponent {
}
