/*
 * The app-level mapper that DataBindingUtil instantiates by this exact name: it merges the app's
 * root mapper, which in turn lists the design, common, core, service and store mappers and the
 * base adapters one.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.belnovo.diodos.DataBinderMapperImpl());
  }
}
