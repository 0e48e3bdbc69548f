/*
 * Decides whether nine measured features describe an incident, using a logistic model. isIncident
 * builds scaled, shifted, product and squared terms from the inputs. It weights them with one of
 * two weight arrays chosen through manufacturerFactor, adds a final weighted square, and passes
 * the sum through sigmoid. The answer is true when the sigmoid reaches 0.5.
 */
package app.incident;

import android.os.Build;

public class LogisticClassifier {


    public static double[] sigmoidWeightsShort = {0.44837572, -0.00316414, -0.0774093, 0.10669245, 0.04673882, -0.1465029, 0.0739839, -0.03851563};

    public static double[] sigmoidWeightsLong = {0.31198001, -0.00445496, -0.11778816, 0.08087219, 0.07120486, -0.10872379, 0.00428315, -0.03175127};

    public static double[] sigmoidWeightsDefault = {-0.06012229,0.05881832,0.10002124,-0.00365003,0.29730000,-0.02378423, -0.18712534,0.01129933,0.21833083,-0.17833942, -0.00271937,-0.04373513,0.19434723,-0.24754391, -0.01932566,-0.09509515,-0.00117713};

    public static double[] sigmoidWeightsOriginal = {-0.0306569169, 0.00259630008, -0.0888034427,-0.0224231786, 0.166066165, 0.0025318302, -0.0211381686, 0.0261650943, 0.0269157148, -0.0143659199, 0.000970143144, -0.00045978453, 0.00551232531, -0.179790120, -0.0000656106307, -0.0000642054862, -0.0000679557131};




    /**
     * Logistic function: 0 maps to 0.5, large inputs approach 1 and large negative ones approach
     * 0. When exp(-x) overflows to infinity, the result is 0.0 rather than an error.
     */
    public static double sigmoid(double x) {

        double expmx = Math.exp(-1 * x);
        double value = 1.0 / (1.0 + expmx);
        return value;
    }


    /**
     * A case-sensitive substring match on Build.MANUFACTURER. A value containing samsung gives 10
     * and motorola gives 20; every other value, including the sony and lg branches, gives 1.
     */
    public static double manufacturerFactor() {
        double manufacturerfctr = 1.0;

        String brand = Build.MANUFACTURER;

        if (brand.contains("samsung")) {
            manufacturerfctr = 10.0;
        } else if (brand.contains("motorola")) {
            manufacturerfctr = 20.0;
        } else if (brand.contains("sony")) {
            manufacturerfctr = 1.0;
        } else if (brand.contains("lg")) {
            manufacturerfctr = 1.0;
        } else {
            manufacturerfctr = 1.0;
        }
        return manufacturerfctr;
    }

    /**
     * The factor scales x0, x6, x0*x6, x7*x1, x7*x3 and the squares of x5, x3 and x0. x1, x2, x3,
     * x5, x7, x8 and x4 + 1 also enter unscaled as linear terms. With factor 1, each scaled term
     * equals its plain form, so scaledX0 = x0.
     */
    public static boolean isIncident(double x0, double x1, double x2,double x3,double x4,double x5,double x6,double x7,double x8) {

        double factor = manufacturerFactor();

        double scaledX0 = x0 * factor;
        double scaledX7X1 = x7 * x1 * factor;
        double scaledX7X3 = x7 * x3 * factor;
        double shiftedX4 = x4 + 1.0;
        double x7Squared = Math.pow(x7, 2.0);
        double scaledX5Squared = Math.pow(x5 * factor, 2.0);
        double scaledX3Squared = Math.pow(x3 * factor, 2.0);
        double scaledX0Squared = Math.pow(scaledX0, 2.0);
        double scaledX6 = x6 * factor;
        double scaledX0X6 = x0 * x6 * factor;


        double thetaX;
        double lastWeight;

        // Any factor other than 1 (samsung or motorola) selects the original weight set, and
        // factor 1 selects the default set. The factor itself also enters the sum as a term
        // weighted by index 3.
        if (manufacturerFactor() != 1.0) {

            thetaX = x7 * sigmoidWeightsOriginal[0]
                    + x3 * sigmoidWeightsOriginal[1]
                    + x1 * sigmoidWeightsOriginal[2]
                    + factor * sigmoidWeightsOriginal[3]
                    + x5 * sigmoidWeightsOriginal[4]
                    + shiftedX4 * sigmoidWeightsOriginal[5]
                    + x2 * sigmoidWeightsOriginal[6]
                    + x8 * sigmoidWeightsOriginal[7]
                    + scaledX0 * sigmoidWeightsOriginal[8]
                    + scaledX6 * sigmoidWeightsOriginal[9]
                    + scaledX0X6 * sigmoidWeightsOriginal[10]
                    + scaledX7X1 * sigmoidWeightsOriginal[11]
                    + scaledX7X3 * sigmoidWeightsOriginal[12]
                    + x7Squared * sigmoidWeightsOriginal[13]
                    + scaledX5Squared * sigmoidWeightsOriginal[14]
                    + scaledX3Squared * sigmoidWeightsOriginal[15];
            lastWeight = sigmoidWeightsOriginal[16];
            }
            else {

            // The default set still takes the weights 0 and 8 from the original set
            thetaX = x7 * sigmoidWeightsOriginal[0]
                    + x3 * sigmoidWeightsDefault[1]
                    + x1 * sigmoidWeightsDefault[2]
                    + factor * sigmoidWeightsDefault[3]
                    + x5 * sigmoidWeightsDefault[4]
                    + shiftedX4 * sigmoidWeightsDefault[5]
                    + x2 * sigmoidWeightsDefault[6]
                    + x8 * sigmoidWeightsDefault[7]
                    + scaledX0 * sigmoidWeightsOriginal[8]
                    + scaledX6 * sigmoidWeightsDefault[9]
                    + scaledX0X6 * sigmoidWeightsDefault[10]
                    + scaledX7X1 * sigmoidWeightsDefault[11]
                    + scaledX7X3 * sigmoidWeightsDefault[12]
                    + x7Squared * sigmoidWeightsDefault[13]
                    + scaledX5Squared * sigmoidWeightsDefault[14]
                    + scaledX3Squared * sigmoidWeightsDefault[15];
            lastWeight = sigmoidWeightsDefault[16];

        }

        // Index 16 of whichever set was chosen weights the squared scaled x0, so both branches
        // must set lastWeight.
        thetaX = thetaX + scaledX0Squared * lastWeight;

        double scaledValue = LogisticClassifier.sigmoid(thetaX);

        // Because sigmoid(0) is 0.5 and sigmoid only rises, this is the same as thetaX >= 0.
        return scaledValue >= .5;

    }

}
