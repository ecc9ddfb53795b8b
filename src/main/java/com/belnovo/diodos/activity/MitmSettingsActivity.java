/*
 * Abstract GroupedPageActivity subclass that declares no members of its own.
 */
package com.belnovo.diodos.activity;

public abstract class MitmSettingsActivity extends GroupedPageActivity {
}
