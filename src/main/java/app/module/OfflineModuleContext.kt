/*
 * Passes an OfflineModule and a CoroutineScope straight to ModuleContext, and the subclass adds no
 * members of its own.
 */
package app.module

import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import kotlinx.coroutines.CoroutineScope

class OfflineModuleContext(info: OfflineModule, coroutineScope: CoroutineScope) : ModuleContext(info, coroutineScope)
