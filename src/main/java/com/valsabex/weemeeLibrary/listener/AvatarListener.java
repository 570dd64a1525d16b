/*
 * Callback for avatar events: one category's current asset changing, and a whole avatar being
 * loaded.
 */
package com.valsabex.weemeeLibrary.listener;

import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.Avatar;

public interface AvatarListener {
	void onAvatarChanged(Asset.Category category, Asset currentAsset);

	void onAvatarLoad(Avatar avatar);
}
