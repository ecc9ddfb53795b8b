/*
 * Captures the generic list-of-strings type so Gson can deserialize it.
 */
package com.belnovo.diodos.navigation;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class NavigationItemOrderToken extends TypeToken<List<? extends String>> {
}
