package eu.belravia.nativeapp;

import android.app.Dialog;
import android.widget.Button;

import org.json.JSONObject;

/**
 * Runnable that forwards nine stored values to a static MainActivity method. The three boolean
 * arrays are shared by reference, so whatever that method writes into them is seen by every other
 * holder of the same arrays. The ints are fixed when the object is built.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda119 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean[] f$1;
    public final /* synthetic */ JSONObject f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ Dialog f$4;
    public final /* synthetic */ Button f$5;
    public final /* synthetic */ boolean[] f$6;
    public final /* synthetic */ boolean[] f$7;
    public final /* synthetic */ JSONObject f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda119(MainActivity activity, boolean[] firstFlags, JSONObject firstObject, int number, Dialog dialog, Button button, boolean[] secondFlags, boolean[] thirdFlags, JSONObject secondObject) {
        this.f$0 = activity;
        this.f$1 = firstFlags;
        this.f$2 = firstObject;
        this.f$3 = number;
        this.f$4 = dialog;
        this.f$5 = button;
        this.f$6 = secondFlags;
        this.f$7 = thirdFlags;
        this.f$8 = secondObject;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$P5FM_jfoSRN7R1UXyPY4yJY4SU8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
