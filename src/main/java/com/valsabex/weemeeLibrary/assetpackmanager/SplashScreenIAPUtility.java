/*
 * Contract for restoring past transactions and reporting whether billing is supported.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

public interface SplashScreenIAPUtility {
	public void restoreTransactions();
	public boolean checkBillingSupported();	
}
