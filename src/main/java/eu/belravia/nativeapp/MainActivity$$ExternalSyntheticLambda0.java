package eu.belravia.nativeapp;

import org.json.JSONObject;

/**
 * Runnable that keeps nine values and passes them, in constructor order, to one static
 * MainActivity method when it runs. The argument order must match that method's parameters
 * exactly. Swapping two ints or two JSONObjects still compiles but sends the data to the wrong
 * place.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ JSONObject f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ JSONObject f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda0(MainActivity activity, JSONObject firstObject, int firstNumber, int secondNumber, int thirdNumber, JSONObject secondObject, String firstText, String secondText, JSONObject thirdObject) {
        this.f$0 = activity;
        this.f$1 = firstObject;
        this.f$2 = firstNumber;
        this.f$3 = secondNumber;
        this.f$4 = thirdNumber;
        this.f$5 = secondObject;
        this.f$6 = firstText;
        this.f$7 = secondText;
        this.f$8 = thirdObject;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$k17kFni4tWvt7palYGp6MrQh2ro(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
