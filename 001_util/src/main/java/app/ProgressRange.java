/*
 * Couples a float value range with a progress tracker and fills in defaults for null: a 0 to 100
 * range and a one-step RvProgress. Every constructor ends in the two setters, so neither field is
 * null afterwards.
 */
package app;

import app.site.IRvProgress;
import app.site.RvProgress;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.FloatRange;

/**
 * Couples a value range with a progress object.
 *
 */
public class ProgressRange{
    protected @NotNull FloatRange m_range;
    protected @NotNull IRvProgress m_prog;

    public ProgressRange(){
        this((FloatRange) null, null);
    }
    public ProgressRange(@Nullable IRvProgress prog){
        this((FloatRange) null,prog);
    }

    public ProgressRange(float fMin, float fMax){
        this(fMin,fMax,(IRvProgress) null);
    }
    /**
     * Builds its own RvProgress with numSteps steps rather than taking one from the caller.
     */
    public ProgressRange(float fMin, float fMax, int numSteps){
        this(fMin,fMax, new RvProgress(numSteps));
    }
    public ProgressRange(float fMin, float fMax, @Nullable IRvProgress prog){
        this(new FloatRange(fMin,fMax),prog);
    }

    public ProgressRange(@Nullable FloatRange range){
        this(range,null);
    }
    public ProgressRange(@Nullable FloatRange range, @Nullable IRvProgress prog){

        setRange(range);
        setProg(prog);
    }


    public IRvProgress getProg() {
        return m_prog;
    }

    public FloatRange getRange() {
        return m_range;
    }

    public final boolean setRange(@Nullable FloatRange range) {
        // False signals that the default 0 to 100 range replaced a null argument; a given range is
        // kept as the same object, not copied.
        if (range == null) {
            m_range = new FloatRange(0, 100);
            return false;
        }
        else {
            m_range = range;
            return true;
        }
    }
    public final boolean setProg(@Nullable IRvProgress prog) {
        // A null tracker becomes a one-step RvProgress and the method returns false.
        if (prog == null) {
            m_prog = new RvProgress(1);
            return false;
        }
        else {
            m_prog = prog;
            return true;
        }
    }


    @Override
    public String toString(){

        return String.format("[%.1f-%.1f] %s",
                m_range.min(),m_range.max(),m_prog.toString());
    }

}
