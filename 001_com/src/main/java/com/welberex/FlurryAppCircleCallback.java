/*
 * Holds only the offers place string given to its package-private constructor.
 */
package com.welberex;

public class FlurryAppCircleCallback
{
	String mOffersPlace;

	FlurryAppCircleCallback(String offersPlace) {
		this.mOffersPlace = offersPlace;
	}
}
