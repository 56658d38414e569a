package eu.belravia.nativeapp;

import java.util.Map;

import org.json.JSONArray;

/**
 * Runnable that stores fourteen values, including a FormDraft and a Map, and forwards them to one
 * static MainActivity method. Several parameters share a type (six Strings, two ints, two
 * booleans), so the argument order is the only thing that keeps them apart. Reordering them here
 * or there breaks it without a compile error.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda127 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONArray f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ Map f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ String f$10;
    public final /* synthetic */ int f$11;
    public final /* synthetic */ FormDraft f$12;
    public final /* synthetic */ String f$13;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda127(MainActivity activity, int firstNumber, String firstText, JSONArray array, String secondText, boolean firstFlag, boolean secondFlag, String thirdText, Map map, String fourthText, String fifthText, int secondNumber, FormDraft draft, String sixthText) {
        this.f$0 = activity;
        this.f$1 = firstNumber;
        this.f$2 = firstText;
        this.f$3 = array;
        this.f$4 = secondText;
        this.f$5 = firstFlag;
        this.f$6 = secondFlag;
        this.f$7 = thirdText;
        this.f$8 = map;
        this.f$9 = fourthText;
        this.f$10 = fifthText;
        this.f$11 = secondNumber;
        this.f$12 = draft;
        this.f$13 = sixthText;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$ueOfOJSjWtS_n_GrQptSHv9WIJ8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13);
    }
}
