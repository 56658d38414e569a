package eu.belravia.nativeapp;

import org.json.JSONObject;

/**
 * Runnable that forwards three ints, a boolean, two Strings and a JSONObject to a static
 * MainActivity method. The first two ints sit next to each other with the same type, so swapping
 * them compiles but passes them in the wrong order.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda46 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ int f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda46(MainActivity activity, int firstNumber, int secondNumber, boolean flag, String firstText, JSONObject object, String secondText, int thirdNumber) {
        this.f$0 = activity;
        this.f$1 = firstNumber;
        this.f$2 = secondNumber;
        this.f$3 = flag;
        this.f$4 = firstText;
        this.f$5 = object;
        this.f$6 = secondText;
        this.f$7 = thirdNumber;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$uXCVvDMHzrrRAp2BLkkWxwGphnE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
