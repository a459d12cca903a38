/*
 * Stand-in for RxPermissions 3 (com.github.tbruyelle:rxpermissions), which no registry here
 * serves. It asks Android for the permissions through a headless fragment and emits whether all
 * of them were granted once Android answers.
 */
package com.tbruyelle.rxpermissions3

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class RxPermissions(private val activity: Activity) {

    fun isGranted(permission: String): Boolean =
        activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun request(vararg permissions: String): Observable<Boolean> {
        // With no permissions given, this emits true, because all() over nothing holds.
        // RxPermissions itself throws an IllegalArgumentException for an empty request.
        if (permissions.all { isGranted(it) }) return Observable.just(true)
        val manager = activity.fragmentManager
        val fragment = manager.findFragmentByTag(TAG) as PermissionsFragment?
            ?: PermissionsFragment().also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                manager.executePendingTransactions()
            }
        val subject = PublishSubject.create<Boolean>()
        return subject.doOnSubscribe {
            fragment.pending[REQUEST_CODE] = subject
            fragment.requestPermissions(arrayOf(*permissions), REQUEST_CODE)
        }
    }

    class PermissionsFragment : Fragment() {
        internal val pending = mutableMapOf<Int, PublishSubject<Boolean>>()

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            pending.remove(requestCode)?.run {
                onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
                onComplete()
            }
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        const val REQUEST_CODE = 42
    }
}
