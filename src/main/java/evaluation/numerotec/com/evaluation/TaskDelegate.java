/*
 * Callback that reports a finished request's action name, response body and abstract type.
 */
package evaluation.numerotec.com.evaluation;

public interface TaskDelegate {
    public void taskResult(String completedAction, String json, String absType);
}
