/*
 * Resolves a layout resource id plus its inflated root view to the matching ViewDataBinding for
 * this module's layouts. The layout id is first translated through INTERNAL_LAYOUT_ID_LOOKUP to a
 * small local index. The root view's tag is then checked against the single expected tag for that
 * layout before the binding is built. An unknown layout yields null, while a known layout with a
 * missing or wrong tag throws. collectDependencies lists the mappers of other modules and of the
 * base adapters, which cover layouts outside this table.
 */
package com.belnovo.diodos.design;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belnovo.diodos.design.databinding.AdapterEditableTextListBindingImpl;
import com.belnovo.diodos.design.databinding.AdapterEditableTextMapBindingImpl;
import com.belnovo.diodos.design.databinding.AdapterLogFileBindingImpl;
import com.belnovo.diodos.design.databinding.AdapterLogMessageBindingImpl;
import com.belnovo.diodos.design.databinding.AdapterSideloadProviderBindingImpl;
import com.belnovo.diodos.design.databinding.CommonRecyclerListBindingImpl;
import com.belnovo.diodos.design.databinding.ComponentActionLabelBindingImpl;
import com.belnovo.diodos.design.databinding.ComponentActionTextFieldBindingImpl;
import com.belnovo.diodos.design.databinding.ComponentLargeActionLabelBindingImpl;
import com.belnovo.diodos.design.databinding.DesignSettingsCommonBindingImpl;
import com.belnovo.diodos.design.databinding.DialogDesignConfirmBindingImpl;
import com.belnovo.diodos.design.databinding.DialogDesignInputBindingImpl;
import com.belnovo.diodos.design.databinding.DialogEditableMapTextFieldBindingImpl;
import com.belnovo.diodos.design.databinding.DialogFetchStatusBindingImpl;
import com.belnovo.diodos.design.databinding.DialogPreferenceListBindingImpl;
import com.belnovo.diodos.design.databinding.DialogSearchBindingImpl;
import com.belnovo.diodos.design.databinding.DialogTextFieldBindingImpl;
import com.belnovo.diodos.design.databinding.PreferenceCategoryBindingImpl;
import com.belnovo.diodos.design.databinding.PreferenceClickableBindingImpl;
import com.belnovo.diodos.design.databinding.PreferenceSwitchBindingImpl;
import com.belnovo.diodos.design.databinding.PreferenceTipsBindingImpl;
import com.belnovo.diodos.meta.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local indices run from 1 to 21 with no gaps. 0 is kept free because SparseIntArray.get returns
   * 0 for a missing key, and getDataBinder treats 0 as a layout that is not in this table.
   */
  final static int LAYOUT_ADAPTEREDITABLETEXTLIST = 1;

  final static int LAYOUT_ADAPTEREDITABLETEXTMAP = 2;

  final static int LAYOUT_ADAPTERLOGFILE = 3;

  final static int LAYOUT_ADAPTERLOGMESSAGE = 4;

  final static int LAYOUT_ADAPTERSIDELOADPROVIDER = 5;

  final static int LAYOUT_COMMONRECYCLERLIST = 6;

  final static int LAYOUT_COMPONENTACTIONLABEL = 7;

  final static int LAYOUT_COMPONENTACTIONTEXTFIELD = 8;

  final static int LAYOUT_COMPONENTLARGEACTIONLABEL = 9;

  final static int LAYOUT_DESIGNSETTINGSCOMMON = 10;

  final static int LAYOUT_DIALOGDESIGNCONFIRM = 11;

  final static int LAYOUT_DIALOGDESIGNINPUT = 12;

  final static int LAYOUT_DIALOGEDITABLEMAPTEXTFIELD = 13;

  final static int LAYOUT_DIALOGFETCHSTATUS = 14;

  final static int LAYOUT_DIALOGPREFERENCELIST = 15;

  final static int LAYOUT_DIALOGSEARCH = 16;

  final static int LAYOUT_DIALOGTEXTFIELD = 17;

  final static int LAYOUT_PREFERENCECATEGORY = 18;

  final static int LAYOUT_PREFERENCECLICKABLE = 19;

  final static int LAYOUT_PREFERENCESWITCH = 20;

  final static int LAYOUT_PREFERENCETIPS = 21;

  /**
   * The initial capacity of 21 matches the number of entries put in the static block. Adding a
   * layout means adding a constant, a put here and a case in getDataBinder.
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(21);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_editable_text_list, LAYOUT_ADAPTEREDITABLETEXTLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_editable_text_map, LAYOUT_ADAPTEREDITABLETEXTMAP);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_log_file, LAYOUT_ADAPTERLOGFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_log_message, LAYOUT_ADAPTERLOGMESSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.adapter_sideload_provider, LAYOUT_ADAPTERSIDELOADPROVIDER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.common_recycler_list, LAYOUT_COMMONRECYCLERLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.component_action_label, LAYOUT_COMPONENTACTIONLABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.component_action_text_field, LAYOUT_COMPONENTACTIONTEXTFIELD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.component_large_action_label, LAYOUT_COMPONENTLARGEACTIONLABEL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.design_settings_common, LAYOUT_DESIGNSETTINGSCOMMON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_design_confirm, LAYOUT_DIALOGDESIGNCONFIRM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_design_input, LAYOUT_DIALOGDESIGNINPUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_editable_map_text_field, LAYOUT_DIALOGEDITABLEMAPTEXTFIELD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_fetch_status, LAYOUT_DIALOGFETCHSTATUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_preference_list, LAYOUT_DIALOGPREFERENCELIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_search, LAYOUT_DIALOGSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_text_field, LAYOUT_DIALOGTEXTFIELD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.preference_category, LAYOUT_PREFERENCECATEGORY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.preference_clickable, LAYOUT_PREFERENCECLICKABLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.preference_switch, LAYOUT_PREFERENCESWITCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.preference_tips, LAYOUT_PREFERENCETIPS);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // The capacity of 5 matches the five mappers added below. The list is rebuilt on every call.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(5);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.common.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.core.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.service.DataBinderMapperImpl());
    result.add(new com.belnovo.diodos.store.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Example: a layout id absent from the table gives 0, skips the whole block and returns null,
    // while dialog_search gives 16 and reaches its own case.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag must be present before any case runs, so a null tag throws RuntimeException even
      // for a known layout.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ADAPTEREDITABLETEXTLIST: {
          // Each case accepts only the exact tag string for its layout. Any other tag, including
          // one from a different layout, throws IllegalArgumentException that includes the
          // received value.
          if ("layout/adapter_editable_text_list_0".equals(tag)) {
            return new AdapterEditableTextListBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for adapter_editable_text_list is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTEREDITABLETEXTMAP: {
          if ("layout/adapter_editable_text_map_0".equals(tag)) {
            return new AdapterEditableTextMapBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for adapter_editable_text_map is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERLOGFILE: {
          if ("layout/adapter_log_file_0".equals(tag)) {
            return new AdapterLogFileBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for adapter_log_file is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERLOGMESSAGE: {
          if ("layout/adapter_log_message_0".equals(tag)) {
            return new AdapterLogMessageBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for adapter_log_message is invalid. Received: " + tag);
        }
        case  LAYOUT_ADAPTERSIDELOADPROVIDER: {
          if ("layout/adapter_sideload_provider_0".equals(tag)) {
            return new AdapterSideloadProviderBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for adapter_sideload_provider is invalid. Received: " + tag);
        }
        case  LAYOUT_COMMONRECYCLERLIST: {
          if ("layout/common_recycler_list_0".equals(tag)) {
            return new CommonRecyclerListBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for common_recycler_list is invalid. Received: " + tag);
        }
        case  LAYOUT_COMPONENTACTIONLABEL: {
          if ("layout/component_action_label_0".equals(tag)) {
            return new ComponentActionLabelBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for component_action_label is invalid. Received: " + tag);
        }
        case  LAYOUT_COMPONENTACTIONTEXTFIELD: {
          if ("layout/component_action_text_field_0".equals(tag)) {
            return new ComponentActionTextFieldBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for component_action_text_field is invalid. Received: " + tag);
        }
        case  LAYOUT_COMPONENTLARGEACTIONLABEL: {
          if ("layout/component_large_action_label_0".equals(tag)) {
            return new ComponentLargeActionLabelBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for component_large_action_label is invalid. Received: " + tag);
        }
        case  LAYOUT_DESIGNSETTINGSCOMMON: {
          if ("layout/design_settings_common_0".equals(tag)) {
            return new DesignSettingsCommonBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for design_settings_common is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGDESIGNCONFIRM: {
          if ("layout/dialog_design_confirm_0".equals(tag)) {
            return new DialogDesignConfirmBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_design_confirm is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGDESIGNINPUT: {
          if ("layout/dialog_design_input_0".equals(tag)) {
            return new DialogDesignInputBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_design_input is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGEDITABLEMAPTEXTFIELD: {
          if ("layout/dialog_editable_map_text_field_0".equals(tag)) {
            return new DialogEditableMapTextFieldBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_editable_map_text_field is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGFETCHSTATUS: {
          if ("layout/dialog_fetch_status_0".equals(tag)) {
            return new DialogFetchStatusBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_fetch_status is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGPREFERENCELIST: {
          if ("layout/dialog_preference_list_0".equals(tag)) {
            return new DialogPreferenceListBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_preference_list is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSEARCH: {
          if ("layout/dialog_search_0".equals(tag)) {
            return new DialogSearchBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_search is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGTEXTFIELD: {
          if ("layout/dialog_text_field_0".equals(tag)) {
            return new DialogTextFieldBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for dialog_text_field is invalid. Received: " + tag);
        }
        case  LAYOUT_PREFERENCECATEGORY: {
          if ("layout/preference_category_0".equals(tag)) {
            return new PreferenceCategoryBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for preference_category is invalid. Received: " + tag);
        }
        case  LAYOUT_PREFERENCECLICKABLE: {
          if ("layout/preference_clickable_0".equals(tag)) {
            return new PreferenceClickableBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for preference_clickable is invalid. Received: " + tag);
        }
        case  LAYOUT_PREFERENCESWITCH: {
          if ("layout/preference_switch_0".equals(tag)) {
            return new PreferenceSwitchBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for preference_switch is invalid. Received: " + tag);
        }
        case  LAYOUT_PREFERENCETIPS: {
          if ("layout/preference_tips_0".equals(tag)) {
            return new PreferenceTipsBindingImpl(view);
          }
          throw new IllegalArgumentException("The tag for preference_tips is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout is not in the table, since every known index has a case that
    // either returns or throws.
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // An empty array returns null before views[0] is read, which avoids an index error.
    if(views.length == 0) {
      return null;
    }
    // Known layouts still get the tag check on the first view, but no multi-root binding is built
    // here. Past this check the method always returns null.
    if(INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0 && views[0].getTag() == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  /**
   * Maps a root tag such as "layout/dialog_search_0" back to its layout id; 0 for any other tag.
   */
  @Override
  public final int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    switch (tag) {
      case "layout/adapter_editable_text_list_0": return R.layout.adapter_editable_text_list;
      case "layout/adapter_editable_text_map_0": return R.layout.adapter_editable_text_map;
      case "layout/adapter_log_file_0": return R.layout.adapter_log_file;
      case "layout/adapter_log_message_0": return R.layout.adapter_log_message;
      case "layout/adapter_sideload_provider_0": return R.layout.adapter_sideload_provider;
      case "layout/common_recycler_list_0": return R.layout.common_recycler_list;
      case "layout/component_action_label_0": return R.layout.component_action_label;
      case "layout/component_action_text_field_0": return R.layout.component_action_text_field;
      case "layout/component_large_action_label_0": return R.layout.component_large_action_label;
      case "layout/design_settings_common_0": return R.layout.design_settings_common;
      case "layout/dialog_design_confirm_0": return R.layout.dialog_design_confirm;
      case "layout/dialog_design_input_0": return R.layout.dialog_design_input;
      case "layout/dialog_editable_map_text_field_0": return R.layout.dialog_editable_map_text_field;
      case "layout/dialog_fetch_status_0": return R.layout.dialog_fetch_status;
      case "layout/dialog_preference_list_0": return R.layout.dialog_preference_list;
      case "layout/dialog_search_0": return R.layout.dialog_search;
      case "layout/dialog_text_field_0": return R.layout.dialog_text_field;
      case "layout/preference_category_0": return R.layout.preference_category;
      case "layout/preference_clickable_0": return R.layout.preference_clickable;
      case "layout/preference_switch_0": return R.layout.preference_switch;
      case "layout/preference_tips_0": return R.layout.preference_tips;
    }
    return 0;
  }

  /**
   * No layout of this module declares variables that are looked up by name.
   */
  @Override
  public final String convertBrIdToString(int localId) {
    return null;
  }
}
