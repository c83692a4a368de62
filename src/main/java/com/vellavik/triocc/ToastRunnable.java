/*
 * Runnable that, when run, shows the stored message as a long toast prefixed with "TrioCC: ",
 * using the given service's base context.
 */
package com.vellavik.triocc;

import android.widget.Toast;

class ToastRunnable implements Runnable {
    final String message;
    final MyInstanceIDListenerService service;

    ToastRunnable(final MyInstanceIDListenerService service, final String message) {
        this.service = service;
        this.message = message;
    }
    @Override public void run(){
        Toast.makeText(service.getBaseContext(), "TrioCC: " + message, Toast.LENGTH_LONG).show();
    }
}
