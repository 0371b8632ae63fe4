// Stand-in for Play Services ads' AdListener: only the members melvaLin calls.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
