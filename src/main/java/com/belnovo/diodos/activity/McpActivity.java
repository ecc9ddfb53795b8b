/*
 * Abstract GroupedPageActivity subclass that declares no members of its own.
 */
package com.belnovo.diodos.activity;

public abstract class McpActivity extends GroupedPageActivity {
}
