package tw.com.telnotor.smartwatch.helpers;

public final class CalorieCalculator {

    /**
     * Calculate calorie by given parameters.
     *
     * @param gender    1 is male; 0 is female, otherwise unknown
     * @param age       age in years
     * @param weight    weight in kg
     * @param height    height in cm
     * @param walkingSteps  walking step count
     * @param runningSteps  running step count
     * @return calculated calorie
     */
    public static float calculateCalories(
        int gender, float age, float weight, float height, float walkingSteps, float runningSteps) {

        float BMR /* kcal/day*/ = 0.0f;
        if (gender == 1)
            BMR = 10.0f * weight + 6.25f * height - 5.0f * age + 5.0f;
        else if (gender == 0)
            BMR = 10.0f * weight + 6.25f * height - 5.0f * age - 161.0f;

        // calculate calorie based on the hourly bmr
        BMR = BMR / 24.0f;
        return 2.5f * BMR * walkingSteps / 4000.0f + BMR * 6.5f * runningSteps / 8000.0f;
    }
}
