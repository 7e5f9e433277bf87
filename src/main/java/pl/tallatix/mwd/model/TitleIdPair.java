/*
 * Holds a title string and an id string, and lets Android pass them between components as a
 * Parcel. CREATOR rebuilds an instance through the protected Parcel constructor.
 */
package pl.tallatix.mwd.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TitleIdPair implements Parcelable {

    private String title;
    private String id;

    public TitleIdPair(String title, String id) {
        this.title = title;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public TitleIdPair() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Title is written first, then id. The Parcel constructor reads them in that same order,
        // so reordering either side would swap the two values.
        dest.writeString(this.title);
        dest.writeString(this.id);
    }

    protected TitleIdPair(Parcel in) {
        this.title = in.readString();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<TitleIdPair> CREATOR = new Parcelable.Creator<TitleIdPair>() {
        @Override
        public TitleIdPair createFromParcel(Parcel source) {
            return new TitleIdPair(source);
        }

        @Override
        public TitleIdPair[] newArray(int size) {
            return new TitleIdPair[size];
        }
    };
}
