// Stand-in for the Facebook Android SDK (not available here): the base of the content a ShareDialog shows.
package com.facebook.share.model;

public abstract class ShareContent {
}
