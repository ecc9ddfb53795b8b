/*
 * Builds and runs a popup options menu for an app list: select all, none, invert or smart, a
 * system-apps toggle, a sort-order choice with a reverse toggle, and import and export. The
 * constructor inflates the layout, checks that each needed child view exists, wraps the views in a
 * PopupMenuAccessControlBinding and attaches the click handlers. Setting changes are written to
 * UiStore first, and then a ReloadApps request is posted on the shared requests channel. One-shot
 * actions post their own request and close the popup. updateSortSelection is the one place that
 * maps the stored sort back onto the four radio buttons; it runs once at construction and again
 * after each sort click.
 */
package com.belnovo.diodos.design.component;

import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import kotlin.NoWhenBranchMatchedException;

import com.belnovo.diodos.AccessControlActivity;
import com.belnovo.diodos.databinding.PopupMenuAccessControlBinding;
import com.belnovo.diodos.design.AccessControlDesign;
import com.belnovo.diodos.design.util.I18nKt;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.store.UiStore;
import com.belnovo.diodos.store.model.AppInfoSort;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;

import kotlinx.coroutines.channels.SendChannel;

/**
 * Holds one inflated popup and its handlers. An instance is tied to the activity passed in, and
 * every handler reaches its views through the binding field rather than through constructor
 * locals.
 */
public final class DiodosPopupMenu {
   public final View anchorView;
   /**
    * Holds the stored sort order, reverse flag and system-app flag. The constructor reads it to
    * set the initial control states, and the sort, system-app and reverse handlers read and write
    * it on every click.
    */
   public final UiStore uiStore;
   /**
    * Every menu action ends in a trySend_JP2dKIU of one AccessControlDesign$Request value on this
    * channel. Whatever reads the channel does the real work (selection changes, reloads, import,
    * export); this class only posts the requests.
    */
   public final SendChannel requests;
   /**
    * Assigned before any listener is attached, so handlers that reach through
    * DiodosPopupMenu.this.binding always find it set.
    */
   public final PopupMenuAccessControlBinding binding;
   /**
    * Created once in the constructor. dismiss() closes it, and the one-shot action handlers call
    * dismiss() right after posting their request.
    */
   public final PopupWindow popupWindow;

