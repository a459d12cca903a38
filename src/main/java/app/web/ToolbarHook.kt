/*
 * Lets an implementer bind to a toolbar and react when it is detached.
 */
package app.web

import com.ixmeto.library.view.XsToolBar

interface ToolbarHook {
    fun bindToolbar(toolbar: XsToolBar)
    fun onToolbarDetach()
}
