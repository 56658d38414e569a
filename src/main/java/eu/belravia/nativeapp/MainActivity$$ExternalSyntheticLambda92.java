package eu.belravia.nativeapp;

/**
 * Runnable that forwards three ints, four Strings and a follow-up Runnable to a static
 * MainActivity method. The follow-up is only passed on; whether and when it runs is decided by
 * that method.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda92 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ Runnable f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda92(MainActivity activity, int firstNumber, String firstText, int secondNumber, String secondText, String thirdText, String fourthText, int thirdNumber, Runnable runnable) {
        this.f$0 = activity;
        this.f$1 = firstNumber;
        this.f$2 = firstText;
        this.f$3 = secondNumber;
        this.f$4 = secondText;
        this.f$5 = thirdText;
        this.f$6 = fourthText;
        this.f$7 = thirdNumber;
        this.f$8 = runnable;
    }

    @Override
    public final void run() {
        MainActivity.$r8$lambda$_35C06OoKnEUuT92tGKnZ7TDoTE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