   /**
    * Does all setup. On normal return the checkbox and radio states match UiStore. If a required
    * view is missing, the constructor throws instead.
    */
   public DiodosPopupMenu(
         AccessControlActivity context, View anchorView, UiStore uiStore, SendChannel requests) {
      this.anchorView = anchorView;
      this.uiStore = uiStore;
      this.requests = requests;

      View popupView = LayoutInflater.from(context).inflate(R.layout.popup_menu_access_control, null, false);
      // Each lookup below follows the same pattern: if the view is absent, a NullPointerException
      // is thrown whose message includes the resource name of the missing ID. A layout that drops
      // any of these IDs therefore fails when the popup is built, not later when a handler touches
      // the view.
      MaterialCheckBox checkboxSortReverse = (MaterialCheckBox) ViewBindings.findChildViewById(popupView, R.id.checkbox_sort_reverse);
      if (checkboxSortReverse == null) {
         // getResourceName turns the numeric ID into its full resource name, so the error names
         // the exact view the layout lacks.
         throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.checkbox_sort_reverse)));
      } else {
         MaterialCheckBox checkboxSystemApps = (MaterialCheckBox) ViewBindings.findChildViewById(popupView, R.id.checkbox_system_apps);
         if (checkboxSystemApps == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.checkbox_system_apps)));
         } else {
            TextView menuExport = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_export);
            if (menuExport == null) {
               throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_export)));
            } else {
               TextView menuExternalHeader = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_external_header);
               if (menuExternalHeader == null) {
                  throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_external_header)));
               } else {
                  TextView menuFilterHeader = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_filter_header);
                  if (menuFilterHeader == null) {
                     throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_filter_header)));
                  } else {
                     TextView menuImport = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_import);
                     if (menuImport == null) {
                        throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_import)));
                     } else {
                        TextView menuSelectAll = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_select_all);
                        if (menuSelectAll == null) {
                           throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_select_all)));
                        } else {
                           TextView menuSelectInvert = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_select_invert);
                           if (menuSelectInvert == null) {
                              throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_select_invert)));
                           } else {
                              TextView menuSelectNone = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_select_none);
                              if (menuSelectNone == null) {
                                 throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_select_none)));
                              } else {
                                 TextView menuSelectSmart = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_select_smart);
                                 if (menuSelectSmart == null) {
                                    throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_select_smart)));
                                 } else {
                                    TextView menuSortHeader = (TextView) ViewBindings.findChildViewById(popupView, R.id.menu_sort_header);
                                    if (menuSortHeader == null) {
                                       throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_sort_header)));
                                    } else {
                                       LinearLayout menuSortInstallTime = (LinearLayout) ViewBindings.findChildViewById(popupView, R.id.menu_sort_install_time);
                                       if (menuSortInstallTime == null) {
                                          throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_sort_install_time)));
                                       } else {
                                          LinearLayout menuSortName = (LinearLayout) ViewBindings.findChildViewById(popupView, R.id.menu_sort_name);
                                          if (menuSortName == null) {
                                             throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_sort_name)));
                                          } else {
                                             LinearLayout menuSortPackage = (LinearLayout) ViewBindings.findChildViewById(popupView, R.id.menu_sort_package);
                                             if (menuSortPackage == null) {
                                                throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_sort_package)));
                                             } else {
                                                LinearLayout menuSortReverse = (LinearLayout) ViewBindings.findChildViewById(popupView, R.id.menu_sort_reverse);
                                                if (menuSortReverse == null) {
                                                   throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_sort_reverse)));
                                                } else {
                                                   LinearLayout menuSortUpdateTime = (LinearLayout) ViewBindings.findChildViewById(popupView, R.id.menu_sort_update_time);
                                                   if (menuSortUpdateTime == null) {
                                                      throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_sort_update_time)));
                                                   } else {
                                                      LinearLayout menuSystemApps = (LinearLayout) ViewBindings.findChildViewById(popupView, R.id.menu_system_apps);
                                                      if (menuSystemApps == null) {
                                                         throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.menu_system_apps)));
                                                      } else {
                                                         MaterialRadioButton radioSortInstallTime = (MaterialRadioButton) ViewBindings.findChildViewById(popupView, R.id.radio_sort_install_time);
                                                         if (radioSortInstallTime == null) {
                                                            throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.radio_sort_install_time)));
                                                         } else {
                                                            MaterialRadioButton radioSortName = (MaterialRadioButton) ViewBindings.findChildViewById(popupView, R.id.radio_sort_name);
                                                            if (radioSortName == null) {
                                                               throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.radio_sort_name)));
                                                            } else {
                                                               MaterialRadioButton radioSortPackage = (MaterialRadioButton) ViewBindings.findChildViewById(popupView, R.id.radio_sort_package);
                                                               if (radioSortPackage == null) {
                                                                  throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.radio_sort_package)));
                                                               } else {
                                                                  MaterialRadioButton radioSortUpdateTime = (MaterialRadioButton) ViewBindings.findChildViewById(popupView, R.id.radio_sort_update_time);
                                                                  if (radioSortUpdateTime == null) {
                                                                     throw new NullPointerException("Missing required view with ID: ".concat(popupView.getResources().getResourceName(R.id.radio_sort_update_time)));
                                                                  } else {
                                                                     // The argument order must match the binding's
                                                                     // constructor parameters. Swapping two views of the
                                                                     // same type here would compile but wire a handler to
                                                                     // the wrong control.
                                                                     PopupMenuAccessControlBinding binding_ = new PopupMenuAccessControlBinding((LinearLayout) popupView, checkboxSortReverse, checkboxSystemApps, menuExport, menuImport, menuSelectAll, menuSelectInvert, menuSelectNone, menuSelectSmart, menuSortInstallTime, menuSortName, menuSortPackage, menuSortReverse, menuSortUpdateTime, menuSystemApps, radioSortInstallTime, radioSortName, radioSortPackage, radioSortUpdateTime);
                                                                     this.binding = binding_;

                                                                     // -2 is the platform's WRAP_CONTENT, so the window
                                                                     // sizes itself to the inflated menu in both
                                                                     // directions. The final true makes the window
                                                                     // focusable from the start.
                                                                     PopupWindow popupWindow = new PopupWindow(popupView, -2, -2, true);
                                                                     popupWindow.setBackgroundDrawable(null);
                                                                     // Together with focusability, outside touches are
                                                                     // delivered to the popup window, so a tap beside the
                                                                     // menu can close it.
                                                                     popupWindow.setOutsideTouchable(true);
                                                                     popupWindow.setFocusable(true);
                                                                     // Uses the app's PopupMenuAnimation style for how
                                                                     // the window appears and disappears.
                                                                     popupWindow.setAnimationStyle(R.style.PopupMenuAnimation);
                                                                     popupWindow.setElevation(12.0F);
                                                                     this.popupWindow = popupWindow;
                                                                     RadioGroup radioGroupSort = new RadioGroup(context);
                                                                     radioGroupSort.setOrientation(LinearLayout.VERTICAL);

                                                                     // Tinting is optional. If anything in this block
                                                                     // throws, the popup is still built with the default
                                                                     // control colours and only a warning is logged.
                                                                     try {
                                                                        int primaryColor = I18nKt.getPrimaryColor(context);
                                                                        int[] colors = new int[]{primaryColor, primaryColor};
                                                                        // The two state specs are a checked state and an
                                                                        // empty spec, and the empty spec matches any state.
                                                                        // Both map to the primary colour, so checked and
                                                                        // unchecked controls get the same tint. For example,
                                                                        // an unchecked checkbox fails the first spec,
                                                                        // matches the empty one, and still gets
                                                                        // primaryColor.
                                                                        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[0]};
                                                                        ColorStateList tintList = new ColorStateList(states, colors);
                                                                        // The same tint list object is shared by all six
                                                                        // controls; none of them changes it after this
                                                                        // point.
                                                                        binding_.checkboxSystemApps.setButtonTintList(tintList);
                                                                        binding_.radioSortName.setButtonTintList(tintList);
                                                                        binding_.radioSortPackage.setButtonTintList(tintList);
                                                                        binding_.radioSortInstallTime.setButtonTintList(tintList);
                                                                        binding_.radioSortUpdateTime.setButtonTintList(tintList);
                                                                        binding_.checkboxSortReverse.setButtonTintList(tintList);
                                                                     } catch (Exception e) {
                                                                        // Logs under the tag DiodosPopupMenu with the
                                                                        // exception attached, so the cause can be traced
                                                                        // without crashing the menu.
                                                                        Log.w("DiodosPopupMenu", "Failed to apply theme color to popup controls", e);
                                                                     }

                                                                     // The sort radio buttons are not in a RadioGroup, so keep only one checked by hand
                                                                     binding_.radioSortName.setOnCheckedChangeListener(
                                                                           new CompoundButton.OnCheckedChangeListener() {
                                                                              // Checking the name button unchecks the other three.
                                                                              // Those setChecked(false) calls fire the other
                                                                              // listeners with isChecked false, which do nothing,
                                                                              // so the buttons cannot trigger one another in a
                                                                              // loop.
                                                                              public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                                                 if (isChecked) {
                                                                                    DiodosPopupMenu.this.binding.radioSortPackage.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortInstallTime.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortUpdateTime.setChecked(false);
                                                                                 }
                                                                              }
                                                                           });
                                                                     binding_.radioSortPackage.setOnCheckedChangeListener(
                                                                           new CompoundButton.OnCheckedChangeListener() {
                                                                              // Mirror of the name-button listener: when the
                                                                              // package button turns on, the other three turn off.
                                                                              // Turning a button off does nothing here, which is
                                                                              // what stops a loop.
                                                                              public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                                                 if (isChecked) {
                                                                                    DiodosPopupMenu.this.binding.radioSortName.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortInstallTime.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortUpdateTime.setChecked(false);
                                                                                 }
                                                                              }
                                                                           });
                                                                     binding_.radioSortInstallTime.setOnCheckedChangeListener(
                                                                           new CompoundButton.OnCheckedChangeListener() {
                                                                              // When the install-time button turns on, the name,
                                                                              // package and update-time buttons are cleared, so at
                                                                              // most one sort button shows as checked.
                                                                              public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                                                 if (isChecked) {
                                                                                    DiodosPopupMenu.this.binding.radioSortName.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortPackage.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortUpdateTime.setChecked(false);
                                                                                 }
                                                                              }
                                                                           });
                                                                     binding_.radioSortUpdateTime.setOnCheckedChangeListener(
                                                                           new CompoundButton.OnCheckedChangeListener() {
                                                                              // When the update-time button turns on, the other
                                                                              // three sort buttons are cleared. This is the last
                                                                              // of the four mutually exclusive listeners, and any
                                                                              // new sort button needs a matching entry in all of
                                                                              // them.
                                                                              public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                                                                 if (isChecked) {
                                                                                    DiodosPopupMenu.this.binding.radioSortName.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortPackage.setChecked(false);
                                                                                    DiodosPopupMenu.this.binding.radioSortInstallTime.setChecked(false);
                                                                                 }
                                                                              }
                                                                           });
                                                                     // Selection actions post one request and close the
                                                                     // popup. The selection change itself happens
                                                                     // wherever the requests channel is read.
                                                                     binding_.menuSelectAll.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           // Posts the request without suspending, so the click
                                                                           // handler returns at once on the UI thread. The
                                                                           // result of the send is not inspected.
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.SelectAll);
                                                                           DiodosPopupMenu.this.dismiss();
                                                                        }
                                                                     });
                                                                     // Posts SelectNone and then closes the menu, in that
                                                                     // order, so the request is queued even though the
                                                                     // window goes away.
                                                                     binding_.menuSelectNone.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.SelectNone);
                                                                           DiodosPopupMenu.this.dismiss();
                                                                        }
                                                                     });
                                                                     // Posts SelectInvert and closes the menu.
                                                                     binding_.menuSelectInvert.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.SelectInvert);
                                                                           DiodosPopupMenu.this.dismiss();
                                                                        }
                                                                     });
                                                                     // Posts SelectSmart and closes the menu. What counts
                                                                     // as a smart selection is decided by the channel's
                                                                     // reader, not here.
                                                                     binding_.menuSelectSmart.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.SelectSmart);
                                                                           DiodosPopupMenu.this.dismiss();
                                                                        }
                                                                     });
                                                                     // Setting toggles such as this one leave the popup
                                                                     // open, so several settings can be changed before
                                                                     // the menu is closed.
                                                                     binding_.menuSystemApps.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           // Flips the stored system-app flag by writing the
                                                                           // negation of its current value through the
                                                                           // delegate. For example, a stored false becomes
                                                                           // true.
                                                                           DiodosPopupMenu.this.uiStore.setAccessControlSystemApp(!DiodosPopupMenu.this.uiStore.getAccessControlSystemApp());
                                                                           // Reads the flag again after the write and shows its
                                                                           // negation, matching the constructor's rule that the
                                                                           // checkbox is checked when the stored flag is false.
                                                                           // Continuing the example, the stored true leaves the
                                                                           // box unchecked.
                                                                           DiodosPopupMenu.this.binding.checkboxSystemApps.setChecked(!DiodosPopupMenu.this.uiStore.getAccessControlSystemApp());
                                                                           // The reload is posted only after the store has been
                                                                           // written, so the request follows the new flag
                                                                           // value.
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.ReloadApps);
                                                                        }
                                                                     });
                                                                     // Each sort row follows the same three steps: store
                                                                     // the new AppInfoSort, redraw the radio buttons from
                                                                     // the store, then request a reload. The popup stays
                                                                     // open.
                                                                     binding_.menuSortName.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           // Writes Label as the stored sort.
                                                                           // updateSortSelection then maps it by ordinal, which
                                                                           // must be 0 for the name button to be the one
                                                                           // checked.
                                                                           DiodosPopupMenu.this.uiStore.setAccessControlSort(AppInfoSort.Label);
                                                                           // Redraws the buttons from the stored value instead
                                                                           // of checking the clicked button directly, so the
                                                                           // display always matches UiStore.
                                                                           DiodosPopupMenu.this.updateSortSelection();
                                                                           // Posted after the store write, so the reload
                                                                           // follows the newly chosen order.
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.ReloadApps);
                                                                        }
                                                                     });
                                                                     binding_.menuSortPackage.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           // Stores PackageName. updateSortSelection checks the
                                                                           // package button only if this value's ordinal is 1.
                                                                           DiodosPopupMenu.this.uiStore.setAccessControlSort(AppInfoSort.PackageName);
                                                                           DiodosPopupMenu.this.updateSortSelection();
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.ReloadApps);
                                                                        }
                                                                     });
                                                                     // Install-time row: stores InstallTime, redraws the
                                                                     // radio buttons by ordinal (expected 2), then
                                                                     // requests a reload.
                                                                     binding_.menuSortInstallTime.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.uiStore.setAccessControlSort(AppInfoSort.InstallTime);
                                                                           DiodosPopupMenu.this.updateSortSelection();
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.ReloadApps);
                                                                        }
                                                                     });
                                                                     // Update-time row: stores UpdateTime, redraws the
                                                                     // radio buttons by ordinal (expected 3), then
                                                                     // requests a reload.
                                                                     binding_.menuSortUpdateTime.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.uiStore.setAccessControlSort(AppInfoSort.UpdateTime);
                                                                           DiodosPopupMenu.this.updateSortSelection();
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.ReloadApps);
                                                                        }
                                                                     });
                                                                     // Reverse row: toggles the stored reverse flag,
                                                                     // shows it on the checkbox, and reloads. Unlike the
                                                                     // system-app row, the checkbox shows the flag
                                                                     // directly, not its negation.
                                                                     binding_.menuSortReverse.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           // Writes the negation of the current flag. For
                                                                           // example, a stored true becomes false.
                                                                           DiodosPopupMenu.this.uiStore.setAccessControlReverse(!DiodosPopupMenu.this.uiStore.getAccessControlReverse());
                                                                           // Re-reads the stored flag after the write, so the
                                                                           // checkbox matches it. In the example, the box ends
                                                                           // up unchecked.
                                                                           DiodosPopupMenu.this.binding.checkboxSortReverse.setChecked(DiodosPopupMenu.this.uiStore.getAccessControlReverse());
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.ReloadApps);
                                                                        }
                                                                     });
                                                                     // Posts Import and closes the menu. The import
                                                                     // itself is left to whatever reads the channel.
                                                                     binding_.menuImport.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.Import);
                                                                           DiodosPopupMenu.this.dismiss();
                                                                        }
                                                                     });
                                                                     // Posts Export and closes the menu, like the import
                                                                     // row.
                                                                     binding_.menuExport.setOnClickListener(new View.OnClickListener() {
                                                                        public void onClick(View v) {
                                                                           DiodosPopupMenu.this.requests.offer(AccessControlDesign.Request.Export);
                                                                           DiodosPopupMenu.this.dismiss();
                                                                        }
                                                                     });
                                                                     // Initial sync from the store, run after all
                                                                     // listeners are attached. The system-app box starts
                                                                     // checked exactly when the stored flag is false, the
                                                                     // same rule the click handler uses.
                                                                     this.binding.checkboxSystemApps.setChecked(!this.uiStore.getAccessControlSystemApp());
                                                                     // Uses the same mapping as the sort clicks. Because
                                                                     // the radio listeners are already attached, checking
                                                                     // one button here also clears the others, which has
                                                                     // no effect since they were just cleared.
                                                                     this.updateSortSelection();
                                                                     // The reverse box starts with the stored flag as is,
                                                                     // with no negation.
                                                                     this.binding.checkboxSortReverse.setChecked(this.uiStore.getAccessControlReverse());
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Closes the popup window. It is called by the one-shot action handlers after they post their
    * request, and it can also be called from outside the class.
    */
   public final void dismiss() {
      this.popupWindow.dismiss();
   }

   /**
    * Clears all four sort buttons, then checks the one that matches the stored AppInfoSort
    * ordinal. Clearing first means that, however the buttons were left, exactly one ends up
    * checked. For example, a stored sort with ordinal 2 clears all four and then checks only the
    * install-time button.
    */
   public final void updateSortSelection() {
      // Each setChecked(false) fires that button's listener with isChecked false, which does
      // nothing, so clearing never changes another button.
      this.binding.radioSortName.setChecked(false);
      this.binding.radioSortPackage.setChecked(false);
      this.binding.radioSortInstallTime.setChecked(false);
      this.binding.radioSortUpdateTime.setChecked(false);
      // Reads the raw value through the delegate and casts it to AppInfoSort. The choice of button
      // below depends only on its ordinal.
      int ordinal = this.uiStore.getAccessControlSort().ordinal();
      // The ordinals map to buttons in the fixed order name, package, install time, update time.
      // Reordering the AppInfoSort constants would change which button is checked for a stored
      // value.
      if (ordinal == 0) {
         this.binding.radioSortName.setChecked(true);
         return;
      } else if (ordinal == 1) {
         this.binding.radioSortPackage.setChecked(true);
         return;
      } else if (ordinal == 2) {
         this.binding.radioSortInstallTime.setChecked(true);
         return;
      } else if (ordinal == 3) {
         this.binding.radioSortUpdateTime.setChecked(true);
         return;
      } else {
         // Any ordinal other than 0 to 3 throws, so adding a new AppInfoSort constant without a
         // matching branch here makes the constructor and every sort click fail.
         throw new NoWhenBranchMatchedException();
      }
   }
}
