package eu.belravia.nativeapp;

import android.app.Dialog;
import android.widget.Button;

/**
 * Runnable that forwards thirteen stored values to a static MainActivity method. The three boolean
 * arrays are shared with whoever built this object, so changes made through them are seen both
 * ways. The plain ints and booleans are copies taken at construction. Keep the order of the
 * same-typed arguments exactly in step with the target.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda152 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ boolean[] f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ Dialog f$9;
    public final /* synthetic */ Button f$10;
    public final /* synthetic */ boolean[] f$11;
    public final /* synthetic */ boolean[] f$12;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda152(MainActivity activity, int firstNumber, String firstText, int secondNumber, boolean firstFlag, String secondText, boolean secondFlag, boolean[] firstFlags, int thirdNumber, Dialog dialog, Button button, boolean[] secondFlags, boolean[] thirdFlags) {
        this.f$0 = activity;
        this.f$1 = firstNumber;
        this.f$2 = firstText;
        this.f$3 = secondNumber;
        this.f$4 = firstFlag;
        this.f$5 = secondText;
        this.f$6 = secondFlag;
        this.f$7 = firstFlags;
        this.f$8 = thirdNumber;
        this.f$9 = dialog;
        this.f$10 = button;
        this.f$11 = secondFlags;
        this.f$12 = thirdFlags;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$2cqGZ6JGJjDPzjOcABbS3W7Fo4A(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
