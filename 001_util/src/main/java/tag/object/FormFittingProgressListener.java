/*
 * Relays progress from a form-fitting algorithm to the owning box-segmentor job by rescaling each
 * ongoing fraction into the slot after node parsing.
 */
package tag.object;

import algo.IRvAlgoListener;
import algo.RvAlgoEvent;

import rv3D.NotNull;

class FormFittingProgressListener implements IRvAlgoListener {
    
    final RvBoxSegmentor.RvBoxSegmentorJob job;
    /**
     * Offset where the fitting slot begins within the job's overall progress.
     */
    private final double progressRangeNodeParsing;
    /**
     * Width of the fitting slot.
     */
    private final double progressRangeFormFitting;
    
    FormFittingProgressListener(RvBoxSegmentor.RvBoxSegmentorJob job,
            double progressRangeNodeParsing, double progressRangeFormFitting)
    {
        this.job = job;
        this.progressRangeNodeParsing = progressRangeNodeParsing;
        this.progressRangeFormFitting = progressRangeFormFitting;
    }
    
    @Override
    public void onEvent(@NotNull RvAlgoEvent event) {
        switch (event.type()) {
            case ON_GOING:
                // Map the fitting progress into the job's overall progress range
                double progress = progressRangeNodeParsing + progressRangeFormFitting * event.getProgress();
                // For example, offset 0.3, width 0.6 and event progress 0.5 give 0.3 + 0.6 × 0.5 =
                // 0.6.
                job.m_segmentor.fireEvent(new RvBoxSegmentorEvent(RvAlgoEvent.Type.ON_GOING)
                        .setProgress(progress));
                break;
            // Other event types are dropped here, so completion or failure is not forwarded.
            default:
                break;
        }
    }
}
