/*
 * Plain holder for one row from Database.getAbstracts, with nullable Integer fields M1 to M5 that
 * the list adapter adds up into a score.
 */
package evaluation.numerotec.com.evaluation;

import java.util.Date;

public class Abstract {
    Integer MID;
    Integer No;
    Integer Id;
    String Title;
    String Authors;
    Integer M1;
    Integer M2;
    Integer M3;
    Integer M4;
    String Synopsis;
    String Resume;
    String Type;
    String AbsNo;
    String Category;
    String PresType;
    String Level;
    String Comments;
    Integer M5;
    Date SyncOn;
    Integer OrderBy;
    Integer ToSync;
}
