/*
 * Grades a speed-change incident from its start and end speeds and a peak value. The constructor
 * stores both speeds. classify derives a threshold band from the larger speed and the trip type,
 * stores a grade from 0 to 5 in classification, and returns 1 or 0.
 */
package app.incident;

public class AccelerationIncident {

    public static double tolerance = 3.2;
    public static double threshold = 3.2;

    // which is the initial incident speed
    public float spStart;
    // which is the final incident speed
    public float spEnd;
    // which is the classification between 1 and 5
    //0 = no event;
    public int classification = 0;


    public AccelerationIncident(String userType, float spStart, float spEnd){
        this.spEnd = spEnd;
        this.spStart = spStart;

        switch (userType) {
            case "car":
                break;
            case "truck":
                break;
            case "truck_light":
                break;
        }
    }

    /*
    Classification goes from 1 (light) to 5 (heavy)
     */
    public int getClassification(){
    	return classification;
    }
    
    public int classify(double peak, String tripType ){

        double maxSpeed = spStart < spEnd ? spEnd : spStart;

        double currentThreshold = 0.0;

        // On highway trips only a max speed above 20.0 lowers the bar, by 0.8. Other trips use
        // three bands, so speed 15 gives -1.2 and a minimum |peak| of 2.0.
        if (tripType.equals("highway")) {
        	if ( maxSpeed > 20.00 )	//v > 72 km/h
        		currentThreshold = -0.8;
        } else if ( maxSpeed > 16.666666666666668 )
        	currentThreshold = -1.4;
        else if ( maxSpeed > 13.88888888888889 )
        	currentThreshold = -1.2;
        else if ( maxSpeed > 11.11111111111111 )
        	currentThreshold = -0.2;
        
        
        //Lowers the threshold at higher speeds
        if (Math.abs(peak) < threshold + currentThreshold)
            return 0;
        
        //Reduces thresholds if decelerating
        double level;
        // Example, off highway at speed 15: peak 3.0 gives level 4.2, grade 4 and returns 1. Peak
        // -3.0 gives level 2.0 and grade 2, and returns 1 because 3.0 > -0.6 + 3.2.
        if ( peak > 0)
        	level = Math.abs(peak) - currentThreshold;
        else
        	level = Math.abs(peak) - 1.0;
        
        if (level >= 3.0 && maxSpeed < 11.11111111111111)
        	level = 2.0;
        
        classification = (int) Math.abs(level > 5.0 ? 5.0 : level);


        if ( classification > 1 && Math.abs(peak) > 0.0 ){
        	

    		if ( peak > 0 )
    			return 1;
    		else if (Math.abs(peak) > currentThreshold / 2.0 + tolerance )
    			return 1;
    		
        }

        
        return 0;

    }


}
