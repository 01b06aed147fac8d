/*
 * A Parcelable record of a code, three strings and a checked flag, so it can travel through
 * Intents and Bundles. writeToParcel and the Parcel constructor move the fields in the same order;
 * CREATOR uses that constructor to rebuild instances and arrays.
 */
package sg.bradelio.tumbdown.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ArchiveBean implements Parcelable {

    /**
     * Defaults to false, and a Parcel round trip keeps it.
     */
    public boolean isChecked = false;
    public int code;
    public String base;
    public String hash;
    public String meta;

    public static final Parcelable.Creator<ArchiveBean> CREATOR = new Parcelable.Creator<ArchiveBean>() {
        @Override
        public ArchiveBean createFromParcel(Parcel parcel) {
            return new ArchiveBean(parcel);
        }

        @Override
        public ArchiveBean[] newArray(int i) {
            return new ArchiveBean[i];
        }
    };

    public ArchiveBean() {
    }

    public ArchiveBean (JSONObject json) {
        // Fields are not read from the JSON
    }

    /**
     * Reads must stay in the same order and of the same types as writeToParcel, or every later
     * field gets the wrong bytes.
     */
    public ArchiveBean(Parcel parcel) {
        code = parcel.readInt();
        base = parcel.readString();
        hash = parcel.readString();
        meta = parcel.readString();
        isChecked = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(base);
        dest.writeString(hash);
        dest.writeString(meta);
        // A Parcel has no boolean write here, so the flag goes out as one byte, 1 or 0, and is
        // read back with != 0.
        dest.writeByte((byte) (isChecked ? 1 : 0));
    }

}
