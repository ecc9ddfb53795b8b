/*
 * Maps this module's six layout resources to their generated data-binding classes. The lookup
 * table turns a layout resource ID into a small local key. getDataBinder checks the root view's
 * tag against the expected layout tag string before it builds the matching binding.
 * collectDependencies lists the mappers of other modules, which handle layouts not known here. The
 * array overload validates a tag but never builds a binding.
 */
package com.belnovo.diodos;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.app.NavUtilsMerged;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.databinding.DesignAccessControlBindingImpl;
import com.belnovo.diodos.databinding.DesignLogcatBindingImpl;
import com.belnovo.diodos.databinding.DesignLogsBindingImpl;
import com.belnovo.diodos.databinding.DesignSecuritySettingsBindingImpl;
import com.belnovo.diodos.databinding.DesignSettingsOverideBindingImpl;
import com.belnovo.diodos.databinding.FlyDesignMainBindingBindingImpl;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.view.BlurEngineLayout;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Keys are R.layout IDs and values are the switch cases 1 to 6. SparseIntArray.get returns 0 for
   * an absent key, so 0 means the layout is not one of these six.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(6);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.design_access_control, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.design_logcat, 2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.design_logs, 3);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.design_security_settings, 4);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.design_settings_overide, 5);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fly_design_main_binding, 6);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // The capacity of 6 matches the six dependency mappers added below.
    ArrayList result = new ArrayList(6);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.common.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.core.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.design.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.service.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.store.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout from another module the lookup yields 0, so the method skips straight to
    // returning null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root carries no tag is treated as a hard error, not as a miss.
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case  1: {
          // Each case accepts only its exact layout tag string; any other tag throws
          // IllegalArgumentException instead of returning null.
          if ("layout/design_access_control_0".equals(tag)) {
            return new DesignAccessControlBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for design_access_control is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/design_logcat_0".equals(tag)) {
            return new DesignLogcatBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for design_logcat is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/design_logs_0".equals(tag)) {
            return new DesignLogsBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for design_logs is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/design_security_settings_0".equals(tag)) {
            return new DesignSecuritySettingsBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for design_security_settings is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/design_settings_overide_0".equals(tag)) {
            return new DesignSettingsOverideBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for design_settings_overide is invalid. Received: " + tag);
        }
        case  6: {
          if (!"layout/fly_design_main_binding_0".equals(tag)) {
            throw new IllegalArgumentException("The tag for fly_design_main_binding is invalid. Received: " + tag);
          }
          // The binding class maps the views, checks the included navigation's children and
          // requests the first rebind itself.
          return new FlyDesignMainBindingBindingImpl(view);
        }
      }
    }
    // Reached only for layouts outside this module's lookup table.
    return null;
  }

  /**
   * The multi-root overload handles none of these layouts. After its checks it always returns
   * null, and the empty-array test runs first so views[0] is never read from an empty array.
   */
  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if (views.length == 0) {
      return null;
    }
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  /**
   * Maps a root tag such as "layout/design_logs_0" back to its layout id; 0 for any other tag.
   */
  @Override
  public final int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    switch (tag) {
      case "layout/design_access_control_0": return R.layout.design_access_control;
      case "layout/design_logcat_0": return R.layout.design_logcat;
      case "layout/design_logs_0": return R.layout.design_logs;
      case "layout/design_security_settings_0": return R.layout.design_security_settings;
      case "layout/design_settings_overide_0": return R.layout.design_settings_overide;
      case "layout/fly_design_main_binding_0": return R.layout.fly_design_main_binding;
    }
    return 0;
  }

  @Override
  public final String convertBrIdToString(int localId) {
    return null;
  }
}
