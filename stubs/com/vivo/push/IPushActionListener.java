/* Stand-in for vivo's push action callback (see PushClient.java). */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
