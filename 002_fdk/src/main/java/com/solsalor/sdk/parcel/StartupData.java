/*
 * Carries the remote service's authentication intent across a Binder call as a Parcelable. The
 * Parcel constructor and writeToParcel must stay in step: each writes an int presence flag before
 * the intent.
 */
package com.solsalor.sdk.parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The remote service's answer to initStartupFlow: the intent of its authentication activity, which
 * the kit starts for result.
 */
public class StartupData implements Parcelable {

  private final Intent authIntent;

  public StartupData(Intent authIntent) { this.authIntent = authIntent; }

  private StartupData(Parcel in) {
    // Reads the flag written by writeToParcel. Zero means a null intent was sent; any other value
    // means an Intent follows in the same parcel.
    authIntent = in.readInt() != 0 ? Intent.CREATOR.createFromParcel(in) : null;
  }

  public Intent getAuthIntent() { return authIntent; }

  @Override
  public int describeContents() { return 0; }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    if (authIntent != null) {
      dest.writeInt(1);
      authIntent.writeToParcel(dest, flags);
    } else {
      dest.writeInt(0);
    }
  }

  public static final Creator<StartupData> CREATOR = new Creator<StartupData>() {
    @Override
    public StartupData createFromParcel(Parcel in) { return new StartupData(in); }

    @Override
    public StartupData[] newArray(int size) { return new StartupData[size]; }
  };

  @Override
  public String toString() {
    return "StartupData{authIntent=" + authIntent + "}";
  }
}
