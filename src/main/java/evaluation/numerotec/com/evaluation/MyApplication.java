package evaluation.numerotec.com.evaluation;

import java.util.Date;

public class MyApplication {
    // The system property evaluation.url points the app at another server, such as the stand-in
    // in stubs/ on this machine.
    public static String url = System.getProperty("evaluation.url", "http://api.example/Sync2016.ashx?APIKey=YOUR_API_KEY&");
    public static Integer UserId;
    public static String Name;
    public static String email;
    public static Integer IsEvaluator;
    public static Date lastDateIC;
    public static Integer canEvaluateIC;
    public static Date lastDateFP;
    public static Integer canEvaluateFP;
    public static Date lastDateVT;
    public static Integer canEvaluateVT;
    public static boolean isOnline;
    public static String lastSyncDesc = "";
}
