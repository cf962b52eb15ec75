/*
 * Receives a task's step text, 0-to-1 progress and end.
 */
package tasks;

public interface IRvTaskProgressListener
{
    void setStepText(String strText);
    void setProgres0to1(double percent);
    void end();
}
