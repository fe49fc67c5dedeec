/*
 * Holds an abstract type with allocated and evaluated counts, both starting at zero.
 */
package evaluation.numerotec.com.evaluation;

public class EvaluationStatus {
    String absType;

    Integer allocated = 0;
    Integer evaluated = 0;

    public EvaluationStatus() {

    }
}
