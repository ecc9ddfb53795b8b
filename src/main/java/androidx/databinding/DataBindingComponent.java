/*
 * The component interface the data-binding compiler generates for the app: it lists one getter per
 * class that holds instance binding adapters. No layout here uses instance adapters, so it is
 * empty; bindings are built with a null component.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
