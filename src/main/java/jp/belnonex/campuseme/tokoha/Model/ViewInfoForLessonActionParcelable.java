/*
 * Wraps a ViewInfoForLessonAction so it can be written to and rebuilt from an Android Parcel.
 * writeToParcel stores it with writeValue, and CREATOR reads it back with readValue and a cast, so
 * the two sides must stay symmetric. The wrapped type must be one writeValue supports, such as
 * Parcelable or Serializable, or writing throws.
 */
package jp.belnonex.campuseme.tokoha.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class ViewInfoForLessonActionParcelable implements Parcelable {
    private ViewInfoForLessonAction viewInfo;
    public ViewInfoForLessonAction getViewInfo() { return this.viewInfo; }

    /**
     * Left empty so CREATOR can build a blank wrapper and assign viewInfo directly.
     */
    public ViewInfoForLessonActionParcelable() { }

    public ViewInfoForLessonActionParcelable(ViewInfoForLessonAction viewInfo) {
        this.viewInfo = viewInfo;
    }

    public static final Parcelable.Creator<ViewInfoForLessonActionParcelable> CREATOR = new Parcelable.Creator<ViewInfoForLessonActionParcelable>() {
        @Override
        public ViewInfoForLessonActionParcelable createFromParcel(Parcel in) {
            ViewInfoForLessonActionParcelable viewInfoParcelable = new ViewInfoForLessonActionParcelable();
            viewInfoParcelable.viewInfo = (ViewInfoForLessonAction) in.readValue(ViewInfoForLessonAction.class.getClassLoader());
            return viewInfoParcelable;
        }
        @Override
        public ViewInfoForLessonActionParcelable[] newArray(int size) {
            return new ViewInfoForLessonActionParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.viewInfo);
    }
}
