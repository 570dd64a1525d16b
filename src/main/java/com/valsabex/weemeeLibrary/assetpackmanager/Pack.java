package com.valsabex.weemeeLibrary.assetpackmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Data class to store information about asset packs.
 *
 */
public class Pack implements Parcelable {
	
	public String packId;
	public boolean bannerPack;
	public boolean owned = false;
	public String title;
	public String subTitle;
	public String details;
	public String icon;
	public String banner;
	public String startId;
	public String notificationId;
	public int screenShots;
	public int fileSize;
	public int uncompressedSize;
	public HashMap<String, Double> prices;
	
	/**
	 * Default pack constructor.
	 */
	public Pack() {
		// Default pack constructor, with an empty price map.
		prices = new HashMap<String, Double>();
	}
	
	public Pack(Parcel in) {
		// Read order must match writeToParcel exactly: eight strings, the flag array, three ints,
		// then the price count and pairs.
		packId = in.readString();
		title = in.readString();
		subTitle = in.readString();
		details = in.readString();
		icon = in.readString();
		banner = in.readString();
		startId = in.readString();
		notificationId = in.readString();
		
		// Length must be 2, the same as the array written, or readBooleanArray will not fill it.
		boolean[] arr = new boolean[2];
		in.readBooleanArray(arr);
		bannerPack = arr[0];
		owned = arr[1];
		
		screenShots = in.readInt();
		fileSize = in.readInt();
		uncompressedSize = in.readInt();
		// Price count written first so the loop knows how many currency/price pairs follow; zero
		// gives an empty map.
		int size = in.readInt();
		prices = new HashMap<String, Double>();
		for (int i = 0; i < size; i += 1) {
			prices.put(in.readString(), in.readDouble());
		}
	}
	/**
	 * Pack constructor with an empty price list.
	 * 
	 * @param pack pack id
	 * @param appTitle title
	 * @param imageUrl pack icon
	 * @param banner pack banner
	 */
	public Pack(String pack, String appTitle, String appSubTitle, String appDetails, String imageUrl, String banner, int screenshots) {
		packId = pack;
		title = appTitle;
		subTitle = appSubTitle;
		details = appDetails;
		icon = imageUrl;
		this.banner = banner;
		prices = new HashMap<String, Double>();
		screenShots = screenshots;
		// Empty strings rather than null, so onPostExecute's notificationId test sees no follow-up
		// notification.
		startId = "";
		notificationId = "";
	}

	/**
	 * Normal pack constructor.
	 *
	 * @param pack pack id
	 * @param cost how much it will cost to purchase
	 * @param appTitle title
	 * @param appSubTitle subtitle
	 * @param appDetails the rest of the full description.
	 */
	public Pack(String pack, HashMap<String, Double> cost, String appTitle, String appSubTitle, String appDetails, String icon, String banner, int screenshots) {
		packId = pack;
		prices = cost;
		title = appTitle;
		subTitle = appSubTitle;
		details = appDetails;
		this.icon = icon;
		this.banner = banner;
		screenShots = screenshots;
		startId = "";
		notificationId = "";
	}

	/**
	 * Creates the map if the field was set to null.
	 */
	public void addPrice(String country, double price) {
		if (prices == null) {
			prices = new HashMap<String, Double>();
		}
		prices.put(country, price);
	}
	
	/**
	 * Accepts a pack only with id, title, subtitle, at least one image (icon or banner), one or
	 * more prices and at least one screenshot; sets bannerPack as a side effect.
	 */
	public boolean validate() {
		
		if (packId != null && !packId.equals("")
				&& title != null && !title.equals("")
				&& subTitle != null && !subTitle.equals("")
				&& (icon != null && !icon.equals("") || banner != null && !banner.equals(""))
				&& prices != null
				&& prices.size()!=0
				&& screenShots >= 1) {
			
			// A banner wins over an icon: when both are present the pack is shown as a banner
			// pack.
			if (banner!= null && !banner.equals("")) {
				bannerPack = true;
			} else {
				bannerPack = false;
			}
			return true;
		}
		return false;
	}
	
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packId);
        out.writeString(title);
        out.writeString(subTitle);
        out.writeString(details);
        out.writeString(icon);
        out.writeString(banner);
        out.writeString(startId);
        out.writeString(notificationId);
        // Both flags go in one array; the Parcel constructor reads them back in this order.
        boolean[] arr = new boolean[] {bannerPack, owned};
        out.writeBooleanArray(arr);
        out.writeInt(screenShots);
        out.writeInt(fileSize);
        out.writeInt(uncompressedSize);
        
        // prices must not be null here; packs built by the Parcel or constructors always have a
        // map.
        out.writeInt(prices.size());
        for (Map.Entry<String, Double> price : prices.entrySet()) {
        	out.writeString(price.getKey());
        	out.writeDouble(price.getValue());
        }
    }

    public static final Parcelable.Creator<Pack> CREATOR
            = new Parcelable.Creator<Pack>() {
        public Pack createFromParcel(Parcel in) {
            return new Pack(in);
        }

        @Override
        public Pack[] newArray(int size) {
            return new Pack[size];
        }
    };
}
