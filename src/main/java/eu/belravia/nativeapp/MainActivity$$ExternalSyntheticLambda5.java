package eu.belravia.nativeapp;

import java.util.Map;

import org.json.JSONObject;

/**
 * Runnable that forwards twenty values to one static MainActivity method: a JSONObject, two ints,
 * three booleans, a Map, a FormDraft and twelve Strings. Because so many arguments share a type,
 * only their position tells them apart. Any change to the target's parameter list has to be
 * mirrored exactly in the constructor order and in this call. Otherwise Strings are quietly
 * swapped and nothing is reported.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda5 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ Map f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ boolean f$11;
    public final /* synthetic */ String f$12;
    public final /* synthetic */ FormDraft f$13;
    public final /* synthetic */ String f$14;
    public final /* synthetic */ String f$15;
    public final /* synthetic */ String f$16;
    public final /* synthetic */ String f$17;
    public final /* synthetic */ String f$18;
    public final /* synthetic */ String f$19;
    public final /* synthetic */ String f$20;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda5(MainActivity activity, JSONObject object, int firstNumber, boolean firstFlag, int secondNumber, String firstText, Map map, String secondText, boolean secondFlag, String thirdText, String fourthText, boolean thirdFlag, String fifthText, FormDraft draft, String sixthText, String seventhText, String eighthText, String ninthText, String tenthText, String eleventhText, String twelfthText) {
        this.f$0 = activity;
        this.f$1 = object;
        this.f$2 = firstNumber;
        this.f$3 = firstFlag;
        this.f$4 = secondNumber;
        this.f$5 = firstText;
        this.f$6 = map;
        this.f$7 = secondText;
        this.f$8 = secondFlag;
        this.f$9 = thirdText;
        this.f$10 = fourthText;
        this.f$11 = thirdFlag;
        this.f$12 = fifthText;
        this.f$13 = draft;
        this.f$14 = sixthText;
        this.f$15 = seventhText;
        this.f$16 = eighthText;
        this.f$17 = ninthText;
        this.f$18 = tenthText;
        this.f$19 = eleventhText;
        this.f$20 = twelfthText;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$7Q5Fp_4gCuJ9DNOmHlfgqQDSS8s(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20);
    }
}
