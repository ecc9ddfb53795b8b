/*
 * The component interface that the data-binding compiler generates for every app. This app's
 * binding adapters are all static, so the component declares no adapter getters; the bindings
 * and DataBindingUtil pass it through as the optional bindingComponent argument.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
