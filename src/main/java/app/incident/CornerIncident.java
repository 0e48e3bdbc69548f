package app.incident;

/**
 * Detects a corner incident from the angular value and grades it with a speed penalty.
 */


public class CornerIncident {

    public static double minimumSpeed = 7.0;
    //0 = no event;
    public int classification = 0;

    public CornerIncident(String userType) {

        switch (userType) {
            case "car":
                //standard on car
                break;
            case "truck":
                //standard on truck
                break;
            case "truck_light":
                //standard on light truck
                break;
        }

    }
    /*
    Estimates aggressive behavior grade as the number of deg/sec plus a speed penalty
     */
    public int getClassification(){
    	return classification;
    }
    public boolean detect(double value, float speed) {

        // Resetting here means a rejected call leaves the grade at 0.
        classification = 0;

        double threshold = 0.0;

        // Speeds are in m/s. The bands correspond to 65, 50, 35 and 30 km/h, and each negative
        // offset raises the grade.
        if ( speed > 18.055555555555554 )
        	threshold = -2.6;
        else if ( speed > 13.88888888888889 )
        	threshold = -2.4;
        else if ( speed > 9.722222222222221 )
        	threshold = -2.1;
        else if ( speed > 8.333333333333334 )
        	threshold = -1.6;
        
        
        

        //detect corner
        if ( value >= 4.0 ) {
            // Example: value 4.5 at 15 m/s gives 4.5+2.4=6.9, which truncates to 6, is bumped to 7
            // and then capped to 5.
            classification = (int) Math.abs(value - threshold);
            
            if ( classification > 1 )
            	classification++;
            
            // Below 35 km/h the grade is held at 2.
            if ( classification >= 3 && speed < 9.722222222222221 )
            	classification = 2;

            //5 = high cornering speed
            if (classification > 5)
                classification = 5;

            return true;

        }


        return false;
    }
}
