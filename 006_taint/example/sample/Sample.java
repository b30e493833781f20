package sample;

/**
 * The class the example instruments: two branches on its argument.
 */
public class Sample {
    public static int classify(int x) {
        int r = 0;
        if (x > 10) {
            r = 1;
        }
        if (x == 3) {
            r = 2;
        }
        return r;
    }
}
