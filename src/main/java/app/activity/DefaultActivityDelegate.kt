/*
 * Concrete delegate that adds nothing to ActivityDelegate's behavior.
 */
package app.activity

import androidx.appcompat.app.AppCompatActivity

class DefaultActivityDelegate(activity: AppCompatActivity) : ActivityDelegate(activity)
