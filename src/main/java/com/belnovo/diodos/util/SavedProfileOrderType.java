/*
 * Gson TypeToken subclass that keeps the generic List<? extends String> type available at runtime.
 */
package com.belnovo.diodos.util;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class SavedProfileOrderType extends TypeToken<List<? extends String>> {
}
