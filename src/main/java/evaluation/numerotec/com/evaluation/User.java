/*
 * Holds one user's profile plus per-type evaluation dates and flags, with the same field names as
 * MyApplication.
 */
package evaluation.numerotec.com.evaluation;

import java.util.Date;

public class User {
    Integer UserId;
    String Name;
    String email;
    Integer IsEvaluator;
    Date lastDateIC;
    Integer canEvaluateIC;
    Date lastDateFP;
    Integer canEvaluateFP;
    Date lastDateVT;
    Integer canEvaluateVT;
}
