package hudson.model;

/**
 * Stands in for Jenkins' hudson.model.Run: one build of a job and its result. The type
 * parameters (the job and the run type) are kept only so that callers' Run&lt;?, ?&gt; compiles.
 */
public class Run<JobT, RunT> {

    private Result result;

    /**
     * Sets the result, which only ever gets worse: a result no worse than the current one is
     * ignored (Result lists its values from best to worst).
     */
    public void setResult(Result result) {
        if (this.result == null || result.compareTo(this.result) > 0) {
            this.result = result;
        }
    }

    /**
     * The result so far, or null while none was set.
     */
    public Result getResult() {
        return result;
    }
}
