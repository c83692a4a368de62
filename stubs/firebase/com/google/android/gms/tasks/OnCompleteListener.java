// A plain stand-in for the push service's client library, which cannot be had here. Only the
// members the app calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
